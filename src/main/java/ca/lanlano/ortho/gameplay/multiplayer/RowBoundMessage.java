package ca.lanlano.ortho.gameplay.multiplayer;

/**
 * Implemented by bound messages to simplify verifying correct operation and for
 * posting to the correct row.
 */
public interface RowBoundMessage {

  /**
   * Row the message applies to, as stored in the packet.
   */
  public int getRow();
  
}
