/*
 * Computes the edit distance between the word fixed at construction and each word passed to
 * distance, where insertions, deletions, substitutions and swaps of adjacent letters each cost 1.
 * Every call on an instance shares the same three rows and input buffer, so calls must not
 * overlap.
 */
package ca.lanlano.ortho.gameplay.words;

public final class EditDistanceMeasurer {

  private static final int maxSize = 9;

  public EditDistanceMeasurer(String str2) {
    this.str2 = str2.toCharArray();
    d0 = new int[this.str2.length + 1];
    d1 = new int[this.str2.length + 1];
    d2 = new int[this.str2.length + 1];
    str1 = new char[maxSize + 1];
    str2Len = str2.length();
  }

  public int distance(String str1in) {
    final int min = 0;
    final char[] str1 = this.str1;
    final char[] str2 = this.str2;

    str1Len = str1in.length();
    // The buffer holds maxSize + 1 characters, so getChars throws for inputs longer than ten.
    str1in.getChars(0, str1Len, str1, 0);

    for (int j = 0; j <= str2Len; j++) {
      d1[j] = j;
    }

    for (int i = 1, index1 = min; i <= str1Len; ++i, ++index1) {
      d0[0] = i;

      final char str1_i = str1[index1];

      for (int j = 1, index2 = min; j <= str2Len; ++j, ++index2) {

        final char str2_j = str2[index2];

        final int cost = (str1_i == str2_j) ? 0 : 1;

        // Deletion
        final int del_cost = d1[j] + 1;

        // Insertion
        final int ins_cost = d0[j - 1] + 1;

        // Substitution
        final int sub_cost = d1[j - 1] + cost;

        // find current minimum
        int min_cost = del_cost;
        if (ins_cost < min_cost) {
          min_cost = ins_cost;
        }
        if (sub_cost < min_cost) {
          min_cost = sub_cost;
        }

        // Transposition
        if (i > 1 && j > 1) {

          final char str1_i_1 = str1[index1 - 1];
          final char str2_j_1 = str2[index2 - 1];

          // For AB against BA, at i = j = 2 the swapped pair matches, and d2[0] + 1 gives 1
          // instead of the substitution cost of 2.
          if (str1_i == str2_j_1 && str1_i_1 == str2_j) {
            final int t_cost = d2[j - 2] + 1;
            if (t_cost < min_cost) {
              min_cost = t_cost;
            }
          }
        }

        d0[j] = min_cost;
      }

      // rotate rows: current becomes previous, previous becomes the one before
      final int[] _d = d2;
      // After the last rotation d1 holds the final row, which is why the result is read from d1;
      // with an empty input the loop never runs, and the result is str2Len.
      d2 = d1;
      d1 = d0;
      d0 = _d;
    }

    return d1[str2Len];
  }

  private char[] str2;
  private int[] d0, d1, d2;
  private char[] str1;
  private int str1Len;
  private int str2Len;
}
