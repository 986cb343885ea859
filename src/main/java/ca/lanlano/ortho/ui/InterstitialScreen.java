/*
 * Builds a reusable screen shown between rounds. The constructor creates the header, the scrolling
 * content column and the footer button once, and each call to setContentProvider replaces the
 * content. That call resets state, hides the stage, and waits through two posted frames before
 * setContentProviderImmediate lets the provider call the add and set methods. checkPending logs an
 * error if those methods run while that wait is still counting down. render requests frames only
 * while something is changing, starts the chosen music once per content, and pumps the multiplayer
 * link. The next button fades the stage, and after a short delay handleButtonPress clears the
 * content and either runs a custom action or switches to the provider's next screen, saving first
 * when game content leads to the title screen.
 */
package ca.lanlano.ortho.ui;

import ca.lanlano.gdx.ScoreBuffer;
import ca.lanlano.gdx.stage2d.Animations;
import ca.lanlano.gdx.stage2d.SizedImage;
import ca.lanlano.gdx.stage2d.Spacer;
import ca.lanlano.gdx.stage2d.actions.EffectManager;
import ca.lanlano.gdx.stage2d.actions.PlaySoundAction;
import ca.lanlano.gdx.stage2d.actions.ScaleTextToAction;
import ca.lanlano.ortho.BoardRow;
import ca.lanlano.ortho.CloudServices;
import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.ScoreInfo;
import ca.lanlano.ortho.gameplay.Level;
import ca.lanlano.ortho.gameplay.multiplayer.MultiplayerLink;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;

import java.util.HashSet;
import java.util.Set;

/**
 * An interstitial screen presented to the player between parts of the game.
 * It shows a title, scrolling content and a button that leads on to the next
 * screen. The interstitial screen is a fully reusable screen; new content is
 * installed whenever {@link #setContentProvider } is called. When the button
 * is pressed, the screen is replaced by the value returned by
 * {@link ContentProvider#getNextScreen() } of the current content provider.
 */
public class InterstitialScreen extends UIScreenBase {

  /**
   * Row that holds the buttons added by addButton. It is created on the first call, so all such
   * buttons share one row in the content column, and clearContent resets it to null so the next
   * content starts a fresh row.
   */
  private HorizontalGroup contentButtonGroup;

  /**
   * Set when the screen is shown; while set, the next button is disabled. It
   * is cleared on the first rendered frame without a new touch.
   */
  protected boolean eatEvents;

  /**
   * Remaining time to keep requesting frames after activity stops.
   */
  protected float scrollFadeRenderTime;

  /**
   * The layout container for the heading at the top of the screen.
   */
  protected VerticalGroup header;
  /**
   * The layout container for the next button and text at the bottom of the
   * screen.
   */
  protected VerticalGroup footer;
  protected Label title;
  protected Label buttonText;
  protected PushButton nextButton;
  /**
   * Column holding all provider content. clearContent empties it, and addHeading looks at its last
   * child to decide whether to insert extra space.
   */
  protected VerticalGroup contentArea;
  /**
   * Wraps contentArea. updateLayout sizes it to fill the height left between the footer and the
   * header.
   */
  protected ScrollPane scroller;
  /**
   * Overlay label shown by showWaitingForOpponent and hidden again by every clearContentCommon.
   */
  private Label waitingForOpponent;

  /**
   * Non-null from createRecordBreaker until hide. It stays non-null even after its own removeActor
   * action runs, which limits each showing to one record message.
   */
  private Table recordBreaker;
  /**
   * Added to the stage directly rather than to root. setSpecialOverlay replaces it, and
   * clearContent removes it.
   */
  private Actor specialOverlay;
  /**
   * -1 means no track. render plays the track once, on the first frame after musicTrackIsInSynch
   * turns false.
   */
  private int musicTrack = -1;
  /**
   * -1 keeps whatever background is current, because show changes the background only for a
   * non-negative index.
   */
  private int backgroundArt = -1;
  /**
   * Reused text buffer for the final score label. The count-up action in addFinalScore rewrites it
   * and hands it back to the label on every step.
   */
  private ScoreBuffer scoreBuffer = new ScoreBuffer();
  /**
   * Set by setUtilityFlag. While true, leaving for the title screen skips the save in both
   * setContentProvider and handleButtonPress.
   */
  private boolean nonGameScreen;
  private boolean musicTrackIsInSynch;
  /**
   * While true, setContentProviderImmediate leaves the next button's face as setCustomButtonFace
   * set it.
   */
  private boolean hasCustomIcon;
  /**
   * Makes sure System.gc runs at most once per showing, on the first frame that needs no further
   * rendering.
   */
  private boolean hasDoneOneOffs;
  private ContentProvider provider;
  /**
   * When non-null, handleButtonPress runs this instead of navigating to the provider's next
   * screen.
   */
  private Runnable specialButtonAction;

  /**
   * Row pinned to the top-right of root. addCornerButton creates it on first use, and clearContent
   * removes it.
   */
  private HorizontalGroup cornerButtons;

  /**
   * Builds the fixed layout once: a header with the title and a divider, a footer with a divider,
   * the next button and its caption, and the scroll pane between them. These are added to root in
   * header, scroller, footer order, and the waiting label goes last so it draws above them.
   */
  public InterstitialScreen(final Orthografiend game) {
    super(game);

    TextureRegion purple = game.textures.byName("purple");

    title = createLabel("Title", L_TITLE, game);

    header = new PurpleGroup(purple);
    header.pad(0f).space(12f);
    header.addActor(title);
    header.addActor(createDiv());
    header.layout();

    footer = new PurpleGroup(purple);
    footer.pad(0f).space(12f).padBottom(2f);
    footer.addActor(createDiv());
    
    nextButton = new PushButton(game, false, game.textures.next);
    // The press fades the stage out, and handleButtonPress is deferred 0.3 seconds through an
    // action on the button so the switch happens after the fade has begun rather than in the same
    // frame. Returning true ends that action after a single run.
    nextButton.setPressAction(new Runnable() {
      @Override
      public void run() {
        game.effects.fadeStage(stage, 1f, 0f, 0.1f, 0.2f);
        nextButton.addAction(Actions.sequence(Actions.delay(0.3f),
                new Action() {
          @Override
          public boolean act(float delta) {
            handleButtonPress();
            return true;
          }
        }));
      }
    });
    nextButton.setSize(NEXT_BUTTON_SIZE, NEXT_BUTTON_SIZE);
    footer.addActor(nextButton);
    buttonText = createLabel("Next", L_FOOTER, game);
    footer.addActor(new Spacer(-24f));
    footer.addActor(buttonText);
    footer.padBottom(12f);

    contentArea = new VerticalGroup().pad(16f).space(16f);

    scroller = new ScrollPane(contentArea);
    scroller.setTouchable(Touchable.enabled);
    scroller.setFlickScroll(true);
    // The same nine-patch serves as both the scroll track and the knob.
    ScrollPane.ScrollPaneStyle ss = new ScrollPane.ScrollPaneStyle();
    ss.vScroll = new NinePatchDrawable(game.textures.verticalScroll);
    ss.vScrollKnob = ss.vScroll;
    scroller.setStyle(ss);

    // Sets the initial bounds before the first show. The shown body ignores both arguments and
    // works only from WIDTH, HEIGHT and the preferred heights.
    updateLayout(1920f, HEIGHT);

    root.addActor(header);
    root.addActor(scroller);
    root.addActor(footer);

    // waiting for opponent overlay
    waitingForOpponent = createLabel("Waiting for opponent\u2026", L_TITLE, game);
    waitingForOpponent.setAlignment(Align.bottom);
    // Placed at a fixed y of 200 across the full stage width. It is made untouchable so it never
    // blocks touches meant for the content beneath it.
    waitingForOpponent.setBounds(0f, 200f, stage.getWidth(), waitingForOpponent.getPrefHeight());
    waitingForOpponent.setTouchable(Touchable.disabled);
    waitingForOpponent.setVisible(false);
    root.addActor(waitingForOpponent);
  }

  /**
   * Back acts like the next button only when the provider leads to the game screen or to null,
   * which handleButtonPress also treats as the game screen. It skips the button's fade and delay.
   * With no provider, or with any other destination, it returns false and leaves the key
   * unhandled.
   */
  @Override
  public boolean overrideBackKey() {
    if (provider != null && (provider.getNextScreen() == game.gameScreen || provider.getNextScreen() == null)) {
      handleButtonPress();
      return true;
    } else {
      return false;
    }
  }

  /**
   * Always reports the key as consumed, even when overrideBackKey declined to act.
   */
  @Override
  public boolean overrideNextKey() {
    overrideBackKey();
    return true;
  }

  /**
   * Stacks the footer at the bottom at its preferred height and the header at the top, and gives
   * the scroller whatever lies between. For example, a footer of 200 and a header of 150 under a
   * HEIGHT of 1080 would put the scroller at y 200 with a height of 1080 - (150 + 200) = 730.
   */
  @Override
  protected void updateLayout(float oHeight, float nHeight) {
    footer.setBounds(0f, 0f, WIDTH, footer.getPrefHeight());
    float titleHeight = header.getPrefHeight();
    header.setBounds(0f, HEIGHT - titleHeight, WIDTH, titleHeight);
    float scrollerY = footer.getY() + footer.getHeight();
    scroller.setBounds(0f, scrollerY, WIDTH, HEIGHT - (titleHeight + scrollerY));
    // Keeps the record message vertically centered when the layout changes.
    if (recordBreaker != null) {
      recordBreaker.setY((HEIGHT - recordBreaker.getHeight()) / 2f);
    }
  }

  /**
   * Clearing the sync flag makes render start this track on its next acting frame.
   */
  public void setMusicTrack(int track) {
    checkPending();
    musicTrack = track;
    musicTrackIsInSynch = false;
  }

  public void setBackgroundArt(int index) {
    checkPending();
    backgroundArt = index;
  }

  public void setTitle(String text) {
    checkPending();
    title.setText(text);
  }

  public void setButtonText(String text) {
    checkPending();
    buttonText.setText(text);
  }

  public void setButtonAction(Runnable action) {
    checkPending();
    this.specialButtonAction = action;
  }

  /**
   * Empties the column, removes the corner buttons, the button row and the special overlay, then
   * disposes everything marked for disposal. Dropping the set afterwards means a later clear does
   * not dispose the same objects again. The title, the button text and the per-content flags are
   * left for clearContentCommon to reset.
   */
  protected void clearContent() {
    contentArea.clear();
    if (cornerButtons != null) {
      cornerButtons.clear();
      root.removeActor(cornerButtons);
      cornerButtons = null;
    }
    contentButtonGroup = null;
    setSpecialOverlay(null);
    if (disposeList != null) {
      for (Disposable d : disposeList) {
        d.dispose();
      }
      disposeList = null;
    }
  }

  /**
   * Detaches the previous overlay and clears its actions and listeners, then adds the new one to
   * the stage so it sits above root. Passing null just removes the current overlay.
   */
  public void setSpecialOverlay(Actor overlay) {
    checkPending();
    if (specialOverlay != null) {
      specialOverlay.remove();
      specialOverlay.clear();
    }
    this.specialOverlay = overlay;
    if (specialOverlay != null) {
      stage.addActor(specialOverlay);
    }
  }

  /**
   * With non-continuous rendering, nothing redraws until a frame is requested, so one is requested
   * here to make the label appear at once.
   */
  public void showWaitingForOpponent() {
    checkPending();
    waitingForOpponent.setVisible(true);
    if (!Gdx.graphics.isContinuousRendering()) {
      Gdx.graphics.requestRendering();
    }
  }

  /**
   * Extra space goes before a heading only when the previous child is a Label or a Table. Headings
   * that follow text or lists get a gap, while those after images or groups, or at the very top,
   * do not.
   */
  public Label addHeading(String heading) {
    Label label = createLabel(heading, L_HEADING, game);
    if (contentArea.hasChildren()) {
      Actor prev = contentArea.getChildren().peek();
      if (prev instanceof Label || prev instanceof Table) {
        addSpace(12f);
      }
    }
    addContent(label);
    return label;
  }

  public Label addCenteredLine(String text) {
    Label label = createLabel(text, L_CENTERED, game);
    addContent(label);
    return label;
  }

  public Label addParagraph(String text) {
    conditionalSpacer();
    Label label = createLabel(text, L_ILLUS_LABEL, game);
    addContent(label);
    return label;
  }

  /**
   * Adds a 12-unit spacer only while the column is empty, so the first paragraph or illustration
   * sits below it. It bypasses addContent, so the spacer is never marked for disposal.
   */
  private void conditionalSpacer() {
    checkPending();
    if (!contentArea.hasChildren()) {
      contentArea.addActor(new Spacer(12f));
    }
  }

  public Label addSmallParagraph(String text) {
    conditionalSpacer();
    Label label = createLabel(text, L_SMALL_RUNNING, game);
    addContent(label);
    return label;
  }

  public void addBonusText(char bonus, String title, String text) {
    conditionalSpacer();
    addContent(new Illustration(bonus, title, text));
  }

  /**
   * Sets the second child of the DiamondBox, cast to Label, to "+1", scales the box about its
   * center, and plays the diamond sound half a second after the box starts acting. With a message,
   * a negative space narrows the gap before the centered line, which is colored like a diamond.
   */
  public DiamondBox addDiamondText(String message) {
    DiamondBox b = new DiamondBox(game);
    ((Label) b.getChildren().get(1)).setText("+1");
    b.setOrigin(Align.center);
    b.setScale(0.701f);
    addContent(b);
    b.addAction(Actions.delay(0.5f, new PlaySoundAction(game.sounds.diamond)));
    if (message != null) {
      addSpace(-72f);
      addCenteredLine(message).setColor(DIAMOND_COLOR);
    }
    return b;
  }

  public void removeContent(Actor a) {
    contentArea.removeActor(a);
  }

  /**
   * Puts the two multipliers into a heading label at 70% of its font scale as the picture. For
   * example, 2 and 3 give the text "2× 3×".
   */
  public void addBonusText(int multiplier1, int multiplier2, String title, String text) {
    conditionalSpacer();
    Label lhs = createLabel(String.valueOf(multiplier1) + "\u00D7 " + multiplier2 + '\u00D7', L_HEADING, game);
    lhs.setFontScale(lhs.getFontScaleX() * .7f);
    addContent(new Illustration(lhs, title, text));
  }

  public void addIllustration(Actor illustration, String text) {
    conditionalSpacer();
    addContent(new Illustration(illustration, text));
  }

  public void addIllustration(Actor illustration, String text, boolean small) {
    conditionalSpacer();
    addContent(new Illustration(illustration, text, small));
  }

  /**
   * ILLUS_PIC_WIDTH is the square preferred size of every TileBox. ILLUS_GAP_WIDTH is the spacing
   * between the picture and its text in an Illustration.
   */
  private static final float ILLUS_PIC_WIDTH = 172.8f;
  private static final float ILLUS_GAP_WIDTH = 48f;

  /**
   * Sizes each button like the next button, then repacks the row and pins its top-right corner 6
   * units below the stage's top-right edge, so the row grows leftward as buttons are added.
   */
  public void addCornerButton(PushButton button) {
    if (cornerButtons == null) {
      cornerButtons = new HorizontalGroup().padLeft(32f).padRight(32f).space(32f);
      root.addActor(cornerButtons);
    }
    button.setSize(nextButton.getWidth(), nextButton.getHeight());
    cornerButtons.addActor(button);
    cornerButtons.pack();
    cornerButtons.setPosition(WIDTH, stage.getHeight() - 6f, Align.topRight);
  }

  /**
   * Wraps the button's existing press action so it runs 0.15 seconds later through a stage action.
   * The original is read before setPressAction replaces it. Each button gets a caption in its own
   * vertical group, and all the groups share one row that is added to the column on first use.
   */
  public void addButton(PushButton button, String label) {
    Runnable action = button.getPressAction();
    final Runnable wrapper = new Runnable() {
      public void run() {
        stage.addAction(Actions.sequence(Actions.delay(0.15f), new Action() {
          public boolean act(float delta) {
            action.run();
            return true;
          }
        }));
      }
    };
    button.setPressAction(wrapper);
    button.setSize(100f, 100f);
    VerticalGroup g = new VerticalGroup().pad(0f).space(12f).padBottom(2f);
    g.addActor(button);
    g.addActor(createLabel(label, L_FOOTER, game));

    if (contentButtonGroup == null) {
      contentButtonGroup = new HorizontalGroup().space(12f).top();
      addContent(contentButtonGroup);
    }

    contentButtonGroup.addActor(g);
  }

  /**
   * Convenience method that parses a level's content (activity instructions)
   * and adds it to the current interstitial screen.
   *
   * @param levelContent the level's content
   */
  public void addLevelContent(String levelContent) {
    // Splitting on runs of newlines means blank lines never yield empty paragraphs. Each input
    // line is one paragraph whose first character chooses its form.
    final String[] paragraphs = levelContent.split("\n+");

    // Every escaped backslash-n, along with the whitespace around it, becomes a real newline. This
    // is the only way a single paragraph can carry several lines for the '#', '&' and '[' forms.
    for (String p : paragraphs) {
      // trim whitespace, clean up the output a bit
      p = p.trim().replaceAll("\\s*\\\\n\\s*", "\n");

      if (p.isEmpty()) {
        continue;
      }

      // A line whose first character is not one of the markers becomes a plain paragraph, and that
      // first character is kept as text.
      switch (p.charAt(0)) {
        default:
          addParagraph(p);
          break;

        case '-': {
          addCenteredLine(p.substring(1));
          break;
        }

        // Two exclamation marks followed by at least one character make a heading. Anything else
        // sets the title, so a line of just "!!" sets the title to "!".
        case '!':
          if (p.length() > 2 && p.charAt(1) == '!') {
            addHeading(p.substring(2));
          } else {
            setTitle(p.substring(1));
          }
          break;

        // The label is measured with wrapping off to get its natural single-line width, which
        // picks 1248 or 1536 as the wrapped width. Because RunningLabel reports its current width
        // as preferred, pack keeps that assigned width instead of shrinking to the text.
        case '*': {
          conditionalSpacer();
          // This cast holds only if createLabel returns a RunningLabel for L_SMALL_RUNNING.
          RunningLabel label = (RunningLabel) createLabel(p.substring(1), L_SMALL_RUNNING, game);
          label.setWrap(false);
          float width = label.getTruePrefWidth();
          label.setWrap(true);

          if (width < 1996.7999f) {
            label.setWidth(1248f);
          } else {
            label.setWidth(1536f);
          }
          label.pack();
          addContent(label);
          break;
        }

        // Builds a numbered list from the newline-separated entries. For example, "#a\nb" gives
        // the rows "1. a" and "2. b", with right-aligned numbers and left-aligned text. A bare "#"
        // yields a single empty entry, and nothing is added.
        case '#': {
          String[] entries = p.substring(1).split("\\s*\n\\s*");
          if (entries.length > 0 && !entries[0].isEmpty()) {
            Table t = new Table().center().padLeft(32f).padRight(32f);
            for (int j = 0; j < entries.length; ++j) {
              t.row().top().left().pad(0f).space(0, 0, 0, 0);

              Label number = createLabel((j + 1) + ".", L_ILLUS_LABEL, game);
              number.setWrap(false);
              number.setWidth(48f);
              t.add(number).right().pad(0f).padRight(16f).space(0);

              Label text = createLabel(entries[j].trim(), L_ILLUS_LABEL, game);
              text.setWidth(1120f);
              t.add(text).left().pad(0f).space(0);
            }
            t.setWidth(1248f);
            t.pack();

            addContent(t);
          }
          break;
        }

        // The text before the first newline is the word, shown in the emphasis color. Any text
        // after it is a pronunciation, shown in the subtle color beside the word on one line.
        case '&': {
          String word;
          String pronunciation;
          int split = p.indexOf('\n');
          if (split >= 0) {
            word = p.substring(1, split);
            pronunciation = p.substring(split + 1);
          } else {
            word = p.substring(1);
            pronunciation = null;
          }

          Label lWord = createLabel(word, L_CENTERED, game);
          lWord.setColor(EMPHASIS_COLOR);
          if (pronunciation == null) {
            addContent(lWord);
          } else {
            Label lPron = createLabel(pronunciation, L_CENTERED, game);
            lPron.setColor(SUBTLE_COLOR);
            HorizontalGroup line = new HorizontalGroup().pad(0f).space(16f);
            line.addActor(lWord);
            line.addActor(lPron);
            addContent(line);
          }
          break;
        }

        // An optional heading comes first, then the final score of game.player with its count-up
        // animation.
        case '$':
          p = p.substring(1).trim();
          if (!p.isEmpty()) {
            addHeading(p);
          }
          addFinalScore(game.player.getScore());
          break;

        case '{': {
          p = p.substring(1);
          if (!p.isEmpty()) {
            float scale = 1f;
            int at = p.indexOf('@');
            if (at >= 0) {
              scale = Float.parseFloat(p.substring(at + 1).trim());
              p = p.substring(0, at).trim();
            }

            TextureRegion tr = game.textures.byName(p);
            if (tr != null) {
              addContent(new SizedImage(tr, tr.getRegionWidth() * scale, tr.getRegionHeight() * scale));
            }
          }
          break;
        }

        // Rows split at newlines and cells at '|'. A non-empty cell's first character is an
        // alignment code that is always stripped: L aligns left, R aligns right, and any other
        // character centers. For example, "[Lword|Rnum" gives "word" on the left and "num" on the
        // right, in menu-item text at 14/18 of its scale.
        case '[': {
          p = p.substring(1);
          if (!p.isEmpty()) {
            Table table = new Table();
            final String[] rows = p.split("\\n");
            for (String row : rows) {
              String[] cols = row.split("\\|");
              for (String col : cols) {
                String text = col.trim();
                int align = Align.center;
                if (!text.isEmpty()) {
                  char alignChar = text.charAt(0);
                  text = text.substring(1);
                  if (alignChar == 'L') {
                    align = Align.left;
                  }
                  if (alignChar == 'R') {
                    align = Align.right;
                  }
                }
                Label content = createLabel(text, L_MENU_ITEM, game);
                content.setFontScale(content.getFontScaleX() * 14f / 18f);
                table.add(content).align(align).padLeft(10f).padRight(10f);
              }
              table.row();
            }
            addContent(table);
          }
          break;
        }
      }
    }
  }

  /**
   * Text before the first newline becomes a heading through decodeHead, and the rest becomes a
   * paragraph. For example, "F\nAbc" gives the heading "Fun fact" over "Abc". With no newline, the
   * whole tip is one paragraph.
   */
  public void addTip(String tipText) {
    int i = tipText.indexOf('\n');
    if (i >= 0) {
      addHeading(decodeHead(tipText, i));
      tipText = tipText.substring(i + 1);
    }
    addParagraph(tipText);
  }

  /**
   * Only a one-character head is decoded. F, S, U and W map to fixed headings, while any other
   * single character and any longer head are returned unchanged.
   */
  private static String decodeHead(String tip, int newline) {
    String head = tip.substring(0, newline);
    if (head.length() == 1) {
      switch (head.charAt(0)) {
        case 'F':
          head = "Fun fact";
          break;
        case 'S':
          head = "Weird words";
          break;
        case 'U':
          head = "Usage";
          break;
        case 'W':
          head = "Weird word";
          break;
      }
    }
    return head;
  }

  /**
   * Scores of 25 or more count up from 0 over two seconds, widen the text to 1.6 times after a
   * 1.8-second delay and spring back, and run the final-score sound action. Smaller scores appear
   * at once as plain text.
   */
  public void addFinalScore(final int scoreToShow) {
    scoreBuffer.setScore(scoreToShow);

    Label scoreLabel = createLabel(scoreBuffer, L_FINAL_SCORE, game);
    if (scoreToShow >= 25) {
      float xs = scoreLabel.getFontScaleX();
      float ys = scoreLabel.getFontScaleY();
      scoreLabel.addAction(Actions.sequence(
              Actions.delay(1.8f),
              new ScaleTextToAction(1.6f * xs, ys, 0.08f, Interpolation.bounceIn),
              new ScaleTextToAction(xs, ys, 0.08f, Interpolation.bounceOut)));

      scoreLabel.addAction(new Action() {
        private float total = 0f;

        @Override
        public boolean act(float delta) {
          total = Math.min(1f, total + delta / 2f);
          // Adding 0.5 before truncating rounds to the nearest integer. After 0.5 seconds total is
          // 0.25, so a score of 100 shows (int)(25 + 0.5) = 25. Clamping total at 1 makes the last
          // step show exactly scoreToShow.
          int value = (int) (MathUtils.lerp(0, scoreToShow, total) + 0.5f);
          scoreBuffer.setScore(value);
          scoreLabel.setText(scoreBuffer);
          return total >= 1f;
        }
      });

      scoreLabel.addAction(new PlaySoundAction(game.sounds.finalScore));
    } else {
      scoreLabel.setText(String.valueOf(scoreToShow));
    }

    addContent(scoreLabel);
  }

  /**
   * The spacer gets the amount minus the column's spacing of 16, so addSpace(12) passes -4. The
   * column still places its spacing on each side of the spacer.
   */
  public void addSpace(float amount) {
    addContent(new Spacer(amount - contentArea.getSpace()));
  }

  /**
   * Adds an actor to the content area of the current interstitial screen. If
   * the actor is {@code Disposable}, it is marked for disposal.
   *
   * @param content the actor to add
   */
  public void addContent(Actor content) {
    // A call during a pending install is only logged, and the actor is still added.
    checkPending();
    contentArea.addActor(content);
    if (content instanceof Disposable) {
      markForDisposal((Disposable) content);
    }
  }

  /**
   * Null until the first mark. Being a set, it ignores an object marked twice, so each object is
   * disposed once per clear.
   */
  private Set<Disposable> disposeList;

  /**
   * Marks the object <CODE>d</CODE> for disposal when the content of this
   * screen is cleared. Content added with {@link #addContent} that implements
   * the {@code Disposable} interface is marked automatically; other objects may
   * be passed to this method so that they are disposed of as well. If
   * <CODE>d</CODE> is null or has already been marked, this method has no
   * effect.
   *
   * @param d an object with resources to be scheduled for disposal
   */
  public void markForDisposal(Disposable d) {
    if (d != null) {
      if (disposeList == null) {
        disposeList = new HashSet<>();
      }
      disposeList.add(d);
    }
  }

  /**
   * Submits the local player's score to a leaderboard in the background and,
   * if the result is a personal record, shows a record breaker message.
   *
   * @param leaderboardId the leaderboard to submit the score to, or a negative
   * value to submit nothing
   */
  public void submitScoreToLeaderboard(final int leaderboardId) {
    // Nothing is sent for a negative id, for a score of zero or less, or when no cloud provider is
    // configured.
    if (leaderboardId < 0) {
      return;
    }
    final int score = game.localPlayer.getScore();
    if (score <= 0 || game.cloud.getServiceProvider() == CloudServices.PROVIDER_NONE) {
      return;
    }

    // The network submission runs on a new thread. Only the resulting message goes back to the
    // render thread through postRunnable, and it is dropped if the interstitial screen is no
    // longer current by then.
    new Thread() {
      @Override
      public void run() {
        // This per-leaderboard flag records that an earlier submission attempt completed. A
        // personalBest of 2 produces a message only when the flag was already set, and the flag is
        // written after every attempt, even when info is null. Values other than 0, 1 and 2 show
        // nothing, and the word-of-the-day board replaces any message with "Your best score!".
        final String KEY = "submitted-to-board-" + leaderboardId;
        Level level = game.session.getCurrentLevel();
        ScoreInfo info = game.cloud.submitScore(leaderboardId, score, level.getTag());

        String recordText = null;
        if (info != null) {
          switch (info.personalBest) {
            case 0:
              recordText = "Your best score today!";
              break;
            case 1:
              recordText = "Your best this week!";
              break;
            case 2:
              if (game.prefs.getBoolean(KEY)) {
                recordText = "New personal best!";
              } else {
                recordText = null;
              }
              break;
          }
          if (recordText != null && leaderboardId == CloudServices.LB_WOTD) {
            recordText = "Your best score!";
          }
        }

        game.prefs.putBoolean(KEY, true);

        if (recordText != null) {
          final String text = recordText;
          Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
              if (game.getScreen() == game.interstitialScreen) {
                createRecordBreaker(text, -1);
              }
            }
          });
        }
      }
    }.start();
  }

  public boolean hasRecordBreaker() {
    return recordBreaker != null;
  }

  /**
   * Adds a "new record"-style message to the current interstitial screen that
   * fades out after several seconds. Only one can be shown per screen.
   *
   * @param recordBreakerText the text to show
   * @param achievement the achievement id to award, or -1
   */
  public void createRecordBreaker(String recordBreakerText, final int achievement) {
    // A second call while one exists is logged and reported with a stack trace, then ignored. A
    // null text does nothing, but it is checked only after the duplicate test.
    if (recordBreaker != null) {
      IllegalStateException t = new IllegalStateException("limit one per screen");
      t.fillInStackTrace();
      Gdx.app.log("IS", "Already set record breaker message", t);
      game.cloud.trackErrorEvent("Already set record breaker message", t);
      return;
    }
    if (recordBreakerText == null) {
      return;
    }

    // The message sits between two copies of the same decoration that spin in opposite directions.
    // The text uses the final-score style at 67% scale without wrapping, and the whole row is
    // centered at x 960 and at half the stage height.
    recordBreaker = new Table().pad(8f);
    recordBreaker.setBackground(new TextureRegionDrawable(game.textures.holderCenter));

    TextureRegionDrawable d = new TextureRegionDrawable(game.textures.byName("new-best"));
    Image left = createRecordBreakerDecoration(-1f, d);
    Image right = createRecordBreakerDecoration(1f, d);

    Label label = createLabel(recordBreakerText, L_FINAL_SCORE, game);
    label.setFontScale(label.getFontScaleX() * 0.67f);
    label.setWrap(false);
    label.pack();

    recordBreaker.add(left);
    recordBreaker.add(label);
    recordBreaker.add(right);
    recordBreaker.pack();
    float cx = 960f;
    float cy = stage.getHeight() / 2f;
    recordBreaker.setPosition(cx - recordBreaker.getWidth() / 2f, cy - recordBreaker.getHeight() / 2f);

    // Starts transparent, fades to 0.8 alpha over 0.25 seconds, awards the achievement at that
    // point if one was given, holds for 4.5 seconds, then fades out and removes itself.
    recordBreaker.setColor(1f, 1f, 1f, 0f);
    SequenceAction sequence = Actions.sequence();
    sequence.addAction(Actions.alpha(0.8f, 0.25f));
    if (achievement >= 0) {
      sequence.addAction(new Action() {
        @Override
        public boolean act(float delta) {
          game.cloud.awardAchievement(achievement);
          return true;
        }
      });
    }
    sequence.addAction(Actions.delay(4.5f));
    sequence.addAction(Actions.fadeOut(0.25f));
    sequence.addAction(Actions.removeActor());
    recordBreaker.addAction(sequence);
    stage.addActor(recordBreaker);

    if (!Gdx.graphics.isContinuousRendering()) {
      Gdx.graphics.requestRendering();
    }
  }

  /**
   * A direction of -1 or 1 turns the image a full circle every 2 seconds in that sense. The origin
   * is set after pack so the rotation happens about its center.
   */
  private Image createRecordBreakerDecoration(float direction, TextureRegionDrawable d) {
    Image decoration = new Image(d);
    decoration.addAction(Actions.forever(Actions.rotateBy(360f * direction, 2f)));
    decoration.pack();
    decoration.setOrigin(decoration.getWidth() / 2f, decoration.getHeight() / 2f);
    return decoration;
  }

  /**
   * Resets the flags and content at once, hides root by zeroing its alpha and starts a fade-in,
   * then defers installation. The first run of the posted runnable drops pendingContent to 1 and
   * reposts itself, and the second drops it to 0 and installs. While the count is above 1, render
   * only clears the screen.
   */
  public void setContentProvider(final ContentProvider cp) {
    clearContentCommon();

    // the provider's content is installed after two posted frames
    pendingContent = 2;
    stage.getRoot().getColor().a = 0f;
    game.effects.fadeStage(stage, 0f, 1f, 0f, 0.2f);
    Gdx.app.postRunnable(new Runnable() {
      @Override
      public void run() {
        if (--pendingContent > 0) {
          Gdx.app.postRunnable(this);
        } else {
          setContentProviderImmediate(cp);
          // Going to the title screen from game content starts a save once the content is
          // installed, unless the provider set the utility flag.
          if (cp.getNextScreen() == game.titleScreen && !nonGameScreen) {
            game.saveScreen.beginSave(true, game.titleScreen, false);
          }
        }
        // Requests a frame after each step so the loop keeps moving even when rendering is not
        // continuous.
        Gdx.graphics.requestRendering();
      }
    });
  }

  /**
   * Never throws. It logs and reports a stack trace so the caller can be found, and the content is
   * still applied.
   */
  private void checkPending() {
    if (pendingContent > 0) {
      Throwable t = new Throwable();
      t.fillInStackTrace();
      Gdx.app.error(getClass().getName(), "adding content while content pending", t);
      game.cloud.trackErrorEvent("adding content while content pending", t);
    }
  }
  private int pendingContent;

  /**
   * Runs both at the start of setContentProvider and again inside setContentProviderImmediate, so
   * anything set between those two points is discarded before the provider installs.
   */
  private void clearContentCommon() {
    // reset to defaults
    nonGameScreen = false;
    hasCustomIcon = false;
    musicTrack = -1;
    musicTrackIsInSynch = false;
    backgroundArt = -1;
    specialButtonAction = null;
    waitingForOpponent.setVisible(false);
    clearContent();
  }

  /**
   * After installing, validates the column and the scroll pane and jumps to the top with no
   * animation. In scene2d y grows upward, so the content height is the top. The act(0.5f) call
   * lets the pane reach that position before the first draw. With a null provider, the destination
   * counts as the game screen.
   */
  protected void setContentProviderImmediate(ContentProvider cp) {
    provider = cp;
    clearContentCommon();

    Screen nextScreen;
    if (provider != null) {
      cp.installContent(game, this);
      nextScreen = cp.getNextScreen();
    } else {
      nextScreen = game.gameScreen;
    }

    contentArea.validate();
    scroller.validate();
    scroller.scrollTo(0f, contentArea.getHeight(), 0f, 0f);
    scroller.act(0.5f);

    // Unless a custom face was set, the button shows play for the game screen or null and next for
    // any other destination.
    if (!hasCustomIcon) {
      if (nextScreen == null || nextScreen == game.gameScreen) {
        nextButton.setButtonImage(game.textures.play);
      } else {
        nextButton.setButtonImage(game.textures.next);
      }
    }
  }

  public ContentProvider getContentProvider() {
    return provider;
  }

  /**
   * Marks the current content as a utility screen rather than normal game
   * content. When a utility screen leads to the title screen, the game is not
   * saved first.
   */
  public void setUtilityFlag() {
    checkPending();
    nonGameScreen = true;
  }

  /**
   * A null face reverts to the default choice at the next install. A non-null face is applied now
   * and kept through the install.
   */
  public void setCustomButtonFace(TextureRegion faceImage) {
    checkPending();
    if (faceImage == null) {
      hasCustomIcon = false;
    } else {
      hasCustomIcon = true;
      nextButton.setButtonImage(faceImage);
    }
  }

  /**
   * Clamps delta to a twentieth of a second so a long pause between on-demand frames does not jump
   * animations forward. While more than one install step is pending, it only clears the screen and
   * asks for another frame.
   */
  @Override
  public void render(float delta) {
    delta = Math.min(delta, 1f / 20f);
    Gdx.gl.glClearColor(0f, 0f, 0f, 1);
    Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
    if (pendingContent > 1) {
      Gdx.graphics.requestRendering();
    } else {
      stage.act(delta);

      stage.draw();

      boolean requestRender = false;

      // The music is started once per content change. A negative track leaves the current music as
      // it is.
      if (!musicTrackIsInSynch) {
        musicTrackIsInSynch = true;
        if (musicTrack >= 0) {
          game.music.play(musicTrack);
        }
      }
      if (game.music.update(delta)) {
        requestRender = true;
      }

      MultiplayerLink mpLink = game.mpLink;
      if (mpLink != null) {
        mpLink.processMessage(delta);
      }

      // Frames keep coming while events are being eaten, a multiplayer link exists, the music asks
      // for them, any actor has pending actions, or the scroller pans or flings. Each of these
      // also restarts the two-second tail.
      if (eatEvents || mpLink != null || requestRender || Animations.hasPendingActions(stage.getRoot())
              || scroller.isPanning() || scroller.isFlinging()) {

        requestRender = true;
        scrollFadeRenderTime = 2f;
      } else {
        if (scrollFadeRenderTime > 0f) {
          scrollFadeRenderTime -= delta;
          requestRender = true;
        }
      }
      // Gdx.input.justTouched is true only in the frame a touch begins, so a tap landing in the
      // first frame keeps the button disabled for one more frame.
      if (eatEvents && !Gdx.input.justTouched()) {
        eatEvents = false;
        nextButton.setTouchable(Touchable.enabled);
      }

      if (requestRender) {
        Gdx.graphics.requestRendering();
      } else if (!hasDoneOneOffs) {
        hasDoneOneOffs = true;
        System.gc();
      }
    }
  }

  /**
   * Resets the one-off flag, routes input to the stage, applies any chosen background art and adds
   * the background to the stage, then switches to on-demand rendering, which render keeps alive
   * while needed.
   */
  @Override
  public void show() {
    hasDoneOneOffs = false;
    Gdx.input.setInputProcessor(stage);
    if (backgroundArt >= 0) {
      game.backgroundArt.changeBackground(backgroundArt);
    }
    game.backgroundArt.addBackgroundToStage(stage, 0.15f);

    // keep the next button disabled until a frame without a new touch
    nextButton.setTouchable(Touchable.disabled);
    eatEvents = true;

    Gdx.graphics.setContinuousRendering(false);
    Gdx.graphics.requestRendering();
  }

  @Override
  public void hide() {
    // Other screens expect continuous rendering, so it is restored here. The record message is
    // removed and cleared so the next showing can create a new one, and every shared effect is
    // cancelled.
    Gdx.graphics.setContinuousRendering(true);
    if (recordBreaker != null) {
      recordBreaker.remove();
      for (Actor a : recordBreaker.getChildren()) {
        a.clear();
      }
      recordBreaker.clear();
      recordBreaker = null;
    }
    EffectManager.shared.cancelAll();

    // the stage stays hidden until it is faded in again
    stage.getRoot().getColor().a = 0f;
  }

  /**
   * Clears the content first, so marked objects are disposed before the next screen appears. A
   * null or game-screen destination switches screens and then starts a round. The title screen
   * reached from game content goes through the save screen, and any other screen is set directly.
   */
  public void handleButtonPress() {
    clearContent();
    if (specialButtonAction != null) {
      specialButtonAction.run();
    } else {
      Screen screen = provider.getNextScreen();
      if (screen == null || screen == game.gameScreen) {
        game.setScreen(game.gameScreen);
        game.session.startRound();
      } else if (screen == game.titleScreen && !nonGameScreen) {
        game.saveScreen.switchToSaveScreen();
      } else {
        game.setScreen(screen);
      }
    }
  }

  /**
   * The divider reports the full WIDTH and a height of 4 as its preferred size, so the groups lay
   * it out as a thin full-width rule whatever the texture's size.
   */
  private Image createDiv() {
    return new Image(game.textures.divider) {
      @Override
      public float getPrefWidth() {
        return WIDTH;
      }

      @Override
      public float getPrefHeight() {
        return 4f;
      }
    };
  }

  /**
   * An illustration is a graphic that appears on the left followed by some text
   * describing the graphic to its right.
   */
  private class Illustration extends HorizontalGroup {

    /**
     * The bonus code is turned into a tile texture by BoardRow.bonusToTexture and shown in a
     * fixed-size TileBox.
     */
    public Illustration(char bonusCode, String title, String text) {
      this(new TileBox(BoardRow.bonusToTexture(game, bonusCode)), title, text);
    }

    public Illustration(Actor illus, String text) {
      this(illus, text, false);
    }

    /**
     * The small flag only picks the smaller label style for the text.
     */
    public Illustration(Actor illus, String text, boolean small) {
      space(ILLUS_GAP_WIDTH).pad(0f);
      if (!(illus instanceof Image)) {
        illus.setOrigin(0.5f, 0.5f);
      }
      addActor(illus);
      if (small) {
        addActor(createLabel(text, L_ILLUS_SMALL, game));
      } else {
        addActor(createLabel(text, L_ILLUS_LABEL, game));
      }
    }

    /**
     * Places an optional title above the text in a left-aligned column with no spacing. With a
     * null title only the text appears, and setRound(false) keeps fractional positions.
     */
    public Illustration(Actor illus, String title, String text) {
      space(ILLUS_GAP_WIDTH).pad(0f);
      if (!(illus instanceof Image)) {
        illus.setOrigin(0.5f, 0.5f);
      }
      addActor(illus);
      VerticalGroup g = new VerticalGroup();
      g.left().pad(0f).space(0f).setRound(false);
      if (title != null) {
        g.addActor(createLabel(title, L_ILLUS_TITLE, game));
      }
      g.addActor(createLabel(text, L_ILLUS_LABEL, game));
      g.pack();
      addActor(g);
    }
  }

  /**
   * Image whose preferred width and height are both ILLUS_PIC_WIDTH, so every tile occupies the
   * same square in the layout whatever its region size.
   */
  private static class TileBox extends Image {

    public TileBox(TextureRegion tile) {
      super(tile);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
      super.draw(batch, parentAlpha);
      super.draw(batch, parentAlpha);
    }

    @Override
    public float getPrefWidth() {
      return ILLUS_PIC_WIDTH;
    }

    @Override
    public float getPrefHeight() {
      return ILLUS_PIC_WIDTH;
    }

  }

  /**
   * Draws the purple region stretched over the group's bounds at 67% of the parent alpha, behind
   * the children. It then resets the batch color so the children draw at normal alpha.
   */
  private static class PurpleGroup extends VerticalGroup {

    private TextureRegion purple;

    public PurpleGroup(TextureRegion purple) {
      this.purple = purple;
    }

    @Override
    protected void drawChildren(Batch batch, float parentAlpha) {
      batch.setColor(1f, 1f, 1f, 0.67f * parentAlpha);
      batch.draw(purple, 0f, 0f, getWidth(), getHeight());
      batch.setColor(1f, 1f, 1f, parentAlpha);
      super.drawChildren(batch, parentAlpha);
    }
  }

  /**
   * Reports its current width as its preferred width, so layouts keep whatever width the caller
   * assigned and the text wraps to it. getTruePrefWidth still exposes the text's natural width for
   * measuring.
   */
  static class RunningLabel extends Label {

    public RunningLabel(CharSequence text, Orthografiend game) {
      super(text, game.bodyLabelStyle);
    }

    @Override
    public float getPrefWidth() {
      return getWidth();
    }

    public float getTruePrefWidth() {
      return super.getPrefWidth();
    }
  }

  /**
   * Releases the marked content before the base class disposes its own resources.
   */
  @Override
  public void dispose() {
    clearContent();
    super.dispose();
  }

}
