package ca.lanlano.ortho.gameplay.multiplayer;

import ca.lanlano.ortho.Orthografiend;

/**
 * Packet of information that is transmitted to the remote player to inform them
 * of a played word event.
 */
public final class SubmitMessage extends AbstractMessage implements RowBoundMessage {

  public SubmitMessage() {
    super(7);
  }

  /**
   * Packet layout: type 5 header, row in byte 1, word from byte 2 on; the row is truncated to a
   * byte.
   */
  void set(CharSequence word, int row) {
    getPacketData();
    writeHeader(MessageFactory.MSG_SUBMIT);
    this.data[1] = (byte) row;
    write9String(2, word);
  }

  public String getWord() {
    return read9String(2);
  }

  @Override
  public int getRow() {
    return data[1];
  }

  @Override
  public boolean isValid() {
    // Accepts rows 0 through 49 and requires a well-formed word starting at byte 2.
    return super.isValid()
            && data[1] >= 0 && data[1] < Orthografiend.GAME_BOARD_ROWS
            && validate9String(2);
  }

  @Override
  public String toString() {
    return "{Submit W: " + getWord() + " R: " + getRow() + "}";
  }
}
