package ca.lanlano.ortho.gameplay.multiplayer;

/**
 * An event that communicates when a client is ready or wishes to start or end a
 * game phase (for example, when a countdown ends). They are reliable events
 * that do not generally require changing any other state data.
 *
 */
public final class GameSynchMessage extends AbstractMessage {

  public static final int GS_START_ROUND = 1;
  public static final int GS_PAUSE = 2;
  public static final int GS_RESUME = 3;
  public static final int GS_INTERROUND = 4;
  public static final int GS_QUIT = 5;
  /**
   * Exclusive upper bound for isValid; adding a type means raising it.
   */
  private static final int GS_LAST = 6;

  public GameSynchMessage() {
    super(1);
  }

  public void set(int synchType) {
    // Makes sure data exists, since writeHeader and the store below use the field directly.
    getPacketData();
    writeHeader(MessageFactory.MSG_GAME_SYNCH);
    data[1] = (byte) synchType;
  }

  public int getSynchType() {
    return data[1];
  }

  @Override
  public boolean isValid() {
    if (super.isValid()) {
      int type = getSynchType();
      if (type < GS_START_ROUND || type >= GS_LAST) {
        return false;
      }
    } else {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    String type;
    switch (getSynchType()) {
      case GS_START_ROUND:
        type = "round";
        break;
      case GS_INTERROUND:
        type = "interround";
        break;
      case GS_PAUSE:
        type = "pause";
        break;
      case GS_RESUME:
        type = "resume";
        break;
      case GS_QUIT:
        type = "quit";
        break;
      default:
        type = "?";
    }
    return "{Synch T: " + type + "}";
  }
}
