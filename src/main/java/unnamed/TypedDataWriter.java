package unnamed;

import android.text.TextUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidParameterException;

/**
 * The writer follows the following protocol for readability:
 * 
 * <ul>
 *  <li>byte: TYPE_BYTE + 1 byte.</li>
 *  <li>short: TYPE_SHORT + 2 short (signed).</li>
 *  <li>int: TYPE_INT + 4 int (signed).</li>
 *  <li>long: TYPE_LONG + 8 long (signed).</li>
 *  <li>String: TYPE_STRING + 2 short + # of data.</li>
 *  <li>Byte array: TYPE_BYTES + 2 short + # of data.</li>
 *  <li>String array: TYPE_STRING_ARRAY + N strings with above format.</li>
 *  <li>Object array: TYPE_OBJECT_ARRAY + N objects with above format.</li>
 * </ul>
 * 
 * , where, N = # of elements, written as a short.
 */
public final class TypedDataWriter {
  /**
   * Each value begins with one of these codes as a single byte. TypedDataReader compares against
   * them, so their values fix the stream format.
   */
  static final int TYPE_BYTE = 1;
  static final int TYPE_SHORT = 2;
  static final int TYPE_INT = 3;
  static final int TYPE_LONG = 4;
  static final int TYPE_STRING = 5;
  static final int TYPE_BYTES = 6;
  static final int TYPE_STRING_ARRAY = 7;
  static final int TYPE_OBJECT_ARRAY = 8;

  private final DataOutputStream output;

  public TypedDataWriter(OutputStream output) {
    this.output = new DataOutputStream(output);
  }

  public final void close() {
    try {
      output.close();
    } catch (IOException e) {
    }
  }

  public final void writeByte(byte b) throws IOException {
    output.write(TYPE_BYTE);
    output.write(b);
  }

  public final void writeShort(short s) throws IOException {
    output.write(TYPE_SHORT);
    output.writeShort(s);
  }

  public final void writeInt(int i) throws IOException {
    output.write(TYPE_INT);
    output.writeInt(i);
  }

  public final void writeLong(long l) throws IOException {
    output.write(TYPE_LONG);
    output.writeLong(l);
  }

  public final void writeString(String s) throws IOException {
    output.write(TYPE_STRING);
    if(s != null) {
      // The length counts bytes in the platform default charset, not characters. The short header
      // can't announce more than 32767 bytes, so a longer string is refused.
      byte[] buffer = s.getBytes();
      checkLength(buffer.length);
      output.writeShort((short) buffer.length);
      if(buffer.length > 0) {
        output.write(buffer);
      }
    } else {
      output.writeShort(0);
    }
  }

  public final void writeBytes(byte[] bytes) throws IOException {
    output.write(TYPE_BYTES);
    // Null and empty arrays both produce only a zero length, with no data bytes.
    if(bytes != null && bytes.length > 0) {
      checkLength(bytes.length);
      output.writeShort((short) bytes.length);
      output.write(bytes);
    } else {
      output.writeShort(0);
    }
  }

  public final void writeStringArray(String[] strings) throws IOException {
    output.write(TYPE_STRING_ARRAY);
    if (strings != null && strings.length > 0) {
      // Elements carry no type byte, only a short length and their bytes. Null and empty strings
      // both get length 0.
      output.writeShort(strings.length);
      for (String s : strings) {
        if (TextUtils.isEmpty(s)) {
          output.writeShort(0);
        } else {
          byte[] buffer = s.getBytes();
          checkLength(buffer.length);
          output.writeShort((short) buffer.length);
          if(buffer.length > 0) {
            output.write(buffer);
          }
        }
      }
    } else {
      output.writeShort(0);
    }
  }

  /**
   * Writes an array of objects. The class of objects must be one of (Byte, Short, Integer, Long,
   * String, String[], byte[]).
   */
  public final void writeArray(Object[] array) throws IOException {
    output.write(TYPE_OBJECT_ARRAY);
    if(array != null && array.length > 0) {
      // Null elements are skipped, so they are left out of the count too.
      int count = 0;
      for(Object o : array) {
        if(o != null) {
          count++;
        }
      }
      output.writeShort(count);
      for(Object o : array) {
        if(o == null) {
          continue;
        }
        
        // Unlike writeStringArray, each element is written with its own type byte through the
        // single-value writers.
        if(o instanceof Byte) {
          writeByte((byte) o);
        } else if (o instanceof Short) {
          writeShort((short) o);
        } else if (o instanceof Integer) {
          writeInt((int) o);
        } else if (o instanceof Long) {
          writeLong((long) o);
        } else if (o instanceof String) {
          writeString((String) o);
        } else if (o instanceof byte[]) {
          writeBytes((byte[]) o);
        } else if (o instanceof String[]) {
          writeStringArray((String[]) o);
        } else {
          // Any other type throws after the count and the earlier elements are already in the
          // stream.
          throw new InvalidParameterException("Unsupported data type " + o.getClass().getName());
        }
      }
    } else {
      output.writeShort(0);
    }

  }

  private static void checkLength(int length) throws IOException {
    if(length > Short.MAX_VALUE) {
      throw new IOException("Too long for a short length: " + length);
    }
  }
}
