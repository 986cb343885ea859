package ca.lanlano.ortho.gameplay.multiplayer;

import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.gameplay.Difficulty;
import ca.lanlano.ortho.gameplay.words.Puzzle;
import ca.lanlano.ortho.gameplay.words.Words;

import com.badlogic.gdx.math.MathUtils;

import java.util.Iterator;
import java.util.Set;

/**
 * Contains the random data used to set the course of the game. The
 * {@linkplain #getHandshake() handshake value} must be confirmed between both
 * players or else the startup sequence is aborted.
 * 
 */
public final class CoinTossMessage extends AbstractMessage {
  /**
   * <table>
   * <tr><th>Size</th><th>Offset</th><th>Description</th></tr>
   * <tr><td>int</td><td>2</td><td>Unique handshake value</td></tr>
   * <tr><td>long</td><td>6</td><td>Game seed</td></tr>
   * <tr><td align=center>{@code word[N][2]}</td><td align=center>14</td><td>puzzle and referee words</td></tr>
   * </table>
   */
  private static final int O_SHAKE = 2;
  private static final int O_SEED = 6;
  private static final int O_WORD0 = 14;
  
  /**
   * Body: 1 version byte + 4 handshake + 8 seed, then 2 packed words of 6 bytes per round.
   */
  public CoinTossMessage() {
    super(6*2*MultiplayerSession.NUM_ROUNDS+13);
  }

  /**
   * Returns the protocol version sent by the client or -1 if
   * the packet does not appear to be a coin toss message.
   */
  public static int getVersionFromPacket(byte[] data) {
    // The version is checked before the full parse, so a peer using a different layout can be
    // detected.
    if (data != null && data.length>=3 && data[TYPE_ID_OFFSET]==MessageFactory.MSG_COIN_TOSS) {
      // needed: data[0] (packet ID), data[1] (VERSION)
      return data[1];
    } else {
      return -1;
    }
  }
  
  @Override
  public boolean isValid() {
    if (!super.isValid()) return false;
    
    // validate handshake
    int shake = getHandshake();
    // Same range as set() draws from, so a handshake outside it marks a malformed packet.
    if (shake < 1024 || shake > 1048576) { 
      return false;
    }

    // validate words
    for(int i=0,offset=O_WORD0,ie=2*MultiplayerSession.NUM_ROUNDS;i<ie;++i,offset += 6) {
      if (!validate9String(offset)) return false;
    }
    
    return true;
  }
  
  void set(Orthografiend game) {
    byte[] data = getPacketData();
    writeHeader(MessageFactory.MSG_COIN_TOSS);
    data[1] = (byte)VERSION;
    writeInt(O_SHAKE, MathUtils.random(1024, 1048576));
    writeLong(O_SEED, MathUtils.random.nextLong());
    
    int offset = O_WORD0;
    for(int i=0;i<MultiplayerSession.NUM_ROUNDS;++i) {
      final Difficulty difficulty = Difficulty.NORMAL;
      // Difficulty is the same for every round; the last argument grows by 4 for each pair of
      // rounds.
      Puzzle puzz = game.puzzles.getPuzzle(difficulty, 3, (i/2)*4);
      write9String(offset, puzz.getWord());
      offset += 6;
      
      String r = pickRefereeWord(puzz);
      write9String(offset, r);
      offset += 6;
    }
    
  }
  
  /**
   * A solution is taken with a length-based chance; otherwise the first in the set, skipping a
   * 9-letter first entry when possible.
   */
  private static String pickRefereeWord(Puzzle puzz) {
    String first = null;
    Set<String> solns = puzz.getSolutions();
    
    // The referee word is always one of the solutions; a less common
    // word is preferred when one can be found.
    
    // try up to five times to look for a weird referee word
    for(int i=0;i<5 && first == null;++i) {
      for(String s : solns) {
        // maximum bias is 16% chance of 5-letter words, otherwise tend toward short words
        
        float p = 0;
        switch(s.length()) {
          case 3: p = 0.05f; break;
          case 4: p = 0.08f; break;
          case 5: p = 0.16f; break;
          case 6: p = 0.08f; break;
          case 7: p = 0.05f; break;
        }
        if (p > 0) {
          if (MathUtils.random(1f) <= p) {
            // Words in Words.noRobots are never picked by the random pass, though the fallback can
            // still return one.
            if (!Words.noRobots.contains(s)) {
              first = s;
              break;
            }
          }
        }
      }
    }
    
    // if previous loop didn't find a word, just pick the first one in the set
    if (first == null) {
      Iterator<String> it = solns.iterator();
      // Assumes the puzzle has at least one solution; an empty set throws here.
      first = it.next();
      // avoid 9-letter words
      if (first.length() == 9 && it.hasNext()) {
        first = it.next();
      }
    }
    
    return first;
  }
  
  public int getHandshake() {
    return readInt(O_SHAKE);
  }

  public long getSeed() {
    return readLong(O_SEED);
  }
  
  public String getPuzzleWord(int round) {
    // Each round holds the puzzle word then the referee word, 12 bytes per round.
    return read9String(O_WORD0 + round*2*6);
  }
  
  public String getRefereeWord(int round) {
    return read9String(O_WORD0 + (round*2 + 1)*6);
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("{CoinToss H: ").append(getHandshake()).append(" S: ").append(getSeed()).append(" W: ");
    for(int i=0;i<MultiplayerSession.NUM_ROUNDS;++i) {
      if (i > 0) b.append(", ");
      b.append(getPuzzleWord(i)).append(" (").append(getRefereeWord(i)).append(')');
    }
    b.append('}');
    return b.toString();
  }
  
  
}
