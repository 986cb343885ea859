package ca.lanlano.ortho;

/**
 * Analysis of a word formed in a multigram.
 */
public final class MultimatchInfo {
	/** The word. */
	public String word;
	/** The length score for this word. */
	public int lenScore;
	/** The novelty score for this word. */
	public int novScore;
	
	/**
	 * Fields are public and can be changed after construction.
	 */
	public MultimatchInfo(String word, int lenScore, int novScore) {
		this.word = word;
		this.lenScore = lenScore;
		this.novScore = novScore;
	}
}
