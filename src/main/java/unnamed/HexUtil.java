/*
 * Converts between byte arrays and hexadecimal text, with two digits per byte and the high nibble
 * first.
 */
package unnamed;

public final class HexUtil {
  private static final char[] HEX_DIGITS = {
    '0', '1', '2', '3', '4', '5', '6', '7',
    '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
  };

  public static byte[] hexToBytes(String s) throws NumberFormatException {
    int len;
    // Odd length is rejected up front, so each loop pass can read a full pair.
    if(((len = s.length()) & 1) != 0) {
      throw new NumberFormatException("Odd number of characters.");
    }

    byte[] out = new byte[len >> 1];
    int i = 0;
    int offset = 0;
    while (i < len) {
      // Digits may be upper or lower case, so "0aFf" gives the bytes 0x0a and 0xff. The index in
      // an error is the character position.
      int h = digitOf(s.charAt(i), i);
      i++;
      int l = digitOf(s.charAt(i), i);
      i++;
      out[offset] = (byte) ((h << 4) | l);
      offset++;
    }

    return out;
  }

  private static char[] toHexChars(byte[] buf) {
    char[] out = new char[buf.length << 1];
    int outOffset = 0;

    for(int j = 0, length = buf.length; j < length; j++) {
      // The mask drops the sign extension of negative bytes, so byte -1 becomes "ff"; the output
      // is always lower case.
      out[outOffset] = HEX_DIGITS[(0xf0 & buf[j]) >>> 4];
      outOffset++;
      out[outOffset] = HEX_DIGITS[0x0f & buf[j]];
      outOffset++;
    }

    return out;
  }

  public static String bytesToHex(byte[] buf) {
    return new String(toHexChars(buf));
  }

  private static int digitOf(char c, int index) throws NumberFormatException {
    int i = Character.digit(c, 16);
    if(i == -1) {
      throw new NumberFormatException(new StringBuilder()
          .append("Illegal hexadecimal character ").append(c)
          .append(" at index ").append(index).toString());
    }

    return i;
  }
}
