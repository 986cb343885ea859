/*
 * Holds a dictionary as a ternary search tree packed into an int array, two ints per node, and
 * answers membership, enumeration, anagram-style and wildcard queries by recursive walks from
 * offset 0. The array is either passed in or read by loadTreeData, and every walk decodes nodes
 * through LT, EQ, GT, nodeChar and isWordEnd. A word end's two top bits also carry its rarity,
 * which setWordRarity rewrites in place. The shared buffers hold MAX_LEN, nine, letters.
 */
package ca.lanlano.ortho.gameplay.words;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

public class PackedTernaryTree {

  protected static final int ROOT = 0;
  /**
   * NULL is 2 × 524287, the all-ones 19-bit child index doubled, so a child field with every bit
   * set decodes to NULL.
   */
  protected static final int NULL = 1048574;

  public PackedTernaryTree() {
  }

  public PackedTernaryTree(int[] data) {
    this.data = data;
  }

  public final void setTreeData(int[] treeData) {
    this.data = treeData;
  }

  public final int[] getTreeData() {
    return data;
  }

  public Set<String> getWords() {
    Set<String> words = new HashSet<>(120000);
    char[] buff = new char[MAX_LEN];
    // Siblings are walked before the node's letter is appended, so buff holds only the path
    // through EQ links; the words come out in no fixed order, which the set absorbs.
    getWordsImpl(ROOT, words, buff, 0);
    return words;
  }

  private void getWordsImpl(int node, Set<String> list, char[] buff, int blen) {
    if (node == NULL) {
      return;
    }
    getWordsImpl(LT(node), list, buff, blen);
    getWordsImpl(GT(node), list, buff, blen);
    char chNode = nodeChar(node);
    buff[blen++] = chNode;
    if (isWordEnd(node)) {
      list.add(new String(buff, 0, blen));
    }
    getWordsImpl(EQ(node), list, buff, blen);
    --blen;
  }

  public void loadTreeData(InputStream in) throws IOException {
    DataInputStream din = new DataInputStream(in);
    int len = din.readInt();
    // The stream holds a big-endian int count followed by that many ints; counts at or above NULL
    // are refused, so no real offset can equal the sentinel.
    if (len < 0 || len >= NULL) {
      throw new IOException("Bad format: data size out of range: " + len);
    }
    data = new int[len];
    for (int i = 0; i < len; ++i) {
      data[i] = din.readInt();
    }
  }

  /**
   * Returns the Nth word, counting from 0, among words of exactly length letters in alphabetical
   * order, or null if there are fewer. findImpl counts down from Nth + 1, prunes paths longer than
   * length, and returns 0 when it reaches the target, leaving that word in buff; for find(0, 3),
   * the first three-letter word end drops the counter from 1 to 0.
   */
  String find(int Nth, int length) {
    char[] buff = new char[MAX_LEN];
    return findImpl(ROOT, Nth + 1, length, buff, 0) > 0 ? null : new String(buff, 0, length);
  }

  private int findImpl(int node, int Nth, int length, char[] buff, int blen) {
    final int NO_WORD = 0;

    if (node == NULL || blen > length) {
      return Nth;
    }

    if ((Nth = findImpl(LT(node), Nth, length, buff, blen)) <= NO_WORD) {
      return NO_WORD;
    }

    buff[blen++] = nodeChar(node);
    if (isWordEnd(node)) {
      if (blen == length && --Nth == NO_WORD) {
        return NO_WORD;
      }
    }

    if ((Nth = findImpl(EQ(node), Nth, length, buff, blen)) <= NO_WORD) {
      return NO_WORD;
    }
    --blen;

    if ((Nth = findImpl(GT(node), Nth, length, buff, blen)) <= NO_WORD) {
      return NO_WORD;
    }
    return Nth;
  }

  public boolean contains(CharSequence word) {
    if (word == null || word.length() == 0) {
      return false;
    }
    // containsImpl returns the offset of the node holding the word's last letter, and the rarity
    // methods use that offset to reach the flag bits.
    return containsImpl(word, ROOT, 0) != NULL;
  }

  private int containsImpl(CharSequence word, int node, int index) {
    if (node == NULL) {
      return NULL;
    }

    char chWord = word.charAt(index);
    char chNode = nodeChar(node);

    if (chWord < chNode) {
      return containsImpl(word, LT(node), index);
    } else if (chWord > chNode) {
      return containsImpl(word, GT(node), index);
    } else {
      // A word counts as present only if its last letter lands on a word-end node; being a prefix
      // of a longer word is not enough.
      if (++index == word.length()) {
        return isWordEnd(node) ? node : NULL;
      } else {
        return containsImpl(word, EQ(node), index);
      }
    }
  }

  /**
   * Finds every word of at least minimumLength letters that can be spelled from word's letters,
   * each used no more often than it occurs; letters must lie between 'A' and '_' so that ch - 'A'
   * fits the 32 counters. From TEA, ATE qualifies but TEE does not, because the single E is
   * already used.
   */
  public Set<String> findEmbeddedWords(CharSequence word, int minimumLength) {
    HashSet<String> matches = new HashSet<>(250);

    final int len = word.length();
    final int[] counts = new int[32];
    for (int i = 0; i < len; ++i) {
      char ch = word.charAt(i);
      ++counts[ch - 'A'];
    }
    char[] buff = new char[MAX_LEN];
    findEmbeddedImpl(ROOT, matches, counts, len, buff, 0, minimumLength);
    return matches;
  }

  private void findEmbeddedImpl(int node, HashSet<String> matches, int[] counts, int numUnusedLetters, char[] buff, int blen, int minimumLength) {
    if (node == NULL) {
      return;
    }

    char nodeCh = nodeChar(node);
    final int offsCh = nodeCh - 'A';

    if (counts[offsCh] > 0) {
      --counts[offsCh];
      --numUnusedLetters;
      buff[blen++] = nodeCh;

      if (isWordEnd(node) && blen >= minimumLength) {
        matches.add(new String(buff, 0, blen));
      }

      // The search descends only while letters remain, and restores the counts afterward so that
      // the LT and GT siblings, which are other choices for the same position, see the original
      // letters.
      if (numUnusedLetters > 0) {
        findEmbeddedImpl(EQ(node), matches, counts, numUnusedLetters, buff, blen, minimumLength);
      }
      --blen;
      ++counts[offsCh];
      ++numUnusedLetters;
    }

    findEmbeddedImpl(LT(node), matches, counts, numUnusedLetters, buff, blen, minimumLength);
    findEmbeddedImpl(GT(node), matches, counts, numUnusedLetters, buff, blen, minimumLength);
  }

  /**
   * Matches only words of exactly the pattern's length; metachar matches any letter by following
   * all three branches, and other characters must match exactly.
   */
  public synchronized Set<String> findPartialMatches(String pattern, char metachar) {
    if (pattern == null) {
      throw new NullPointerException("pattern");
    }
    Set<String> list = new HashSet<>();
    char[] buff = new char[MAX_LEN];
    findPartialImpl(ROOT, pattern, 0, list, metachar, buff, 0);
    return list;
  }

  private void findPartialImpl(int node, String pattern, int index, Set<String> list, char META, char[] buff, int blen) {
    if (node == NULL) {
      return;
    }
    char chWord = pattern.charAt(index);
    char chNode = nodeChar(node);

    if (chWord == META || chWord < chNode) {
      findPartialImpl(LT(node), pattern, index, list, META, buff, blen);
    }
    if (chWord == META || chWord > chNode) {
      findPartialImpl(GT(node), pattern, index, list, META, buff, blen);
    }
    if (chWord == META || chWord == chNode) {
      buff[blen++] = chNode;
      if (++index == pattern.length()) {
        if (isWordEnd(node)) {
          list.add(new String(buff, 0, blen));
        }
      } else {
        findPartialImpl(EQ(node), pattern, index, list, META, buff, blen);
      }
      --blen;
    }
  }

  /**
   * The first int of a node holds the LT index in bits 0-18, the high six bits of EQ in 19-24, the
   * letter minus 'A' in 25-29, and the word-end and rarity bits in 30-31. The second int holds the
   * GT index in bits 0-18 and the low thirteen bits of EQ in 19-31. Indices are doubled into
   * offsets because each node spans two ints.
   */
  private static final int MASK_0_18 = 524287, MASK_19_24 = 33030144, MASK_25_29 = 1040187392, MASK_30_31 = -1073741824,
          MASK_19_31 = -524288;

  protected final int LT(int offset) {
    return 2 * (data[offset] & MASK_0_18);
  }

  protected final int EQ(int offset) {
    return 2 * (((data[offset] & MASK_19_24) >>> 6) | ((data[offset + 1] & MASK_19_31) >>> 19));
  }

  protected final int GT(int offset) {
    return 2 * (data[offset + 1] & MASK_0_18);
  }

  protected final char nodeChar(int offset) {
    final int w0 = (data[offset] & MASK_25_29) >>> 25;
    return (char) (w0 + 'A');
  }

  protected final boolean isWordEnd(int offset) {
    return (data[offset] & MASK_30_31) != 0;
  }
  
  private static int MAX_LEN = 9;
  /** Rarity value of a common word. */
  public static final int RARITY_COMMON = 0;
  /** Rarity value of an uncommon word. */
  public static final int RARITY_UNCOMMON = 1;
  /** Rarity value of a rare word. */
  public static final int RARITY_RARE = 2;
  
  
  /** 
   * Sets the rarity of a word in the dictionary. Presumptively, the lowest rarity
   * value is the most common. Actual values mean nothing to the dictionary format.
   * This is a convenience method for setting the top two bits of the word.
   * @param word the word whose value is to be manipulated
   * @param rarity the value to assign to the word
   * @throws IllegalArgumentException if the rarity is out of the range 0-2
   */
  public final void setWordRarity( CharSequence word, int rarity ) {
    if( rarity < 0 || rarity > 2 ) throw new IllegalArgumentException( "rarity: " + rarity );
    int offset = containsImpl(word, ROOT, 0);
    if( offset != NULL ) {
      // Rarity is stored plus one, so the top bits never become 0, which would clear the word end;
      // rare (2) is stored as 3. Words that aren't found are left unchanged.
      data[offset] = (data[offset] & 0x3FFFFFFF) | ((rarity+1) << 30);
    }
  }

  /**
   * Fetches the rarity of a given word, if present in the dictionary.
   * 
   * @param word the word whose rarity is desired
   * @return -1 if the word is not present, otherwise the word's rarity (0 or greater)
   */
  public final int getWordRarity( CharSequence word ) {
    if( word == null || word.length() == 0 ) return -1;
    int offset = containsImpl(word, ROOT, 0);
    if( offset != NULL ) {
      int v = data[offset];
      // The unsigned shift brings the top two bits down to a value from 1 to 3, and subtracting 1
      // undoes the offset added by setWordRarity.
      return ((v & 0xC0000000) >>> 30) - 1;
    } else {
      return -1;
    }
  }
  
  
  private int[] data;
}
