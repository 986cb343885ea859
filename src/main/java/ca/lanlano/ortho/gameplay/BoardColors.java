package ca.lanlano.ortho.gameplay;

/**
 * The palette of tile tints used by Word of the Day mosaics. A tint is given
 * as an index from 0 to 255 (two hex digits).
 * <p>
 * The code leaves the palette open; this is the plain 8-bit colour palette
 * with 3 bits of red, 3 of green and 2 of blue ({@code RRRGGGBB}). Index 0 is
 * black and index 255 is opaque white, which means "untinted", so digits that
 * are not hex (decoded as F) leave a tile untinted.
 */
public final class BoardColors {

	private BoardColors() {
	}

	/**
	 * Returns the colour of a palette entry.
	 *
	 * @param index the palette index, 0 to 255
	 * @return the colour as an opaque 0xAARRGGBB value
	 */
	public static int getARGB(int index) {
		// Each field is multiplied before dividing, scaling its maximum to 255. For example, index
		// 0x49 gives r = 2*255/7 = 72, g = 72 and b = 1*255/3 = 85.
		int r = ((index >> 5) & 7) * 255 / 7;
		int g = ((index >> 2) & 7) * 255 / 7;
		int b = (index & 3) * 255 / 3;
		// Full alpha is ORed in, so every palette entry is opaque.
		return 0xff000000 | (r << 16) | (g << 8) | b;
	}
}
