/*
 * Fills the interstitial screen shown before an Arcade level with that level's heading, help for
 * up to three new tile characters and, on some levels, a multiplier explanation.
 * createInstructions picks the provider by level number. installContent throws for any level it
 * has no case for, so the two sets of levels must be kept in step.
 */
package ca.lanlano.ortho.gameplay.arcade;

import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.gameplay.bonus.MultiplierPattern;
import ca.lanlano.ortho.ui.ContentProvider;
import ca.lanlano.ortho.ui.InterstitialScreen;

/**
 * Instruction content for the Arcade game mode.
 *
 */
public class ArcadeLevelInstructions extends AbstractLevelInstructions {
    private int level;

    public ArcadeLevelInstructions(Orthografiend game, int level) {
        super(game);
        this.level = level;
    }

    @Override
    public void installContent(Orthografiend game, InterstitialScreen screen) {
        defaultTitles(screen);
        screen.setBackgroundArt(game.session.getCurrentLevel().getBackgroundArt());
        String title = null;
        // A space marks a tile slot as unused.
        char firstTile = ' ', secondTile = ' ', thirdTile = ' ';
        MultiplierPattern pat = null;
        // Level 1 adds no heading; every other case sets one.
        switch (level) {
            case 1:
                firstTile = '~';
                secondTile = '=';
                thirdTile = '!';
                break;
            case 2:
                title = "Do the robot!";
                firstTile = '@';
                secondTile = '\"';
                break;
            case 3:
                title = "Charge!";
                firstTile = '_';
                secondTile = ']';
                break;
            case 4:
                title = "Access denied!";
                firstTile = '#';
                secondTile = '3';
                break;
            case 5:
                title = "Applied cryptography";
                firstTile = '{';
                secondTile = '\'';
                break;
            case 6:
                title = "Fill in the blank";
                firstTile = '.';
                pat = MultiplierPattern.x2x2;
                break;
            case 7:
                title = "Doubloons, me hearties!";
                firstTile = 'A';
                secondTile = '*';
                break;
            case 8:
                title = "Do it yourself project";
                firstTile = '/';
                secondTile = '5';
                break;
            case 9:
                title = "Trade your troubles";
                firstTile = '%';
                pat = MultiplierPattern.x2x3;
                break;
            case 10:
                title = "Return on investment";
                firstTile = '$';
                pat = MultiplierPattern.x3x2;
                break;
            case 11:
                title = "Stuck in a do loop";
                firstTile = '[';
                break;
            case 13:
                title = "An extremely unpopular crime";
                firstTile = '8';
                break;
            case 15:
                title = "Spies like ME!";
                firstTile = '0';
                break;
            case 18:
                title = "William the Orthogra\ufb01end";
                firstTile = '^';
                break;
            default:
                // Levels without a case, such as 12, throw; createInstructions never builds this
                // class for them.
                throw new AssertionError();
        }

        if (title != null) {
            screen.addHeading(title);
        }
        int inserted = 0;
        if (firstTile != ' ') {
            insertTileHelp(screen, firstTile);
            ++inserted;
        }
        if (secondTile != ' ') {
            insertTileHelp(screen, secondTile);
            ++inserted;
        }
        if (thirdTile != ' ') {
            insertTileHelp(screen, thirdTile);
            ++inserted;
        }
        if (pat != null) {
            char[] seq = pat.getPatternSequence();
            int max = 1;
            for (int i = 0; i < seq.length; ++i) {
                // The largest multiplier is the product of the pattern's digits; a sequence
                // '2','3' would give 6 and the text "Earn 2–6×". Only the first two digits are
                // passed to addBonusText, so the sequence needs at least two characters.
                max *= (seq[i] - '0');
            }
            screen.addBonusText(seq[0] - '0', seq[1] - '0', "Bonus tiles stack up", "Earn " + (seq[0] - '0') + "\u2013" + max + "\u00d7 the word\u2019s point value.");
            ++inserted;
        }
        // With exactly one help item, the screen title becomes singular; levels 11, 13, 15 and 18
        // take this path.
        if (inserted == 1) {
            screen.setTitle("New Tile");
        }
    }

    public static ContentProvider createInstructions(Orthografiend game, int level) {
        ContentProvider cp = null;
        // Levels 0 and 21 get their own providers, and levels 1–11, 13, 15 and 18 use this class
        // because && binds tighter than ||. Any other level returns null.
        if (level == 0) {
            cp = new Level0Instructions(game);
        } else if (level > 0 && level < 12 || level == 13 || level == 15 || level == 18) {
            cp = new ArcadeLevelInstructions(game, level);
        } else if (level == 21) {
            cp = new VictoryInstructions(game);
        }
        return cp;
    }
}
