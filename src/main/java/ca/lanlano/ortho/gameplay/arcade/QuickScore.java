package ca.lanlano.ortho.gameplay.arcade;

import ca.lanlano.ortho.gameplay.words.Puzzle;
import ca.lanlano.ortho.gameplay.words.Words;

public final class QuickScore {

    // base score for each word, indexed by word length; scores holds
    // one running total per rarity level (0=common, 1=uncommon, 2=rare)
    public QuickScore() {
        // Indexed by word length, so words must have 3 to 9 letters. A longer word would throw,
        // and shorter words score 0.
        baseScore = new int[10];
        baseScore[3] = 9;
        baseScore[4] = 7;
        baseScore[5] = 5;
        baseScore[6] = 2;
        baseScore[7] = 2;
        baseScore[8] = 1;
        baseScore[9] = 1;

        scores = new int[3];
    }

    /**
     * Resets the running totals on every call, so one instance can score many puzzles, but not
     * from more than one thread at once.
     */
    public int score( Puzzle p ) {
        scores[0] = 0;
        scores[1] = 0;
        scores[2] = 0;

        for( String word : p.getSolutions() ) {
            // Words in noRobots are skipped entirely.
            if( !Words.noRobots.contains( word ) ) {
                int score = baseScore[word.length()];
                scores[Words.dict.getWordRarity( word )] += score;
            }
        }

        // compute combo scores
        String pword = p.getWord();
        // Combo bonus for a 9-letter puzzle word whose 8, 7 or 6 letter prefixes are also
        // solutions. These points go to the common total, so they count triple.
        if( pword.length() == 9 ) {
            if( p.isInSolutionSet( pword.substring( 0, pword.length() - 1 ) ) )
                scores[0] += 100;
            if( p.isInSolutionSet( pword.substring( 0, pword.length() - 2 ) ) )
                scores[0] += 50;
            if( p.isInSolutionSet( pword.substring( 0, pword.length() - 3 ) ) )
                scores[0] += 30;
        }

        // common counted three times
        // uncommon counted full value
        // rare counted at 70%
        return (scores[0] * 3) + (scores[1]) + (scores[2] * 7/10);
    }

    private final int[] baseScore;
    private final int[] scores;
}
