package ca.lanlano.ortho.gameplay.wotd;

import ca.lanlano.ortho.CloudServices;
import ca.lanlano.ortho.Diamonds;
import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.WotDTime;
import ca.lanlano.ortho.ui.ContentProvider;
import ca.lanlano.ortho.ui.InterstitialScreen;

import com.badlogic.gdx.Screen;

/**
 * Interstitial content loaded from a programmed level.
 */
public final class ProgrammedContent implements ContentProvider {

    /**
     * Creates an interstitial screen content provider for a programmed level.
     * @param game the game instance
     * @param content the rich text content
     * @param isPreContent if {@code true}, this is content displayed when
     * starting a level rather than when finishing a level
     */
    public ProgrammedContent(Orthografiend game, String content, boolean isPreContent) {
        // Pre-content leads into play; post-content leads back to the title. installContent relies
        // on this to choose the button label and the diamond award.
        if (isPreContent) {
            next = game.gameScreen;
        } else {
            next = game.titleScreen;
        }
        this.content = content;
    }

    private Screen next;
    private String content;

    @Override
    public void installContent(Orthografiend game, InterstitialScreen screen) {
        screen.setTitle("Word of the Day");

        screen.addLevelContent(content);

        // -1 when no puzzle has been cached, which the check below rejects.
        int puzzleDayNum = game.prefs.getInteger(WotDLoader.KEY_PUZZ_NUM, -1);
        int todayDayNum = WotDTime.getCurrentPuzzleNumber();

        // only submit scores for today's puzzle, and not when it is about to change
        if (puzzleDayNum >= 0 && todayDayNum == puzzleDayNum && !WotDTime.isPuzzleNumberChangingSoon()) {
            screen.submitScoreToLeaderboard(CloudServices.LB_WOTD);
        }

        // Identity comparison against the screen chosen in the constructor tells pre-content from
        // post-content.
        if (next == game.gameScreen) {
            screen.setButtonText("Play");
        } else {
            // Only post-content tries the award; the button text is set either way.
            if (game.diamonds.award(Diamonds.AW_PLAY_WOTD)) {
                game.interstitialScreen.addDiamondText("Word of the Day daily diamond earned!");
            }
            screen.setButtonText("Back to Title Screen");
        }
    }

    @Override
    public Screen getNextScreen() {
        return next;
    }

}
