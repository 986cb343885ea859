package ca.lanlano.ortho.gameplay.multiplayer;

/**
 * The heartbeat message simply has no data; this class exists only to provide
 * an interface to the data that follows the type ID byte, should any exist.
 * 
 */
public final class HeartbeatMessage extends AbstractMessage {
  /**
   * Only the type byte is sent.
   */
  public HeartbeatMessage() {
    super(0);
  }
  
  void set() {
    getPacketData();
    writeHeader(MessageFactory.MSG_HEARTBEAT);
  }

  @Override
  public String toString() {
    return "{♥}";
  }

  // nothing to release
  @Override
  public void free() { /* do nothing */ }
}
