/*
 * Fixed score-multiplier sequences, each a character array; getPatternSequence hands callers the
 * constant's own array.
 */
package ca.lanlano.ortho.gameplay.bonus;

public enum MultiplierPattern {
	x2(new char[] {'2'}),
	x3(new char[] {'3'}),
	x2x2(new char[] {'2', '2'}),
	x5(new char[] {'5'}),
	x2x3(new char[] {'2', '3'}),
	x3x2(new char[] {'3', '2'});

	private MultiplierPattern(char[] pat) {
		pattern = pat;
	}
	
	private char[] pattern;
	
	public char[] getPatternSequence() {
		return pattern;
	}
}
