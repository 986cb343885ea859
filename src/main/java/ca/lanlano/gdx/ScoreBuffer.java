package ca.lanlano.gdx;

/**
 * The decimal text of a score, reused for each new score so that showing a
 * score does not make a new string. The text starts empty.
 */
public class ScoreBuffer implements CharSequence {

	/** Room for the sign and the ten digits of any int. */
	private final char[] chars = new char[11];
	private int length;
	private int score;

	/**
	 * Sets the score the text shows.
	 *
	 * @param score the new score
	 * @return true if the text changed
	 */
	public boolean setScore(int score) {
		// length is 0 only before the first score, so the first call always writes, even for 0,
		// which equals the field's default.
		if (length > 0 && score == this.score) {
			return false;
		}
		this.score = score;
		// Digits are written from the end of the array, then moved to the front.
		long v = Math.abs((long) score);
		int pos = chars.length;
		// The do-while writes at least one digit, so 0 gives "0".
		do {
			chars[--pos] = (char) ('0' + v % 10);
			v /= 10;
		} while (v > 0);
		if (score < 0) {
			chars[--pos] = '-';
		}
		length = chars.length - pos;
		// arraycopy copies correctly when the source and target ranges overlap in the same array.
		System.arraycopy(chars, pos, chars, 0, length);
		return true;
	}

	@Override
	public int length() {
		return length;
	}

	@Override
	public char charAt(int index) {
		if (index < 0 || index >= length) throw new IndexOutOfBoundsException("index: " + index);
		return chars[index];
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		return toString().substring(start, end);
	}

	@Override
	public String toString() {
		return new String(chars, 0, length);
	}
}
