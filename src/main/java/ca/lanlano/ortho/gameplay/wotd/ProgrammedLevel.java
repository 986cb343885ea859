/*
 * Turns Word of the Day level properties into a playable level. The constructor repairs and
 * normalizes the properties in place, and the getters then read straight from them. Rows, trophy
 * goal, timer mode, music track and background art are filled in or clamped there, and the minimum
 * word length is derived from the row tiles. startNewRound builds the round's puzzle from row 0,
 * and applyTileMosaic tints tiles from hex strings.
 */
package ca.lanlano.ortho.gameplay.wotd;

import ca.lanlano.ortho.BackgroundArt;
import ca.lanlano.ortho.BoardRow;
import ca.lanlano.ortho.GameBoard;
import ca.lanlano.ortho.Music;
import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.gameplay.BoardColors;
import ca.lanlano.ortho.gameplay.Level;
import ca.lanlano.ortho.gameplay.LevelProperties;
import ca.lanlano.ortho.gameplay.RowLayout;
import ca.lanlano.ortho.gameplay.StorePrices;
import ca.lanlano.ortho.gameplay.TimerMode;
import ca.lanlano.ortho.gameplay.words.Puzzle;

import com.badlogic.gdx.Gdx;

import java.util.Collections;
import java.util.Set;

/**
 * A level retrieved from the Word of the Day service.
 */
public class ProgrammedLevel extends Level {
    /**
     * Shared with the caller and changed in place by the constructor, so the caller sees the
     * repaired values.
     */
    private LevelProperties p;
    private int minWordLength;

    /**
     * Creates a level with the specified properties. This assumes that the
     * properties were recently loaded from the server and not yet used. Do not
     * reuse the properties object.
     */
    public ProgrammedLevel(Orthografiend game, LevelProperties level) {
        super(game);
        if (level == null) throw new NullPointerException();
        p = level;

        // With no rows at all, ten empty rows are made and tile 2 of the last one is set to '!'.
        // Otherwise null rows are replaced and short rows are padded.
        if (level.rows == null || level.rows.length == 0) {
            log("missing row data");
            level.rows = new RowLayout[10];
            for (int i = 0; i < level.rows.length; ++i) {
                level.rows[i] = new RowLayout();
                level.rows[i].tiles = RowLayout.createEmptyRow();
            }
            level.rows[ level.rows.length-1].tiles[2] = '!';
        } else {
            for (int i = 0; i < level.rows.length; ++i) {
                if (level.rows[i] == null) {
                    log("missing row " + i);
                    level.rows[i] = new RowLayout();
                }
                level.rows[i].tiles = completeRow(level.rows[i].tiles);
            }
        }

        // Any goal of zero or less becomes -1.
        if (level.trophyGoal < 1) {
            level.trophyGoal = -1;
        }
        if (level.timerMode == null) {
            level.timerMode = TimerMode.STOPPED;
        }
        // The track number from the data is shifted by 4 before clamping.
        level.musicTrack = Music.clampTrack(level.musicTrack + 4);
        level.backgroundArt = BackgroundArt.clampArt(level.backgroundArt);

        minWordLength = 3;
        // Keeps the smallest per-row value, starting at 3 and stopping once it reaches 1. A row's
        // value is the index of its last '_' in the first nine tiles plus 2, or 1 if there is
        // none. For example, '_' at indices 0 and 4 gives 6, so 3 stays; a lone '_' at index 0
        // gives 2.
        for(int r=0;r<p.rows.length && minWordLength>1;++r) {
            char[] tiles = p.rows[r].tiles;
            int minLength = 1;
            int i=0;
            // (count gaps to determine minimum word length)
            for(;i<9;++i) {
                if (tiles[i] == '_') {
                    minLength = i+2;
                }
            }
            minWordLength = Math.min(minWordLength, minLength);
        }
    }

    @Override
    public String getTag() {
        return "wd";
    }
    
    @Override
    public int getMinimumWordLength() {
        return minWordLength;
    }

    @Override
    public void resetMultiplayerSeed() {
        // Uses the puzzle set by startNewRound together with this level's sliding adjustment.
        game.mpRandom.setSeed(getPuzzle().getSeedValue(getSlidingAdjustment()));
    }

    public @Override void startNewRound() {
        super.startNewRound();
        // Only row 0 matters here. A specified swap word gives a puzzle with that word and at most
        // one accepted solution; any other swap type leaves no puzzle.
        RowLayout row = p.rows[0];
        Puzzle puzz;
        if (row.swapType == RowLayout.PuzzleTransition.SPECIFIED_WORD) {
            Set<String> solutions = null;
            if (row.solution != null) {
                solutions = Collections.singleton(row.solution);
            }
            puzz = new Puzzle(row.swapWord, solutions, getMinimumWordLength());
        } else {
            puzz = null;
        }
        setPuzzle(puzz);
    }

    @Override
    public String getName() {
        return p.name;
    }

    @Override
    public String getTitle() {
        return p.title;
    }

    @Override
    public String getWelcomeMessage() {
        return p.welcomeMessage;
    }

    @Override
    public int getTrophyPointGoal() {
        return p.trophyGoal;
    }

    @Override
    public TimerMode getTimerMode() {
        return p.timerMode;
    }

    @Override
    public float getTimerStartTime() {
        return p.timeOnClock;
    }

    @Override
    public StorePrices getStorePrices() {
        return p.storePrices;
    }

    @Override
    public boolean isTreasureAvailable(char bonus) {
        // Without a list, only ' ' is available. With a list, only the listed characters are, so
        // with "ab" 'a' is available and ' ' is not.
        boolean available = true;
        if (p.availableTreasures == null || p.availableTreasures.isEmpty()) {
            if (bonus != ' ') {
                available = false;
            }
        } else {
            if (p.availableTreasures.indexOf(bonus) < 0) {
                available = false;
            }
        }
        return available;
    }

    @Override
    public int getSlidingAdjustment() {
        return p.slidingAdjustment;
    }

    @Override
    public RowLayout getRow(int row) {
        return p.rows[row];
    }

    @Override
    public int getRowCount() {
        return p.rows.length;
    }

    @Override
    public int getBackgroundArt() {
        return p.backgroundArt;
    }

    @Override
    public int getMusicTrack() {
        return p.musicTrack;
    }

    private static void log(String message) {
        Gdx.app.log("ProgrammedLevel", message);
    }

    /**
     * An array of at least full length is returned as is. A shorter one is copied to the start of
     * a fresh empty row, and null becomes an empty row.
     */
    private static char[] completeRow(char[] tiles) {
        char[] full = RowLayout.createEmptyRow();
        if (tiles != null && tiles.length >= full.length) {
            return tiles;
        }
        log("incomplete row data");
        if (tiles != null) {
            System.arraycopy(tiles, 0, full, 0, tiles.length);
        }
        return full;
    }

    @Override
    public void applyTileMosaic(GameBoard board) {
        int rows = getRowCount();
        String[] tints = p.mosaicTints;
        if (tints == null) {
            return;
        }
        // Rows beyond the tint array, or with a null string, keep their tint. Each pair of hex
        // digits gives one of up to nine tiles a BoardColors index. For example, "0A1f" gives tile
        // 0 index 10 and tile 1 index 31, while "0A1" tints only tile 0.
        for(int r=0;r<rows && r< tints.length;++r) {
            String tint = tints[r];
            if (tint == null) {
                continue;
            }
            BoardRow row = board.getRow(r);
            // One less than the length, so that pos+1 stays in range when the string has an odd
            // length.
            int tintLen = tint.length() - 1;
            for(int c=0, pos=0;c<9 && pos<tintLen;++c, pos+=2) {
                int d1 = decode(tint.charAt(pos));
                int d2 = decode(tint.charAt(pos+1));
                row.setTileTint(c, BoardColors.getARGB((d1<<4)+d2));
            }
        }
    }

    /**
     * Reads hex digits in either case; any other character counts as 15, so "zz" gives 255.
     */
    private static int decode(char digit) {
        return
                (digit >= '0' && digit <= '9')? (digit-'0'):
                (digit >='A'&&digit<='F')? (10+digit-'A'):
                (digit >='a'&&digit<='f')? (10+digit-'a'):
                0xf;
    }
}
