/*
 * Draws one row of the board as a scene2d group: two edge images at x 0 and 10 and nine columns,
 * each with a bonus tile, an optional letter overlay and an optional lock overlay. The bonus and
 * letter char arrays are the row's state, and setBonus and setLetter only rebuild actors when a
 * column's code actually changes. Actors for locks and letters are borrowed from the game's letter
 * pool and returned on removal. moveWalls plays an effect that shifts the row's tiles left, and
 * only when it finishes rewrites the bonus codes to match. Row-number and score labels are made
 * lazily and share static font scales and a static StringBuilder with every other row.
 */
package ca.lanlano.ortho;

import ca.lanlano.gdx.stage2d.Animations;
import ca.lanlano.gdx.stage2d.actions.Effect;
import ca.lanlano.gdx.stage2d.actions.PlaySoundAction;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.ParallelAction;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

/**
 * A row of board tiles and other supporting elements.
 */
public final class BoardRow extends Group {

  /**
   * Cell tints per kind of row; makeEmptyRow and makePaddingRow apply the game and padding tints
   * through setRowColor.
   */
  public static final Color COLOR_PAD_ROW = 
      new Color(1f, 0.94f, 0.90f, 1f);
  public static final Color COLOR_GAME_ROW = Color.WHITE;
  public static final Color COLOR_REFEREE_ROW = 
      new Color(0.825f, 0.88f, 0.935f, 1f);
  
  /**
   * Tints for letter overlays, applied through setWordColor; the default is also what getWordColor
   * reports for a blank first column.
   */
  public static final Color COLOR_VALID_WORD = new Color(0x31be16ff);
  public static final Color COLOR_DEFAULT_WORD = Color.WHITE;
  public static final Color COLOR_REFEREE_WORD = new Color(0x371100ff);
  public static final Color COLOR_OPPONENT_WORD = new Color(0xffdeaaff);

  /**
   * Shared by all rows; -1 means not yet computed, and the first label created computes it from
   * headFont.
   */
  private static float scoreScale = -1f;
  private static float rowNumScale = -1f;
  private static final Color rowNumColor = new Color(0.8f,0.8f,0.8f,1f);
  /**
   * Reused by every row's setScore and cleared on each call; its text is copied to a String before
   * the label gets it.
   */
  private static final StringBuilder scoreBuilder = new StringBuilder(10);
  public static final Color COLOR_SCORE = new Color(0xd9d1c1d7);
  
  /**
   * The running wall-move effect, non-null only while it plays; a new moveWalls call cancels it
   * first.
   */
  private Effect activeWallMove;
  
  private Orthografiend game;
  /**
   * Made on the first asCharSequence call; once it exists, setLetter and setWord keep its length
   * current.
   */
  private AsCharSeq charSeq;

  private final LetterPool letterPool;
  private Label rowNum;
  private Label score;
  /**
   * X of column 0; a column's x is leftOffset + col, so column 0 sits at x 1, just right of the
   * left edge.
   */
  private float leftOffset = 1f;

  /**
   * Indexed by column 0-8; cells stay null until setBonus first builds them, so one of the make
   * methods must run before setRowColor, setTileTint, animateBlockedColumn or moveWalls.
   */
  private Image[] cells = new Image[9];
  private Image[] overlays = new Image[9];
  private Image[] lockOverlays = new Image[9];

  /**
   * Both arrays start as '\0', so the first setBonus of any code differs from the stored value and
   * builds the tile.
   */
  private char[] bonus = new char[9];
  private char[] letter = new char[9];
  private Color wordColor = COLOR_DEFAULT_WORD;

  /**
   * Cells are not built here; the caller must still give every column a bonus, which the make
   * methods do.
   */
  public BoardRow(Orthografiend game) {
    setTransform(false);
    this.game = game;
    letterPool = game.letterPool;

    Image left = new Image(game.textures.boardLeftEdge);
    left.setBounds(0f, 0f, 1f, 1f);
    addActor(left);

    Image right = new Image(game.textures.boardRightEdge);
    right.setBounds(10f, 0f, 1f, 1f);
    addActor(right);

    setBounds(0f, 0f, Orthografiend.ROW_WIDTH, 1f);
  }

  public void makeEmptyRow() {
    for (int i = 0; i < 9; ++i) {
      setBonus(i, ' ');
      setLetter(i, ' ');
    }
    setRowColor(COLOR_GAME_ROW);
  }

  public void makePaddingRow() {
    for (int i = 0; i < 9; ++i) {
      setBonus(i, ' ');
      setLetter(i, ' ');
    }
    setRowColor(COLOR_PAD_ROW);
  }
  
  public void setRowColor(Color c) {
    if (c == null) {
      c = COLOR_GAME_ROW;
    }
    for (int i = 0; i < 9; ++i) {
      cells[i].setColor(c);
    }
  }

  /**
   * The '-' code draws the left-edge texture in all nine cells; the row tint is left as it was.
   */
  public void makeBoardEdgeRow() {
    for (int i = 0; i < 9; ++i) {
      setBonus(i, '-');
      setLetter(i, ' ');
    }
  }
  
  /**
   * Does nothing when the code is unchanged. Uppercase codes are letter locks and lowercase codes
   * are substitute letters; both get a lock overlay, and the old one is returned to the pool
   * before the new one is made.
   */
  public void setBonus(int col, char bonusCode) {
    if (bonus[col] != bonusCode) {
      boolean addLetterOverlay =false;
      {
        char oldBonus = bonus[col];
        boolean wasLetterOverlay = (oldBonus >= 'A' && oldBonus <= 'Z') || (oldBonus >= 'a' && oldBonus <= 'z');
        if (wasLetterOverlay) {
          Image lock = lockOverlays[col];
          removeActor(lock);
          lockOverlays[col] = null;
          letterPool.freeLockLetter(lock);
        }
      }
      if (cells[col] == null) {
        Image tile = new Image(bonusToTexture(game, bonusCode));
        tile.setBounds(leftOffset + col, 0f, 1f, 1f);
        addActor(tile);
        // Sent to the back so letter and lock overlays added later draw on top of it.
        tile.toBack();
        cells[col] = tile;
      } else {
        ((TextureRegionDrawable) cells[col].getDrawable()).setRegion(bonusToTexture(game, bonusCode));
      }
      addLetterOverlay = (bonusCode >= 'A' && bonusCode <= 'Z') || (bonusCode >= 'a' && bonusCode <= 'z');
      if (addLetterOverlay) {
        Image lock;
        // Lowercase codes are above 'Z', so for example 'e' asks the pool for a substitute lock
        // showing 'E'.
        if (bonusCode > 'Z') {
          // must be substitution letter code
          lock = letterPool.allocLockSubtituteLetter((char) (bonusCode - 'a' + 'A'));
        } else {
          lock = letterPool.allocLockLetter(bonusCode);
        }
        lockOverlays[col] = lock;
        lock.setPosition(leftOffset + col + TextureKit.letterXOffs, TextureKit.letterYOffs);
        addActor(lock);
      }
      bonus[col] = bonusCode;
    }
  }
  public char getBonus(int col) {
    return bonus[col];
  }

  /**
   * Returns the column just left of the first blocker wall. If that column
   * or the one before it is a minimum-length cell, the wall cannot move and
   * the negative value -(column+1) is returned instead; -1 is returned when
   * the first column is already a wall.
   */
  public int getMovingWallColumn() {
    // With no '#' in the row, firstWall ends at 9 and is stepped back to column 8. Trace: codes '
    // ', 'x', '_', '#' give firstWall 3, stepped back to 2, whose '_' returns -3.
    int firstWall = 0;
    while (firstWall < 9 && bonus[firstWall] != '#') {
      ++firstWall;
    }
    int leftEnd;
    if (firstWall == 0) {
      leftEnd = -1; // don't move left of row
    } else {
      --firstWall;
      leftEnd = bonus[firstWall] == '_' ? -(firstWall+1) :
                firstWall > 0 && bonus[firstWall-1] == '_' ? -(firstWall+1) :
                firstWall;
    }
    return leftEnd;
  }
  
  /**
   * Any wall move still playing is cancelled before a new one is chosen.
   */
  public void moveWalls() {
    if (activeWallMove != null) {
      activeWallMove.cancel();
    }
    int col = getMovingWallColumn();
    if (col < 0) {
      // Turns the code back into column + 1, which is also the cell's x position;
      // animateBlockedColumn treats it as a column index, so it shakes the cell right of the
      // blocked one, and only when that is below 9.
      final int wall = -col;
      game.effects.floatText("Wall blocked");
      if (wall < 9) {
        animateBlockedColumn(wall);
      }
      game.sounds.blockedBonus.play();
    } else {
      new Effect() {
        private Image fake;
        private SequenceAction wrapped;
        @Override
        protected void createEffect() {
          activeWallMove = this;
          game.gameScreen.setPlayerInputEnabled(false);
          setTransform(true);
          
          // A new cell grows in from the right edge, since every tile from col+1 on slides left by
          // one column; it shows a wall when the wall itself is at column 8.
          fake = new Image(col == 8 ? game.textures.boardBlockerBonus : game.textures.boardCell);
          fake.setBounds(9f, 0f, 1f, 1f);
          fake.setOrigin(Align.right);
          fake.setScale(0.001f, 1f);
          addActor(fake);
          
          ParallelAction parallelMove = Actions.parallel();
          Action expand = Actions.scaleTo(1f, 1f, 0.3f);
          expand.setTarget(fake);
          parallelMove.addAction(expand);
          
          for (int i = col+1; i < 9; ++i) {
            Action slide = Actions.moveBy(-1f, 0f, 0.3f);
            slide.setTarget(cells[i]);
            parallelMove.addAction(slide);
          }
          
          // Crushing a non-blank bonus scores "Scrunch" for 7, counts toward the achievement and
          // plays the crush sound 150 ms into the slide.
          if (bonus[col] != ' ') {
            game.player.scoreWordBonus("Scrunch", 7);
            parallelMove.addAction(Actions.sequence(
                    Actions.delay(0.150f), 
                    new PlaySoundAction(game.sounds.moveWallCrushBonus)));
            game.cloud.incrementAchievement(CloudServices.ACH_GARBAGE_COLLECTOR, 1);
          }
          Action compress = Actions.scaleTo(0.001f, 1f, 0.3f);
          compress.setTarget(cells[col]);
          parallelMove.addAction(compress);
          // Left origin makes the crushed cell shrink toward its own left edge.
          cells[col].setOrigin(Align.left);
          
          wrapped = wrapAction(parallelMove);
          addAction(wrapped);
        }

        @Override
        protected void onEffectFinished() {
          super.onEffectFinished();
          fake.remove();
          // The slid tiles go back to x i + 1, which is leftOffset + i. setBonus then swaps
          // textures on the same actors, so the picture matches the moved codes. Example: col 2
          // with codes '2', '#', '5' in columns 2-4 ends with '#' in 2, '5' in 3 and ' ' in 8.
          int i;
          for (i = col+1; i < 9; ++i) {
            cells[i].setX(i + 1f);
          }
          cells[col].setScale(1f, 1f);
          cells[col].setOrigin(Align.bottomLeft);
          
          if (col != 8) {
            for (i = col; i < 8; ++i) {
              setBonus(i, getBonus(i+1));
            }
            setBonus(8, ' ');
          } else {
            setBonus(8, '#');
          }
          
          
          removeAction(wrapped);
          setTransform(false);
          game.gameScreen.setPlayerInputEnabled(true);
          activeWallMove = null;
        }
      }.start();
      game.sounds.moveWallBonus.play();
    }
  }

  public void setLetter(int col, char letterCode) {
    if (letter[col] != letterCode) {
      char letterToShow = letterCode;
      // A substitute bonus forces the shown letter: with bonus 'e' and code 'X' the overlay shows
      // 'E', but letter[col] stores 'X'.
      if (bonus[col] >= 'a' && bonus[col] <= 'z') {
        letterToShow = (char) (bonus[col] - 'a' + 'A');
      }
      
      // A blank hands the overlay back to the pool; a new overlay picks up the current wordColor.
      if (letterCode == ' ') {
        if (overlays[col] != null) {
          letterPool.freeLetter(overlays[col]);
          overlays[col] = null;
        }
      } else {
        if (overlays[col] != null) {
          overlays[col].setDrawable(letterPool.getLetter(letterToShow));
        } else {
          overlays[col] = letterPool.allocLetter(letterToShow);
          overlays[col].setColor(wordColor);
          overlays[col].setBounds(leftOffset + col + TextureKit.letterXOffs, TextureKit.letterYOffs, 
                  TextureKit.letterWScale, TextureKit.letterHScale);
          addActor(overlays[col]);
        }
      }
      letter[col] = letterCode;
      if (charSeq != null) {
        charSeq.update();
      }
    }
  }
  
  /**
   * Bounces the letter overlay; a blank column has none, so nothing plays.
   */
  public void animateSubstitution(int col) {
    Image im = overlays[col];
    if (im != null) {
      Animations.bounceButton(im, 1.2f, 0.25f);
    }
  }

  /**
   * Writes at most nine letters; the second loop blanks the columns after a shorter word and does
   * not run for a word of nine or more.
   */
  public void setWord(CharSequence word) {
    int i;
    for (i = 0; i < word.length() && i < 9; ++i) {
      setLetter(i, word.charAt(i));
    }
    for (i = word.length(); i < 9; ++i) {
      setLetter(i, ' ');
    }
    if (charSeq != null) {
      charSeq.update();
    }
  }

  /**
   * Compares by reference; overlays that exist now are recoloured, and later ones get the colour
   * in setLetter.
   */
  public void setWordColor(Color c) {
    if (c != wordColor) {
      for (int i = 0; i < 9; ++i) {
        if (overlays[i] != null) {
          overlays[i].setColor(c);
        }
      }
      wordColor = c;
    }
  }

  /**
   * Reads column 0's overlay, so a blank first column reports the default colour whatever
   * wordColor holds.
   */
  public Color getWordColor() {
    return overlays[0] == null ? COLOR_DEFAULT_WORD : overlays[0].getColor();
  }

  /**
   * Returns a CharSequence view of the row. The view will reflect the row
   * as it changes on-the-fly.
   *
   * @return an unmodifiable CharSequence containing the letters of the row
   * up to and including the last non-blank tile
   */
  public CharSequence asCharSequence() {
    if (charSeq == null) {
      charSeq = new AsCharSeq();
      charSeq.update();
    }
    return charSeq;
  }

  public char getLetter(int col) {
    return letter[col];
  }

  /**
   * Returns the first empty cell of the row, provided it can receive the
   * specified letter (specifying a space checks for any empty cell). If the
   * cell is blocked, the blocked column is animated and an error code is
   * returned. Error codes are as follows:
   * <ul>
   * <li>-1 the next empty cell contains a blocker
   * <li>-2 the next empty cell contains the wrong letter lock
   * <li>-3 all cells are filled
   * </ul>
   *
   * @param toAppend the letter to check
   * @return the first empty column, or a negative error code
   */
  public int getNextLetterSlot(char toAppend) {
    // Example: letters "CAT" and blanks give col 3. A '#' there shakes and returns -1. A lock 'Q'
    // with 'R' appended returns -2. A space skips the lock check but still stops at a wall, and
    // lowercase substitute bonuses never block.
    int col;
    for (col = 0; col < letter.length; ++col) {
      if (letter[col] == ' ') {
        break;
      }
    }

    if (col >= letter.length) {
      return -3;
    }

    final char b = bonus[col];

    if (b == '#' || b >= 'A' && b <= 'Z' && toAppend != ' ' && toAppend != b) {
      animateBlockedColumn(col);
      return b == '#' ? -1 : -2;
    }

    return col;
  }

  /**
   * Clearing actions and snapping to col + 1, the column's resting x, keeps repeated shakes from
   * drifting. The steps sum to -0.005, so the final moveTo puts the tile back exactly.
   */
  void animateBlockedColumn(int col) {
    cells[col].clearActions();
    final float xStop = col + 1f;
    cells[col].setX(xStop);
    cells[col].addAction(Actions.sequence(
            Actions.moveBy(-0.03f, 0f, 0.025f),
            Actions.moveBy(+0.06f, 0f, 0.05f),
            Actions.moveBy(-0.06f, 0f, 0.05f),
            Actions.moveBy(+0.045f, 0f, 0.05f),
            Actions.moveBy(-0.03f, 0f, 0.05f),
            Actions.moveBy(+0.02f, 0f, 0.05f),
            Actions.moveBy(-0.01f, 0f, 0.05f),
            Actions.moveTo(xStop, 0f, 0.025f)));
  }

  /**
   * Shifts letters left from col, one column at a time, and stops after copying a blank. Example:
   * "CATS" with col 1 becomes "CTS". The last column is simply blanked.
   */
  public void deleteLetterAt(int col) {
    if (col == letter.length - 1) {
      setLetter(col, ' ');
      return;
    }
    for (int i = col; i < letter.length; ++i) {
      char c;
      if (i + 1 < letter.length) {
        c = letter[i + 1];
      } else {
        c = ' ';
      }
      setLetter(i, c);
      if (c == ' ') {
        break;
      }
    }
  }

  /**
   * Lock and substitute codes use one texture for each group. ' ' and '&' share the plain cell,
   * and any other code is logged with its numeric value and drawn with the left-edge texture.
   */
  public static TextureRegion bonusToTexture(Orthografiend game, char bonusCode) {
    TextureKit t = game.textures;
    TextureRegion r;
    if (bonusCode >= 'A' && bonusCode <= 'Z') {
      r = t.boardLockedBonus;
    } else if (bonusCode >= 'a' && bonusCode <= 'z') {
      r = t.boardSubtituteBonus;
    } else {
      switch (bonusCode) {
        case ';': r = t.boardPassBonus; break;
        case '\'': r = t.boardTimeBonusSmall; break;
        case '\"': r = t.boardTimeBonusMedium; break;
        case '~': r = t.boardTimeBonusLarge; break;
        case '5': r = t.board5XBonus; break;
        case '2': r = t.board2XBonus; break;
        case '3': r = t.board3XBonus; break;
        case '@': r = t.boardRobotBonus; break;
        case '=': r = t.boardOreBonus; break;
        case '[': r = t.boardInfLoopBonus; break;
        case '<': r = t.boardMovingWall; break;
        case '{': r = t.boardDictionaryBonus; break;
        case '.': r = t.boardMultiletterBonus; break;
        case '!': r = t.boardTrophyBonus; break;
        case ']': r = t.boardBatteryBonus; break;
        case '_': r = t.boardCellMinlen; break;
        case ' ':
        case '&': r = t.boardCell; break;
        case '^': r = t.boardFiendBonus; break;
        case '+': r = t.boardThiefBonus; break;
        case '0': r = t.boardSpyBonus; break;
        case '*': r = t.boardFreezeBonus; break;
        case '8': r = t.boardSaboteurBonus; break;
        case '%': r = t.boardWordSwapBonus; break;
        case '$': r = t.boardGemBonus; break;
        case '/': r = t.boardDemolitionBonus; break;
        case '-': r = t.boardLeftEdge; break;
        case '#': r = t.boardBlockerBonus; break;
        default:
          r = t.boardLeftEdge;
          Gdx.app.log("bonusToTexture", "bad bonus: " + bonusCode + " (" + (bonusCode+0) + ")");
      }
    }
    return r;
  }

  /**
   * A negative number removes the label. The first number of zero or more builds it right of the
   * row's right edge, bottom-right aligned and ignoring touches; later calls only change its text.
   */
  public void setRowNumber(int num) {
    if (num < 0) {
      if (rowNum != null) {
        removeActor(rowNum);
        rowNum = null;
      }
    } else {
      String text = String.valueOf(num);
      if (rowNum == null) {
        if (rowNumScale < 0f) {
          rowNumScale = game.headFont.computeLogicalSize(12f, 10f);
        }
        rowNum = new Label(text, game.headLabelStyle);
        rowNum.setAlignment(Align.bottomRight);
        rowNum.setFontScale(rowNumScale);
        rowNum.setTouchable(Touchable.disabled);
        rowNum.setSize(0.85f, 0.5f);
        rowNum.setPosition(10.1f, 0.05f);
        rowNum.setColor(rowNumColor);
        addActor(rowNum);
      } else {
        rowNum.setText(text);
      }

    }
  }
  
  /**
   * A multiplier of 0 hides the label. Otherwise (4, 2, 3) gives "×3", a line break, then "4+2",
   * and (5, 0, 1) gives "5".
   */
  public void setScore(int lenScore, int novScore, int multiplier) {
    if (multiplier == 0) {
      if (score != null) {
        score.setVisible(false);
      }
    } else {
      scoreBuilder.delete(0, scoreBuilder.length());
      if (multiplier > 1) {
        scoreBuilder.append('\u00d7').append(multiplier).append('\n');
      }
      scoreBuilder.append(lenScore);
      if (novScore > 0 || multiplier > 1) {
        scoreBuilder.append('+').append(novScore);
      }
      
      String text = scoreBuilder.toString();
      if (score == null) {
        if (scoreScale < 0f) {
          scoreScale = game.headFont.computeLogicalSize(12f, 13f);
        }
        // Created hidden so that the branch below runs its entry animation the first time the
        // score is shown.
        score = new Label(text, game.headLabelStyle);
        score.setFontScale(scoreScale);
        score.setAlignment(Align.center);
        score.setTouchable(Touchable.disabled);
        score.setSize(1f, 1f);
        addActor(score);
        score.setVisible(false);
      } else {
        score.setText(text);
      }
      
      // Example: a preferred width of 0.6 gives x1 = 0.2 - 0.05 = 0.15.
      final float x1 = (1f - score.getPrefWidth()) / 2f - 0.05f;
      if (score.isVisible() == false) {
        score.setVisible(true);
        score.setColor(COLOR_SCORE);
        score.setPosition(-1f, 0f);
        score.addAction(Actions.parallel(Actions.fadeIn(0.1f),
                Actions.moveTo(x1, 0f, 0.5f, Interpolation.elasticOut)));
      } else {
        score.setPosition(x1, 0f);
      }
    }
  }
  
  /**
   * Goes through the multiplier-0 path, which hides the label but keeps it for reuse.
   */
  public void clearScore() {
    setScore(0, 0, 0);
  }
  
  public Actor tutorialGetScoreActor() {
    return score;
  }

  @Override
  public boolean isVisible() {
    // Assumes the row has a parent and a stage. Visible rows count as shown only while the row's y
    // plus its parent's y lies between -1 and the stage height.
    if (super.isVisible()) {
      // rows outside the visible area of the stage are treated as hidden
      float sy = getY() + getParent().getY();
      return sy >= -1f && sy <= getStage().getHeight();
    }
    return false;
  }

  public void setTileTint(int col, int argb) {
    // Opaque white gives a plain tile; any other ARGB value is moved halfway toward white on every
    // channel, so opaque black 0xff000000 gives 0.5, 0.5, 0.5 at alpha 1.
    if (argb == 0xffffffff) {
      cells[col].setColor(1f, 1f, 1f, 1f);
    } else {
      float a = ((0xff000000 & argb) >>> 24) / 255f;
      float r = ((0x00ff0000 & argb) >>> 16) / 255f;
      float g = ((0x0000ff00 & argb) >>> 8) / 255f;
      float b = ((0x000000ff & argb) / 255f);
      a = (1f + a) / 2f;
      r = (1f + r) / 2f;
      g = (1f + g) / 2f;
      b = (1f + b) / 2f;
      cells[col].setColor(r, g, b, a);
    }
  }

  /**
   * A live view over the letter array, not a copy: charAt reads letter[] directly, while length
   * comes from the last update call.
   */
  private class AsCharSeq implements CharSequence {

    private int len;

    /**
     * Checks bounds against the nine-slot array, not against len.
     */
    public CharSequence subSequence(int start, int end) {
      return new String(letter, start, end - start);
    }

    public int length() {
      return len;
    }

    public char charAt(int index) {
      if (index >= len) {
        throw new IndexOutOfBoundsException();
      }
      return letter[index];
    }

    /**
     * The length runs to the last non-blank column, so blanks inside the word count and trailing
     * ones do not. A row of blanks gives 0, but a column never passed to setLetter still holds
     * '\0', which counts as non-blank.
     */
    public void update() {
      int i;
      for (i = letter.length - 1; i >= 0 && letter[i] == ' '; --i) ;
      len = i + 1;
    }

    @Override
    public String toString() {
      return (String) subSequence(0, len);
    }

  }
}
