/*
 * Supplies shared content for the interstitial screens that introduce new tiles before a level.
 * Subclasses implement installContent to fill an InterstitialScreen, and can call defaultTitles to
 * set its heading, button label and music, and insertTileHelp to add a description for each tile
 * character. When the interstitial ends, getNextScreen sends the player to the game's gameScreen.
 */
package ca.lanlano.ortho.gameplay.arcade;

import ca.lanlano.ortho.Music;
import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.ui.ContentProvider;
import ca.lanlano.ortho.ui.HelpScreen;
import ca.lanlano.ortho.ui.InterstitialScreen;

import com.badlogic.gdx.Screen;

public abstract class AbstractLevelInstructions implements ContentProvider {
    /**
     * Kept so getNextScreen can reach gameScreen and insertTileHelp can check multiplayer state
     * and the currently shown screen.
     */
    protected final Orthografiend game;
    
    public AbstractLevelInstructions( Orthografiend game ) {
        this.game = game;
    }
    
    /**
     * Sets the title, button text and music track in one call so every subclass gets the same
     * heading, label and instructions music.
     */
    protected void defaultTitles( InterstitialScreen ins ) {
        ins.setTitle("New Tiles");
        ins.setButtonText("Let’s Play!");
        ins.setMusicTrack(Music.INSTRUCTIONS);        
    }
    
    @Override
    public Screen getNextScreen() {
        // Reads the gameScreen field at the moment the interstitial finishes, so it returns
        // whatever screen object the game holds then.
        return game.gameScreen;
    }
    
    /**
     * Maps one tile character to a title and a description and adds them to the screen under that
     * character. A character with no matching case leaves text null, so nothing is added; for
     * example '5' adds "Score ×5 tile", while '9' adds nothing.
     */
    protected void insertTileHelp( InterstitialScreen ins, char ch ) {
        String title = null;
        String text = null;

        switch (ch) {
            case '<':
                title = "Mover tile";
                // The mover text changes with context: in multiplayer, or while a HelpScreen is
                // showing, it reads "Buy to move…"; in single-player play on any other screen it
                // reads "Cover to move…".
                text = (game.isMultiplayer() || game.getScreen() instanceof HelpScreen) ? "Buy" : "Cover";
                text += " to move a Blocker tile in the next row left 1 space, if possible.";
                break;
            case '2':
                title = "Score ×2 tile";
                text = "Cover to double the word’s point value.";
                break;
            case '3':
                title = "Score ×3 tile";
                text = "Cover to triple the word’s point value.";
                break;
            case '5':
                title = "Score ×5 tile";
                text = "Cover to quintuple the word’s point value.";
                break;
            case ';':
                title = "Switch tile";
                text = "Cover to take another turn. Buy to force the other player to take a turn.";
                break;
            case '!':
                title = "Trophy tile";
                text = "Cover to instantly \ufb01ll the trophy bar.";
                break;
            case '/':
                title = "Demolition tile";
                text = "Cover to clear tiles from the next 3 rows.";
                break;
            case '^':
                title = "Orthogra\ufb01end tile";
                text = "Covering lets the ’Fiend counter your moves, playing words against your trophy progress.";
                break;
            case '0':
                title = "Spy tile";
                text = "Covering lets the spy steal up to 3 words so you can’t play them.";
                break;
            case '8':
                title = "Saboteur tile";
                text = "Covering lets the saboteur steal gems from your stash.";
                break;
            case '*':
                title = "Freeze tile";
                text = "Cover to freeze the board for a short time.";
                break;
            case '{':
                title = "Data packet tile";
                text = "Cover to decrypt up to 4 hints.";
                break;
            case '+':
                title = "Jewel thief tile";
                text = "Cover to steal a gem, if the other player has any.";
                break;
            case '[':
                title = "In\ufb01nite loop tile";
                text = "Covering triggers a bug that drains your robot’s battery.";
                break;
            case 'a':
                title = "Sticky tile";
                text = "Any letter covering this tile becomes the sticky letter instead.";
                break;
            case '=':
                title = "Unre\ufb01ned ore tile";
                text = "Cover to reduce the trophy bar goal by 10%.";
                break;
            case '$':
                title = "Gem tile";
                text = "Cover to earn a gem the easy way.";
                break;
            case '%':
                title = "Swap tile";
                text = "Cover to get a new puzzle word and 20 seconds.";
                break;
            case '@':
                title = "Robot tile";
                text = "Cover to let a friendly robot pick the next word.";
                break;
            case ']':
                title = "Battery tile";
                text = "Cover to charge the robot’s battery so it picks better words.";
                break;
            case '\'':
                title = "Short time tile";
                text = "Cover to add 15 seconds to the clock.";
                break;
            case '"':
                title = "Medium time tile";
                text = "Cover to add 20 seconds to the clock.";
                break;
            case '~':
                title = "Long time tile";
                text = "Cover to add 25 seconds to the clock.";
                break;
            // Only the exact character 'A' selects the treasure text; any other capital letter
            // matches no case and adds nothing.
            case 'A':
                title = "Treasure tile";
                text = "Unlocked by covering with a speci\ufb01c letter.";
                break;
            case '#':
                title = "Blocker tile";
                text = "This tile can’t be covered.";
                break;
            case '_':
                title = "Length tile";
                text = "Words must be longer than this.";
                break;
        }        
        // Text is null only when no case matched. Title and text are always set together, so
        // checking text alone is enough.
        if (text != null) {
            ins.addBonusText(ch, title, text);
        }        
    }

    /**
     * Subclasses must add all of the screen's content here. The game is also passed as a
     * parameter, alongside the stored field.
     */
    @Override
    abstract public void installContent(Orthografiend game, InterstitialScreen ins);
}
