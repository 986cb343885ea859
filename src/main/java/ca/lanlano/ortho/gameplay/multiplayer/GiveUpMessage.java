package ca.lanlano.ortho.gameplay.multiplayer;

/**
 * Message sent to a player who requests a new word or who times out without
 * making a selection in the time limit.
 * 
 */
public final class GiveUpMessage extends AbstractMessage {
  /** Indicates the player let the time run out without selecting a word. */
  public static final int GU_TIMEOUT = 0;
  /** Indicates the player explicitly requested a new word. */
  public static final int GU_EXPLICIT = 1;
  
  public GiveUpMessage() {
    super(1 + 6);
  }
  
  void set(String newWord, int reason) {
    getPacketData();
    // The 6-byte replacement word starts at offset 2, right after the reason byte.
    writeHeader(MessageFactory.MSG_GIVE_UP);
    data[1] = (byte)reason;
    write9String(2, newWord);
  }
  
  public String getReplacement() {
    return read9String(2);
  }
  
  public int getReason() {
    return data[1];
  }
  
  @Override
  public boolean isValid() {
    // The data is checked before the reason is read, so a message with no data is invalid.
    if (!super.isValid()) return false;
    int reason = getReason();
    return (reason==GU_TIMEOUT || reason==GU_EXPLICIT)
            &&
            validate9String(2);
  }

}
