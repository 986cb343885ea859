package ca.lanlano.ortho.gameplay.multiplayer;

/**
 * Message packet to indicate that a player passes their turn up to the
 * remote party.
 */
public final class PassMessage extends AbstractMessage {

  PassMessage() {
    super(0);
  }

  /**
   * Rewrites the header with type 1; a pass carries no payload, so the packet body is zero bytes
   * long.
   */
  void set() {
    getPacketData();
    writeHeader(MessageFactory.MSG_PASS);
  }

  @Override
  public String toString() {
    return "{Pass}";
  }

}
