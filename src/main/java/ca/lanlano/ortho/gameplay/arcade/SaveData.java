/*
 * Holds one save record as public fields. A routine XOR-masks the numeric fields, and a check
 * rejects values out of range.
 */
package ca.lanlano.ortho.gameplay.arcade;

import ca.lanlano.ortho.gameplay.Difficulty;
import ca.lanlano.ortho.gameplay.PlayerState;
import ca.lanlano.ortho.gameplay.Variant;

/** A simple structure for storing the data that is saved/loaded.
 * <p>
 * The numeric fields can be XOR-ed with fixed constants to deter casual
 * editing of save data; applying {@link #obfuscate()} twice restores the
 * original values.
 */
public final class SaveData {

    /**
     * The upper bound that validate allows for battery.
     */
    static final float BATTERY_FIXED = 100000;

    public boolean avail0;
    public boolean avail1;
    public int score;
    public Difficulty diff;
    public int gems;
    public Variant variant;
    public int level;
    public int bitmap;
    public int battery;

    private static final int GCONST = 0x7F4C439A;
    private static final int SCONST = 0x6E9D4C9D;
    private static final int LCONST = 0x0E0D4B3F;

    /**
     * score and bitmap share one mask, and gems and battery share another; diff, variant and the
     * two flags are left as they are.
     */
    public void obfuscate() {
        int s = score;
        int g = gems;
        int l = level;
        int b = bitmap;

        s ^= SCONST;
        g ^= GCONST;
        l ^= LCONST;
        b ^= SCONST;

        score = s;
        gems = g;
        level = l;
        bitmap = b;
        battery ^= GCONST;
    }

    /**
     * Throws IllegalStateException for a gem count or score outside 0 to its PlayerState maximum,
     * a negative level, a battery outside 0 to BATTERY_FIXED, or a null diff. A null variant is
     * replaced with STANDARD rather than rejected.
     */
    public void validate() {
        if( gems < 0 || gems > PlayerState.MAX_GEMS ) {
            throw new IllegalStateException( "invalid gem count: " + gems );
        }

        if( level < 0 ) {
            throw new IllegalStateException( "invalid level code: " + level );
        }

        if( score < 0 || score > PlayerState.MAX_SCORE ) {
            throw new IllegalStateException( "invalid score: " + score );
        }

        if( battery < 0 || battery > SaveData.BATTERY_FIXED ) {
            throw new IllegalStateException( "battery level: " + battery );
        }

        if( diff == null ) {
            throw new IllegalStateException( "null diff" );
        }

        if( variant == null ) {
            variant = Variant.STANDARD;
        }
    }
}
