package ca.lanlano.ortho.gameplay;

/**
 * Plain data for one level. clone() copies the rows array and each row, but other arrays and
 * objects, such as mosaicTints and storePrices, are shared with the original.
 */
public final class LevelProperties implements Cloneable {

    public String name;
    public String title;
    public String author;

    public String preContent, passContent, failContent;

    public String welcomeMessage;

    public int bonusFlags;

    public int backgroundArt;
    public int musicTrack;
    public RowLayout[] rows;
    public int v;

    /**
     * Sliding adjustment for a dictionary/puzzle factory.
     */
    public int slidingAdjustment;

    public String availableTreasures;

    public StorePrices storePrices;

    public float timeOnClock;

    public TimerMode timerMode;

    /**
     * A list of names of tiles that can be tinted.
     */
    public String[] mosaicTints;

    public int startingGems;

    public float batStart = 0.8f;
    public float batCharge = 0.15f;
    public float batCost = 0.05f;

    public int trophyGoal;

    @Override
    public LevelProperties clone() {
        try {
            // The shallow copy would share the rows array with the original, so the clone gets its
            // own array and the loop below replaces its entries with clones. A null rows array or
            // null row throws NullPointerException.
            LevelProperties a = (LevelProperties) super.clone();
            a.rows = a.rows.clone();
            for (int i = 0, rc = a.rows.length; i < rc; ++i) {
                a.rows[i] = a.rows[i].clone();
            }
            return a;
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so this branch is not reached in practice.
            return null;
        }
    }

    /**
     * Word bonus flags for bonusFlags. Each is a distinct single bit, so they can be combined with
     * bitwise OR; the declaration order does not follow bit order.
     */
    public static final int WB_ANAGRAM = 0x1;
    public static final int WB_PALINDROME = 0x2;
    public static final int WB_PERFECT_FIT = 0x8;
    public static final int WB_Q_AND_DISEMVOWEL = 0x80;
    public static final int WB_RARE_LETTER = 0x10;
    public static final int WB_RARE_WORD = 0x20;
    public static final int WB_SCRAMBLE = 0x4;
    public static final int WB_ZIGGURAT = 0x40;

}
