package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TypedDataReader {
  public final DataInputStream input;

  public TypedDataReader(InputStream input) {
    this.input = new DataInputStream(input);
  }

  public final void close() {
    try {
      input.close();
    } catch (IOException e) {
    }
  }

  /**
   * Every value starts with a type byte from TypedDataWriter. A different byte, or -1 at end of
   * stream, throws IOException naming both codes. A value cut short by the end of the stream
   * throws EOFException.
   */
  public final byte readByteValue() throws IOException {
    int type = input.read();
    if(type == TypedDataWriter.TYPE_BYTE) {
      return input.readByte();
    } else {
      throw new IOException(String.format("Invalid type %d, expected %d", type, TypedDataWriter.TYPE_BYTE));
    }
  }

  public final int readIntValue() throws IOException {
    int type = input.read();
    if(type == TypedDataWriter.TYPE_INT) {
      return input.readInt();
    } else {
      throw new IOException(String.format("Invalid type %d, expected %d", type, TypedDataWriter.TYPE_INT));
    }
  }

  public final String readStringValue() throws IOException {
    int type = input.read();
    if(type == TypedDataWriter.TYPE_STRING) {
      return readStringBody();
    } else {
      throw new IOException(String.format("Invalid type %d, expected %d", type, TypedDataWriter.TYPE_STRING));
    }
  }

  public final byte[] readBytesValue() throws IOException {
    int type = input.read();
    if(type == TypedDataWriter.TYPE_BYTES) {
      return readBytesBody();
    } else {
      throw new IOException(String.format("Invalid type %d, expected %d", type, TypedDataWriter.TYPE_BYTES));
    }
  }

  public String readStringBody() throws IOException {
    // The length is a signed short, so zero and negative lengths return null. An empty or null
    // string written by TypedDataWriter therefore reads back as null.
    int length = input.readShort();
    if(length > 0) {
      byte[] buffer = new byte[length];
      // throws EOFException when the stream ends first
      input.readFully(buffer);
      // Decodes with the platform default charset, matching the writer's getBytes().
      return new String(buffer);
    } else {
      return null;
    }
  }

  /**
   * Same layout as readStringBody. Empty and null arrays both come back as null.
   */
  public byte[] readBytesBody() throws IOException {
    int length = input.readShort();
    if(length > 0) {
      byte[] buffer = new byte[length];
      // throws EOFException when the stream ends first
      input.readFully(buffer);
      return buffer;
    } else {
      return null;
    }
  }

}
