package ca.lanlano.ortho.ui;

import ca.lanlano.gdx.stage2d.SizedImage;
import ca.lanlano.ortho.Orthografiend;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

/**
 * A screen that shows a section of story text.
 */
public class StoryScreen extends UIScreenBase {

    private static final float MARGIN = 32;
    private Group group = new Group();
    private SizedImage background;
    private PushButton next;
    private Label content;
    private String[] paragraphs;
    private int paragraphIndex;
    private Screen followOnScreen;

    public StoryScreen(Orthografiend game) {
        super(game);

        background = new SizedImage(game.textures.holderCenter);
        background.getColor().a = 0.8f;
        background.setWidth(WIDTH);

        next = new PushButton(game, /*red: */false, game.textures.next, new Runnable() {
            @Override
            public void run() {
                // The next paragraph loads after the 0.2-second fade-out started below, so the old
                // text fades before it changes; a press during the fade restarts it, so no
                // paragraph is skipped.
                root.clearActions();
                root.addAction(Actions.delay(0.2f, new Action() {
                    @Override
                    public boolean act(float delta) {
                        nextPressed();
                        return true;
                    }
                }));
                group.clearActions();
                group.addAction(Actions.fadeOut(0.2f));
            }
        });
        next.setSize(128, 128);
        next.setPosition(WIDTH - MARGIN - next.getWidth(), MARGIN);

        content = createLabel("", L_ILLUS_LABEL, game);
        content.setWidth(WIDTH - 2 * MARGIN - next.getWidth());

        group.addActor(background);
        group.addActor(content);
        group.addActor(next);

        root.addActor(group);
    }

    private void setText(String text) {
        // Text must be non-empty. A leading '@' starts a prefix such as "@3,2 " with a background
        // index and a music track, each optional; the prefix needs a following space.
        char first = text.charAt(0);
        if (first == '@') {
            int space = text.indexOf(' ');
            String[] tokens = text.substring(1, space).split(",");
            if (tokens.length > 0 && !tokens[0].isEmpty()) {
                int bgIndex = Integer.parseInt(tokens[0]);
                game.backgroundArt.changeBackground(bgIndex);
                game.backgroundArt.addBackgroundToStage(stage);
            }
            if (tokens.length > 1 && !tokens[1].isEmpty()) {
                int track = Integer.parseInt(tokens[1]);
                if (game.music.getActiveTrackNumber() != track) {
                    // reset the requested track if it is neither active nor playing
                    if (!game.music.get(track).isPlaying()) {
                        game.music.get(track).stop();
                    }
                }
                game.music.play(track);
            }
            text = text.substring(space + 1);
        }
        text = text.replace("\\n", "\n").trim();
        content.setText(text);
        float textHeight = content.getPrefHeight();
        content.setHeight(textHeight);
        // The backdrop fits the taller of the text and the 128-pixel button, plus a margin above
        // and below; shorter text is centred vertically against the button.
        background.setHeight(Math.max(next.getHeight(), textHeight) + 2 * MARGIN);
        if (next.getHeight() > content.getHeight()) {
            content.setPosition(MARGIN, MARGIN + (next.getHeight() - content.getHeight()) / 2f);
        } else {
            content.setPosition(MARGIN, MARGIN);
        }

        group.clearActions();
        group.getColor().a = 0f;
        group.addAction(Actions.fadeIn(0.2f));
    }

    private void nextPressed() {
        // After the last paragraph, or if a paragraph's prefix is malformed, the whole stage fades
        // out over 0.5 seconds and then changes screen.
        if (++paragraphIndex < paragraphs.length) {
            try {
                setText(paragraphs[paragraphIndex]);
                return;
            } catch (ArrayIndexOutOfBoundsException e) {
            }
        }

        Group stageRoot = stage.getRoot();
        stageRoot.clearActions();
        stageRoot.addAction(Actions.sequence(Actions.fadeOut(0.5f), new Action() {
            @Override
            public boolean act(float delta) {
                game.setScreen(followOnScreen);
                return true;
            }
        }));
    }

    /**
     * Switches to a new section of story text. The new text will not be shown
     * until the screen is switched to, but if the text is shown without calling
     * <code>loadStorySection()</code> first, the results are undefined.
     *
     * @param section the story section number
     * @param followScreen the screen to display after the story section is
     * completed; must not be <code>null</code>
     * @throws NullPointerException if {@code followScreen} is <code>null</code>
     */
    public void loadStorySection(int section, Screen followScreen) {
        if (followScreen == null) {
            throw new NullPointerException();
        }
        // Paragraphs are split on one or more blank lines; escaped "\n" inside a paragraph becomes
        // a line break in setText.
        paragraphs = Gdx.files.internal("story/" + section + ".txt").readString("UTF-8").trim().split("\n\n+");
        // -1 tells show() to load the first paragraph, so the story starts over after each call
        // here.
        paragraphIndex = -1;
        this.followOnScreen = followScreen;
    }

    @Override
    public void show() {
        Group stageRoot = stage.getRoot();
        stageRoot.clearActions();
        stageRoot.getColor().a = 0f;
        stageRoot.addAction(Actions.fadeIn(0.75f));
        if (paragraphIndex < 0) {
            nextPressed();
        }
        super.show();
    }

    @Override
    public boolean overrideBackKey() {
        game.setScreen(followOnScreen);
        return true;
    }

    @Override
    public boolean overrideNextKey() {
        game.setScreen(followOnScreen);
        return true;
    }

}
