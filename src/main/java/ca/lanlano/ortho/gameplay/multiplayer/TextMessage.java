package ca.lanlano.ortho.gameplay.multiplayer;

/**
 * Packet of data that contains a text message.
 */
public final class TextMessage extends AbstractMessage {

  public TextMessage() {
    super(281);
  }

  /**
   * Each character takes two bytes after the header, and the last byte holds the length; text
   * beyond 140 characters is cut off.
   */
  void set(String text) {
    final byte[] d = getPacketData();
    writeHeader(MessageFactory.MSG_TEXT);
    int i;
    final int len = Math.min(text.length(), MAX_TEXT_LENGTH);
    for (i = 0; i < len; ++i) {
      writeChar(1 + i * 2, text.charAt(i));
    }
    // fill the unused part of the packet by repeating the text
    for (i = len; i < MAX_TEXT_LENGTH; ++i) {
      // Filling with repeated text means that empty text gives all spaces and "AB" gives
      // "ABAB...".
      writeChar(1 + i * 2, len == 0 ? ' ' : text.charAt(i % len));
    }
    d[d.length - 1] = (byte) len;
  }

  public String getText() {
    final byte[] d = getPacketData();
    // The length byte is unsigned (lengths 128 to 140 do not fit a signed byte), and is clamped to
    // 0 through 140 so a corrupt length byte cannot read past the text area.
    final int len = Math.max(0, Math.min(MAX_TEXT_LENGTH, d[d.length - 1] & 0xFF));
    final StringBuilder b = new StringBuilder(len);
    for (int i = 0; i < len; ++i) {
      b.append(readChar(1 + i * 2));
    }
    return b.toString();
  }

  @Override
  public String toString() {
    return "{Text: " + getText() + "}";
  }

  /**
   * Maximum length of text that can be carried by a single packet.
   */
  public static final int MAX_TEXT_LENGTH = 140;
}
