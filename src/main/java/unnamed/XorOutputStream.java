/*
 * Xors each byte with a single-byte key before passing it on; xoring with the same key again
 * restores the input, so writer and reader must share one key.
 */
package unnamed;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Xors every byte written with the key: the writing twin of XorInflaterInputStream.
 */
public final class XorOutputStream extends FilterOutputStream {
  private final byte key;

  public XorOutputStream(OutputStream out, byte key) {
    super(out);
    this.key = key;
  }

  @Override
  public final void write(int b) throws IOException {
    out.write(b ^ key);
  }

  @Override
  public final void write(byte[] b, int off, int len) throws IOException {
    // The bulk write xors into a new buffer, so the caller's array is left unchanged.
    byte[] buffer = new byte[len];
    for (int i = 0; i < len; i++) {
      buffer[i] = (byte) (b[off + i] ^ key);
    }
    out.write(buffer, 0, len);
  }
}
