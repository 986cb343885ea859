package ca.lanlano.ortho.gameplay.multiplayer;

import ca.lanlano.ortho.Orthografiend;

/**
 * Contains the data sent by the client when it edits the alphagram grid during
 * gameplay. The {@linkplain #getWord() word} in the grid and the
 * {@linkplain #getRow() row} where the word is to be placed are specified.
 * 
 */
public final class EditingMessage extends AbstractMessage implements RowBoundMessage {
  /**
   * <table>
   * <tr><th>Size</th><th>Offset</th><th>Description</th></tr>
   * <tr><td>byte</td><td>1</td><td>row</td></tr>
   * <tr><td align=center>packed 9-letter string</td><td align=center>2</td><td>top-down word</td></tr>
   * </table>
   */
  private static final int O_ROW = 1;
  private static final int O_WORD = 2;
  
  EditingMessage() {
    super(1+6);
  }
  
  void set(CharSequence word, int row) {
    byte[] data = getPacketData();
    writeHeader(MessageFactory.MSG_EDITING);
    // Rows fit in a byte; isValid accepts only 0 to 49.
    data[O_ROW] = (byte)row;
    write9String(O_WORD, word);
  }
  
  public String getWord() {
    return read9String(O_WORD);
  }
  
  @Override
  public int getRow() {
    return data[O_ROW];
  }
  
  @Override
  public boolean isValid() {
    return super.isValid() 
           && data[O_ROW]>=0 && data[O_ROW]<Orthografiend.GAME_BOARD_ROWS 
           && validate9String(O_WORD);
  }
  
  /**
   * Edits may be dropped, since a later edit replaces the earlier grid state.
   */
  @Override
  public boolean isUnreliable() {
    return true;
  }

  @Override
  public String toString() {
    return "{Editing W: " + getWord() + "}";
  }
}
