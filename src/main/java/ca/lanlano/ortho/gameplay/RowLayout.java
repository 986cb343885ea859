package ca.lanlano.ortho.gameplay;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;

import java.util.Arrays;

/**
 * Extra data about a row in a puzzle layout. Specifies a custom puzzle and/or
 * solution, or a custom word to swap in to the bag for this row.
 */
public final class RowLayout implements Cloneable, Json.Serializable {

    /**
     * Shared template for an empty row: columns 0 and 1 hold '_' and the other seven are spaces.
     * It is never handed out directly; callers always get a clone, so changing one row cannot
     * alter the template.
     */
    private static char[] EMPTY_ROW = {'_', '_', ' ', ' ', ' ', ' ', ' ', ' ', ' '};

    /**
     * Specifies a custom puzzle word for this row, or {@code null}. (In JSON,
     * this is a nine character string using <code>&nbsp;</code> to represent
     * empty board positions.)
     */
    public char[] tiles;

    /**
     * Specifies a custom hint for this row, or {@code null}.
     */
    public String hint;

    /**
     * Specifies a custom solution word for this row, or {@code null}.
     */
    public String solution;

    /**
     * Determines how the bag is modified during a puzzle transition.
     */
    public PuzzleTransition swapType;

    /**
     * If {@code swapType} is {@link PuzzleTransition#SPECIFIED_WORD} then this
     * specifies the word that will be put into the bag at the next puzzle
     * transition.
     */
    public String swapWord;

    /**
     * The clone is shallow except for tiles, which gets its own array so the two layouts can edit
     * tiles independently. The string fields need no copy, and swapType is an enum.
     */
    @Override
    public RowLayout clone() {
        try {
            RowLayout clone = (RowLayout) super.clone();
            if (tiles != null) {
                clone.tiles = tiles.clone();
            }
            return clone;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, because this class implements Cloneable.
            throw new AssertionError();
        }
    }

    @Override
    public void write(Json json) {
        // Tiles are left out when null or when they match the empty row, so read() then rebuilds
        // them as the empty row.
        if (tiles != null && !Arrays.equals(EMPTY_ROW, tiles)) {
            json.writeValue("tiles", new String(tiles));
        }
        // Null fields are omitted so that read() can tell an absent value from a present one.
        writeField(json, "hint", hint);
        writeField(json, "solution", solution);
        writeField(json, "swapType", swapType);
        writeField(json, "swapWord", swapWord);
    }

    @Override
    public void read(Json json, JsonValue jsonData) {
        // Tiles always end up as exactly nine characters after reading; a missing string becomes
        // the empty row.
        String vTiles = json.readValue("tiles", String.class, jsonData);
        if (vTiles == null) {
            tiles = EMPTY_ROW.clone();
        } else if (vTiles.length() != 9) {
            // A string of the wrong length is padded with spaces up to nine characters; for
            // example "CAT" becomes "CAT" followed by six spaces. A string longer than nine throws
            // ArrayIndexOutOfBoundsException.
            tiles = new char[9];
            int i;
            for (i = 0; i < vTiles.length(); ++i) {
                tiles[i] = vTiles.charAt(i);
            }
            for (i = vTiles.length(); i < 9; ++i) {
                tiles[i] = ' ';
            }
        } else {
            tiles = vTiles.toCharArray();
        }
        // A field missing from the JSON keeps its current value rather than being reset to null.
        readField(json, "hint", jsonData);
        readField(json, "solution", jsonData);
        readField(json, "swapType", jsonData);
        readField(json, "swapWord", jsonData);
    }

    private void writeField(Json json, String name, Object value) {
        if (value != null) {
            json.writeField(this, name);
        }
    }

    private void readField(Json json, String name, JsonValue jsonData) {
        if (jsonData.has(name)) {
            json.readField(this, name, jsonData);
        }
    }

    /**
     * Returns an array of characters set to spaces in positions 2-8 and
     * underscores in positions 0 and 1.
     *
     * @return an empty puzzle layout
     */
    public static char[] createEmptyRow() {
        return EMPTY_ROW.clone();
    }

    /**
     * Defines the type of transition to make when the next puzzle is created.
     */
    public static enum PuzzleTransition {
        /**
         * Put a new, random word into the bag at the next puzzle transition.
         */
        RANDOM,
        /**
         * Put the previous puzzle's solution into the bag at the next puzzle
         * transition.
         */
        PREVIOUS_SOLUTION,
        /**
         * Put the word specified by field {@link RowLayout#swapWord} into the
         * bag.
         */
        SPECIFIED_WORD
    }
}
