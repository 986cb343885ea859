/*
 * Shows help pages beside a scrolling list of topic names read from the topics text file, one name
 * per line. Selecting a topic fires the list's change listener, which calls load to push the name
 * onto topicStack and install a content provider: a built-in page for two names, otherwise a text
 * file derived from the name. The back key walks that stack backwards by reselecting earlier
 * topics, and the Next button leaves for the screen given to the constructor. Overrides of the
 * inherited content methods restyle titles, headings and paragraphs and pin the music, while the
 * screen keeps its own background.
 */
package ca.lanlano.ortho.ui;

import ca.lanlano.gdx.stage2d.Spacer;
import ca.lanlano.ortho.CloudServices;
import ca.lanlano.ortho.Music;
import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.gameplay.arcade.AbstractLevelInstructions;
import ca.lanlano.ortho.gameplay.arcade.Level0Instructions;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import java.util.LinkedList;
import java.util.Locale;

public class HelpScreen extends InterstitialScreen {
    /**
     * Topics viewed since show, newest first: push puts each loaded topic at the front, while show
     * adds the first list item as the bottom entry the back key finally returns to.
     */
    private LinkedList<String> topicStack = new LinkedList<String>();
    private Screen nextScreen;
    private String backText;
    private List<String> topics;
    private ScrollPane topicScroll;

    /**
     * backScreen is where the Next button goes; topic preselects that list entry, and null selects
     * index 1, the second line of the topics file.
     */
    public HelpScreen(Orthografiend game, Screen backScreen, String nextButtonText, String topic) {
        super(game);
        nextScreen = backScreen;
        backText = nextButtonText;

        header.setVisible(false);
        header.clearChildren();
        header.addActor(new Spacer(2));
        title = null;

        List.ListStyle ls = new List.ListStyle();
        ls.font = game.inputFont;
        ls.fontColorUnselected = SUBTLE_COLOR;
        ls.fontColorSelected = Color.WHITE;
        ls.selection = new TextureRegionDrawable(game.textures.byName("trophy-fill"));
        ls.selection.setLeftWidth(8);
        ls.selection.setRightWidth(8);

        nextButton.setButtonImage(game.textures.next);

        topics = new List<>(ls);
        // Splits on runs of CR and LF characters, so blank lines between names and a trailing line
        // break add no empty entries.
        topics.setItems(read("topics").split("(\r|\n|\r\n)+"));
        if (topic == null) {
            topics.setSelectedIndex(1);
        } else {
            topics.setSelected(topic);
        }
        topics.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeListener.ChangeEvent event, Actor actor) {
                // Index 0 is the first line of the topics file; selecting it, including when the
                // back key returns there, awards the antecedent achievement.
                if (topics.getSelectedIndex() == 0) {
                    game.cloud.awardAchievement(CloudServices.ACH_ANTECEDENT);
                }
                load(topics.getSelected());
            }
        });

        topicScroll = new ScrollPane(topics);
        ScrollPane.ScrollPaneStyle ss = new ScrollPane.ScrollPaneStyle(scroller.getStyle());
        ss.background = new TextureRegionDrawable(game.textures.holderCenter);
        ss.background.setTopHeight(32);
        ss.background.setLeftWidth(20);
        ss.background.setBottomHeight(32);
        ss.background.setRightWidth(2);
        topicScroll.setStyle(ss);

        topicScroll.setFlickScroll(true);
        topicScroll.setFadeScrollBars(false);
        topicScroll.setScrollbarsOnTop(false);
        topicScroll.setScrollingDisabled(true, false);
        stage.addActor(topicScroll);

        scroller.setFadeScrollBars(false);
        scroller.setScrollingDisabled(true, false);

        // Lays out right away so topicScroll gets bounds beside the scroller before the screen is
        // first shown.
        updateLayout(1920f, HEIGHT);

        game.backgroundArt.changeBackground(12);
        game.backgroundArt.addBackgroundToStage(stage, 0.15f);

        // The selection above was made before the listener was attached, so it loaded nothing; the
        // first page is loaded directly here.
        load(topics.getItems().get(topics.getSelectedIndex()));
    }

    public HelpScreen(Orthografiend game) {
        this(game, game.titleScreen, "To Title Screen", null);
    }

    @Override
    public void show() {
        // Resets history to just the first list item, discarding entries pushed by the
        // constructor's load and by earlier visits; the page currently shown is left as it is.
        topicStack.clear();
        topicStack.add(topics.getItems().first());
        super.show();
    }

    @Override
    protected void updateLayout(float oHeight, float nHeight) {
        super.updateLayout(oHeight, nHeight);
        // topics is null for any call made before the constructor builds it, so the side panel is
        // skipped then. Otherwise topicScroll takes the scroller's left edge and height at its
        // preferred width, and the scroller is shifted right and narrowed by that width plus a 12
        // pixel gap; a 300 wide list moves it 312 pixels.
        if (topics != null) {
            topicScroll.setBounds(scroller.getX(), scroller.getY(), topicScroll.getPrefWidth(), scroller.getHeight());
            scroller.setX(scroller.getX() + (topicScroll.getWidth() + 12f));
            scroller.setWidth(scroller.getWidth() - (topicScroll.getWidth() + 12f));
        }
    }

    public static String read(String filename) {
        // Reads text/<name>.txt from internal assets as UTF-8 after trimming the name, so read("
        // topics ") opens text/topics.txt.
        return Gdx.files.internal("text/" + filename.trim() + ".txt").readString("UTF-8");
    }

    private void load(String selection) {
        if (selection != null) {
            topicStack.push(selection);
            // Two topics are built in code; any other name maps to a file by lower-casing in the
            // US locale and turning spaces into hyphens, so a name such as "Two Words" reads
            // text/two-words.txt.
            if ("Basic play".equals(selection)) {
                setContentProviderImmediate(new Level0Instructions(game).help());
            }
            else if ("Tiles".equals(selection)) {
                setContentProviderImmediate(new TileProvider(game));
            } else {
                String content = read(selection.toLowerCase(Locale.US).replace(' ', '-'));
                setContentProviderImmediate(new HelpContent(game, content));
            }
            nextButton.setButtonImage(game.textures.next);
            buttonText.setText(backText);
        }
    }

    @Override
    public boolean overrideBackKey() {
        // Two pops are needed: the first drops the page being shown, the second takes the page
        // before it, and reselecting that page fires the change listener, whose load pushes it
        // back on top. With only the bottom entry left, the back key acts like the Next button.
        if (topicStack.size() > 1) {
            // top is currently active page; flip to the previous page
            topicStack.pop();
            topics.setSelected(topicStack.pop());
        } else {
            nextButton.press();
        }
        return true;
    }

    /**
     * Provider for plain text topics; installContent ignores its game argument, and the next
     * screen is always the title screen of the game given at construction.
     */
    private class HelpContent implements ContentProvider {
        private Orthografiend game;
        private String text;

        public HelpContent(Orthografiend game, String text) {
            this.game = game;
            this.text = text;
        }

        @Override
        public void installContent(Orthografiend game, InterstitialScreen is) {
            is.addLevelContent(text);
        }

        @Override
        public Screen getNextScreen() {
            return game.titleScreen;
        }
    }

    /**
     * Builds the Tiles page: an introductory paragraph, then a heading and short paragraph per
     * tile group, each followed by the inherited insertTileHelp entries for that group's tile
     * codes.
     */
    private static class TileProvider extends AbstractLevelInstructions {
        public TileProvider(Orthografiend game) {
            super(game);
        }

        @Override
        public void installContent(Orthografiend game, InterstitialScreen is) {
            is.setTitle("Tiles");
            is.addParagraph(
                    "Each round of Orthogra\ufb01end features a new puzzle word and board layout. "
                    + "Spread over the board will be a selection of the following bonus tiles. A bonus "
                    + "tile\u2019s game effect is activated when you cover it with a played word."
            );

            is.addHeading("Resource bonuses");
            is.addParagraph(
                    "Tiles that help you progress in the game. "
                    + "Strategic use of these bonuses is essential at higher levels."
            );
            insertTileHelp(is, '2');
            insertTileHelp(is, '3');
            insertTileHelp(is, '5');
            insertTileHelp(is, '$');
            insertTileHelp(is, '=');
            insertTileHelp(is, '!');

            is.addHeading("Time bonuses");
            is.addParagraph(
                    "Time bonuses give you extra time to complete the level. "
                    + "Less bonus time is available at higher levels."
            );
            insertTileHelp(is, '~');
            insertTileHelp(is, '"');
            insertTileHelp(is, '\'');
            insertTileHelp(is, '%');
            insertTileHelp(is, '*');

            is.addHeading("Word bonuses");
            is.addParagraph(
                    "Word bonuses reveal new words that can be made from the puzzle word."
            );
            insertTileHelp(is, '{');
            insertTileHelp(is, '@');
            insertTileHelp(is, ']');

            is.addHeading("Constraints");
            is.addParagraph(
                    "Constraints decrease the number of playable words in their row."
            );
            insertTileHelp(is, '_');
            insertTileHelp(is, '#');
            insertTileHelp(is, 'A');
            insertTileHelp(is, 'a');

            is.addHeading("Liberators");
            is.addParagraph(
                    "Liberators increase the number of playable words."
            );
            insertTileHelp(is, '/');
            insertTileHelp(is, '.');

            is.addHeading("Foils");
            is.addParagraph(
                    "Foils represent the forces of the Orthogra\ufb01end working against you. "
                    + "They appear at the highest levels of single player games."
            );
            insertTileHelp(is, '[');
            insertTileHelp(
                    is, '8'
            );
            insertTileHelp(is, '0');
            insertTileHelp(is, '^');

            is.addHeading("Multiplayer");
            is.addParagraph(
                    "Multiplayer tiles affect your opponent in multiplayer games."
            );
            insertTileHelp(is, ';');
            insertTileHelp(is, '+');
            insertTileHelp(is, '<');
        }

    }

    @Override
    public void setTitle(String text) {
        // Titles go into the content as coloured heading labels rather than into the hidden
        // header, and the "New Tiles" title is dropped altogether.
        if (!text.equals("New Tiles")) {
            Label label = createLabel(text, L_HEADING, game);
            label.setColor(TITLE_COLOR);
            addContent(label);
        }
    }

    @Override
    public Label addHeading(String heading) {
        Label label = super.addHeading(heading);
        // Shrinks inherited headings to 90 percent of their font scale.
        label.setFontScale(label.getFontScaleX() * 0.9f);
        return label;
    }

    // the help screen keeps its own background
    @Override
    public void setBackgroundArt(int index) {
    }

    @Override
    public void setMusicTrack(int track) {
        // Ignores the requested track so every help page plays the same music.
        super.setMusicTrack(Music.PUZZLE_2);
    }

    @Override
    public Label addParagraph(String text) {
        Label label = createLabel(text, L_ILLUS_LABEL, game);
        label.setWidth(1382.3999f);
        addContent(label);
        return label;
    }
    
    @Override
    public Label addSmallParagraph(String text) {
        Label label = createLabel(text, L_SMALL_RUNNING, game);
        label.setWidth(1382.3999f);
        addContent(label);
        return label;
    }

    @Override
    public void handleButtonPress() {
        // Clears the displayed content before switching to the screen passed to the constructor.
        clearContent();
        game.setScreen(nextScreen);
    }
}
