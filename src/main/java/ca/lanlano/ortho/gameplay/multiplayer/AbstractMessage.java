package ca.lanlano.ortho.gameplay.multiplayer;

/**
 * All messages that can be sent between a client and server in the multiplayer
 * mode are defined by classes derived from this class.
 * 
 */
public abstract class AbstractMessage {
  
  /**
   * Multiplayer protocol version.
   */
  public static final int VERSION = 3;
  
  /** The maximum number of chat characters allowed. */
  public static final int    MAX_CHAT_CHARS = 140;
  
  /**
   * The packet that was recently received; or the packet that will soon be
   * sent. These should be accessed using the {@link #readInt} etc. and
   * {@link #writeInt} etc. methods.
   */
  protected byte[] data;
  
  /**
   * Total packet length in bytes, header included; setPacketData rejects any array of a different
   * length.
   */
  protected final int len;
  
  /**
   * The offset of the message type ID within the packet.
   */
  static final int    TYPE_ID_OFFSET = 0;
  
  /**
   * The number of bytes used by header data in the packet.
   */
  static final int    HEADER_LENGTH = 1;
  
  protected AbstractMessage(int expectedLengthWithoutHeader) {
    this.len = expectedLengthWithoutHeader + HEADER_LENGTH;
  }

  /**
   * The array is kept as given rather than copied, so later reads see any change the caller makes
   * to it.
   */
  final void setPacketData(byte[] packetData) {
    if (packetData.length != len) throw new IllegalArgumentException();
    data = packetData;
  }
  
  /**
   * Returns a byte buffer containing the data bytes.
   * @return a byte array of the proper size for this type of message
   */
  public final byte[] getPacketData() {
    // Allocated lazily so a received message can adopt the incoming array instead of allocating
    // its own.
    if (data == null) data = new byte[len];
    return data;
  }
  
  /**
   * The type byte is signed, so IDs above 127 come back negative.
   */
  public int getType() {
    return data[TYPE_ID_OFFSET];
  }

  /**
   * Returns true if the data within this message are considered valid, false
   * otherwise.
   * @return true if this is valid data
   */
  public boolean isValid() {
    return data != null && data.length == len;
  }
  
  /**
   * Returns true if this message can be sent over an unreliable connection.
   * Some messages can be sent unreliably, while others cannot.
   * @return true if the message can be sent unreliably
   */
  public boolean isUnreliable() {
    return false;
  }
  
  public void free() {}

  void writeHeader(int messageId) {
    data[TYPE_ID_OFFSET] = (byte)messageId;
  }
  
  /**
   * Little-endian: bytes 0x01,0x00,0x00,0x00 read as 1.
   */
  int readInt(int offset) {
    int v;
    v  = ((int)data[offset+0]&0xFF) << 0;
    v |= ((int)data[offset+1]&0xFF) << 8;
    v |= ((int)data[offset+2]&0xFF) << 16;
    v |= ((int)data[offset+3]&0xFF) << 24;
    return v;
  }
  
  void writeInt(int offset, int v) {
    data[offset+0] = (byte)((v>>> 0)&0xFF);
    data[offset+1] = (byte)((v>>> 8)&0xFF);
    data[offset+2] = (byte)((v>>>16)&0xFF);
    data[offset+3] = (byte)((v>>>24)&0xFF);
  }
  
  /**
   * The high word is stored first, and each word is little-endian, so the 8 bytes are neither
   * plain big- nor little-endian.
   */
  long readLong(int offset) {
    int hi = readInt(offset);
    int lo = readInt(offset+4);
    // The low word is masked so a negative low half does not sign-extend over the high bits.
    return ((long)(hi) << 32L) | (((long)(lo))&0xFFFFFFFFL);
  }
  
  void writeLong(int offset, long v) {
    int hi = (int)(v >> 32);
    int lo = (int)v;
    writeInt(offset,   hi);
    writeInt(offset+4, lo);
  }
  
  /**
   * Chars are big-endian, unlike ints; 'A' (0x0041) is stored as 0x00,0x41.
   */
  char readChar(int offset) {
    return (char)((((int)data[offset]&0xFF)<<8) | (((int)data[offset+1]&0xFF)<<0));
  }
  
  void writeChar(int offset, char v) {
    data[offset]   = (byte)((v >>> 8) & 0xFF);
    data[offset+1] = (byte)(v & 0xFF);
  }

  /**
   * Reads at most MAX_CHAT_CHARS chars (280 bytes) and stops early at the first zero char.
   */
  String readChat(int offset) {
    StringBuilder b = new StringBuilder(MAX_CHAT_CHARS);
    for(int i=0;i<MAX_CHAT_CHARS;++i) {
      char ch = readChar(offset);
      if (ch == 0) break;
      b.append(ch);
      offset += 2;
    }
    return b.toString();
  }
  
  /**
   * Always writes the full 280 bytes, zero-padding after the text, so the slot's size is fixed;
   * longer text is cut to 140 chars.
   */
  void writeChat(int offset, CharSequence s) {
    int len = Math.min(MAX_CHAT_CHARS, s.length());
    int i;
    for(i=0;i<len;++i) {
      writeChar(offset, s.charAt(i));
      offset += 2;
    }
    for(;i<MAX_CHAT_CHARS;++i) {
      writeChar(offset, (char)0);
      offset += 2;
    }
  }
  
  /**
   * After subtracting 65, EOS becomes 31, the all-ones 5-bit value, which read9String treats as
   * past 'Z'.
   */
  private static final char EOS = 0x60;
  private static final int HI_SHIFT = 3;
  private static final int EXTRACT_SHIFT = 5;
  private static final int MASK_5LO 
          = (1<<(EXTRACT_SHIFT)) -1;
  private static final int MASK_3LO 
          = (1<<(HI_SHIFT)) - 1;
  private static final int MASK_3HI 
          = ((1<<(HI_SHIFT))-1) << (EXTRACT_SHIFT);
  private static final int MASK_2HI 
          = ((1<<(EXTRACT_SHIFT-HI_SHIFT))-1) << (HI_SHIFT);
  
  /**
   * Reads three byte pairs (6 bytes), up to 9 letters, stopping at the first value above 'Z'.
   */
  String read9String(int offset) {
    // encoding: A-Z are stored as 0 to 25; EOS (0x60) is stored as 31
    // each pair of bytes holds three characters: the low five bits of each
    // byte hold the first and second character; the third character is split
    // over the top three bits of both bytes (low bits in the first byte,
    // high bits in the second)
    StringBuilder b = new StringBuilder(9);
    for(int g=0;g<3;++g) {
      char ch;
      // first char: low five bits of first byte
      ch = (char)(((data[offset]&MASK_5LO)) + 65);
      if (ch > 'Z') break;
      b.append(ch);
      // second char: low five bits of second byte
      ch = (char)(((data[offset+1]&MASK_5LO)) + 65);
      if (ch > 'Z') break;
      b.append(ch);
      // third char: top three bits of both bytes
      int byteA = (data[offset]&MASK_3HI)>>>EXTRACT_SHIFT;
      int byteB = (data[offset+1]&MASK_3HI)>>>EXTRACT_SHIFT;
      ch = (char)((byteB<<HI_SHIFT|byteA) + 65);
      if (ch > 'Z') break;
      b.append(ch);
      offset += 2;
    }
    return b.toString();
  }
  
  /**
   * Only 'A'..'Z' fit the 5-bit codes; the input is cut to 9 chars and padded with EOS, so exactly
   * 6 bytes are written.
   */
  void write9String(int offset, CharSequence v) {
    int srcLen = Math.min(v.length(), 9);
    char ch;
    int i = 0;
    for(int g=0;g<3;++g) {
      ch = (i<srcLen) ? v.charAt(i++) : EOS;
      data[offset]   = (byte)(ch - 65);
      ch = (i<srcLen) ? v.charAt(i++) : EOS;
      data[offset+1] = (byte)(ch - 65);
      ch = (i<srcLen) ? v.charAt(i++) : EOS;
      ch -= 65;
      
      // Bits 0-2 of the third char go to bits 5-7 of the first byte; e.g. 'Z' (25, binary 11001)
      // puts 001 here and 11 in the second byte.
      data[offset]   |= (byte)(((ch&MASK_3LO)) << EXTRACT_SHIFT);
      data[offset+1] |= (byte)((((ch&MASK_2HI)>>> HI_SHIFT) ) << EXTRACT_SHIFT);
      
      offset += 2;
    }
  }
  
  /**
   * Requires all letters to be A-Z, with only EOS after the first EOS; false if fewer than 6 bytes
   * remain at the offset.
   */
  boolean validate9String(int offset) {
    if (offset+6<=data.length) {
      char ch;
      boolean eos = false;
      for(int g=0;g<3;++g) {
        // first char: low five bits of first byte
        ch = (char)(((data[offset]&MASK_5LO)) + 65);
        if (ch == EOS) eos = true;
        else if (ch > 'Z' || eos) return false;
        // second char: low five bits of second byte
        ch = (char)(((data[offset+1]&MASK_5LO)) + 65);
        if (ch == EOS) eos = true;
        else if (ch > 'Z' || eos) return false;
        // third char: top three bits of both bytes
        int byteA = (data[offset]&MASK_3HI)>>>EXTRACT_SHIFT;
        int byteB = (data[offset+1]&MASK_3HI)>>>EXTRACT_SHIFT;
        ch = (char)((byteB<<HI_SHIFT|byteA) + 65);
        if (ch == EOS) eos = true;
        else if (ch > 'Z' || eos) return false;
        offset += 2;
      }
    } else return false;
    return true;
  }
}
