package ca.lanlano.ortho;

import ca.lanlano.gdx.Preferences;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.Json;

import java.io.UnsupportedEncodingException;

/**
 * The game state information which is saved. The critical part of this data
 * is stored in preferences on the device. This class is used to tell if a
 * saved copy is newer or different than the one on the device.
 */
public class SavedProgressFile {
    /**
     * Tag used when logging blob decoding failures.
     */
    private static final String TAG = "SaveFile";

    public int mpWins;
    public int mptWins;
    public int mptDraws;
    public int mptLosses;
    public int tutLev;
    public boolean hard;
    public boolean ch1;
    public boolean ch2;
    public boolean ch3;
    public boolean fed;
    public int cacheIndex;
    public long cacheBits;
    public int patch;

    /**
     * Starts the cache fields at the same defaults fromPrefs uses for missing keys, so a fresh
     * object and one read from empty preferences compare equal in isSaveOutOfDate.
     */
    public SavedProgressFile() {
        cacheIndex = 0xdeadbeef;
        cacheBits = -369617605610259778L;
    }

    /**
     * Copies the current local game state from the specified preferences into
     * this save object.
     *
     * @param prefs the local preferences
     */
    public void fromPrefs(Preferences prefs) {
        // Each key read here must match the key written for the same field in mergeInto; a
        // mismatch would read one setting and write another.
        mpWins = prefs.getInteger("mp-win-streak");
        mptWins = prefs.getInteger("mp-total-wins");
        mptDraws = prefs.getInteger("mp-total-draws");
        mptLosses = prefs.getInteger("mp-total-losses");
        tutLev = prefs.getInteger("tutorial-level");
        hard = prefs.getBoolean("hard-unlocked");
        ch1 = prefs.getBoolean("ch1-unlocked");
        ch2 = prefs.getBoolean("ch2-unlocked");
        ch3 = prefs.getBoolean("ch3-unlocked");
        fed = prefs.getBoolean("fed");
        // The fallbacks must stay identical to the constructor's values, or a device with no
        // stored cache would look different from a blank save.
        cacheIndex = prefs.getInteger("cindex", 0xdeadbeef);
        cacheBits = prefs.getLong("gpu-flags", -369617605610259778L);
        patch = prefs.getInteger("patch");
    }

    /**
     * Serializes every public field to JSON and encodes it as UTF-8; fromBlob reverses this.
     */
    public byte[] toBlob() {
        Json json = new Json();
        String jData = json.toJson(this);
        try {
            // UTF-8 is always supported by the Java platform, so the catch below is not expected
            // to run.
            return jData.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new GdxRuntimeException(ex);
        }
    }

    /**
     * Replaces this object's fields with those decoded from a blob made by toBlob. On any failure
     * (bad UTF-8, bad JSON, null blob) it logs, returns false and leaves every field unchanged,
     * because fields are copied only after decoding succeeds.
     */
    public boolean fromBlob(byte[] blob) {
        boolean ok = true;
        try {
            String jData = new String(blob, "UTF-8");
            Json json = new Json();
            SavedProgressFile blobSave = json.fromJson(SavedProgressFile.class, jData);

            // Fields absent from the JSON keep the defaults set by the constructor of the decoded
            // object.
            mpWins = blobSave.mpWins;
            mptWins = blobSave.mptWins;
            mptDraws = blobSave.mptDraws;
            mptLosses = blobSave.mptLosses;
            tutLev = blobSave.tutLev;
            hard = blobSave.hard;
            ch1 = blobSave.ch1;
            ch2 = blobSave.ch2;
            ch3 = blobSave.ch3;
            fed = blobSave.fed;
            cacheIndex = blobSave.cacheIndex;
            cacheBits = blobSave.cacheBits;
            patch = blobSave.patch;
        } catch (Exception e) {
            Gdx.app.log(TAG, "blob decoding failed", e);
            ok = false;
        }
        return ok;
    }

    /**
     * Merges this save file into the local game state saved in the specified
     * preferences. Numeric values, such as total wins and progress through
     * levels, usually favour the higher value; the win streak is kept from the
     * local state. The cache values are taken from whichever side shows more
     * purchases, or, when the purchase counts are equal, more diamonds.
     *
     * @param prefs the local preferences; this will be modified to reflect the
     * new merged state
     */
    public void mergeInto(Preferences prefs) {
        // Reads the current local state first, because the prefs are overwritten below and the
        // comparisons need the values from before the merge.
        SavedProgressFile localSave = new SavedProgressFile();
        localSave.fromPrefs(prefs);

        // The streak is not merged; the local value is always kept.
        prefs.putInteger("mp-win-streak", localSave.mpWins);
        prefs.putInteger("mp-total-wins", Math.max(this.mptWins, localSave.mptWins));
        prefs.putInteger("mp-total-draws", Math.max(this.mptDraws, localSave.mptDraws));
        prefs.putInteger("mp-total-losses", Math.max(this.mptLosses, localSave.mptLosses));
        prefs.putInteger("tutorial-level", Math.max(this.tutLev, localSave.tutLev));
        prefs.putBoolean("hard-unlocked", this.hard || localSave.hard);
        prefs.putBoolean("ch1-unlocked", this.ch1 || localSave.ch1);
        prefs.putBoolean("ch2-unlocked", this.ch2 || localSave.ch2);
        prefs.putBoolean("ch3-unlocked", this.ch3 || localSave.ch3);
        prefs.putBoolean("fed", this.fed || localSave.fed);
        
        // The two cache fields are taken together from one side, never mixed, so each index stays
        // paired with its own bits. The incoming save wins ties on both counts.
        boolean useLHS = true;
        int fcLHS = Diamonds.saveHelperPurchaseCount(cacheBits);
        int fcRHS = Diamonds.saveHelperPurchaseCount(localSave.cacheBits);
        if (fcRHS > fcLHS) {
            useLHS = false;
        } else if(fcRHS == fcLHS && Diamonds.saveHelperDiamondCount(localSave.cacheIndex) > Diamonds.saveHelperDiamondCount(cacheIndex)) {
            useLHS = false;
        }
        if(useLHS) {
            prefs.putInteger("cindex", this.cacheIndex);
            prefs.putLong("gpu-flags", this.cacheBits);
        } else {
            prefs.putInteger("cindex", localSave.cacheIndex);
            prefs.putLong("gpu-flags", localSave.cacheBits);
        }
        
        // This field takes the lower of the two values, unlike the counters above.
        prefs.putInteger("patch", Math.min(this.patch, localSave.patch));
    }

    /**
     * Returns true if any saved field differs from the given save. This is equality only, not a
     * test of which one is newer.
     */
    public boolean isSaveOutOfDate(SavedProgressFile newSave) {
        return this.mpWins != newSave.mpWins
                || this.mptWins != newSave.mptWins
                || this.mptDraws != newSave.mptDraws
                || this.mptLosses != newSave.mptLosses
                || this.tutLev != newSave.tutLev
                || this.hard != newSave.hard
                || this.ch1 != newSave.ch1
                || this.ch2 != newSave.ch2
                || this.ch3 != newSave.ch3
                || this.fed != newSave.fed
                || this.cacheIndex != newSave.cacheIndex
                || this.cacheBits != newSave.cacheBits
                || this.patch != newSave.patch;
    }
}
