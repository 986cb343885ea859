/*
 * Carries one bonus purchase: set writes the header, the bonus character into data[1] and the row
 * into data[2], and the getters and isValid read those two bytes back.
 */
package ca.lanlano.ortho.gameplay.multiplayer;

import ca.lanlano.ortho.Orthografiend;

/**
 * Data packet that indicates that the remote player has made a purchase.
 */
public final class PurchaseMessage extends AbstractMessage implements RowBoundMessage {

  public PurchaseMessage() {
    super(2);
  }

  public void set(char bonus, int row) {
    getPacketData();
    writeHeader(MessageFactory.MSG_PURCHASE);
    this.data[1] = (byte) bonus;
    this.data[2] = (byte) row;
  }

  public char getBonus() {
    return (char) data[1];
  }

  @Override
  public int getRow() {
    return data[2];
  }

  @Override
  public boolean isValid() {
    if (super.isValid()) {
      // Only the demolish, pass, moving-wall, robot and data-packet tile codes from Puzzle are
      // accepted, and only with a row from 1 to GAME_BOARD_ROWS minus 1; every other byte falls
      // through to false.
      switch (getBonus()) {
        case '/':
        case ';':
        case '<':
        case '@':
        case '{':
          return getRow() > 0 && getRow() < Orthografiend.GAME_BOARD_ROWS;
        default:
        // all else invalid
      }
    }
    return false;
  }

  @Override
  public String toString() {
    return "{Purchase B: " + getBonus() + "}";
  }
}
