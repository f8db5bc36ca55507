package unnamed;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipException;

/**
 * This class implements a stream filter that xors and then uncompresses data in the raw
 * "deflate" compression format.
 * 
 * @see Inflater
 */
public final class XorInflaterInputStream extends FilterInputStream {

  /**
   * Decompressor for this stream.
   */
  private Inflater inflater = new Inflater(true); // no zlib header and trailer.

  /**
   * Input buffer for decompression.
   */
  private byte[] inputBuffer = new byte[512];

  /**
   * Default size of skip buffer.
   */
  private static final int SKIP_BUFFER_SIZE = 512;
  
  /**
   * Skip buffer.
   */
  private final byte[] skipBuffer = new byte[SKIP_BUFFER_SIZE];
  
  /**
   * Length of input buffer.
   */
  private int inputLength;

  /**
   * True iff {@link #close()} has been called.
   */
  private boolean closed = false;

  /**
   * True iff the end of the input stream has been reached.
   */
  private boolean endOfData = false;

  private void ensureOpen() throws IOException {
    if (closed) {
      throw new IOException("Stream closed");
    }
  }
  
  /**
   * Every raw input byte is xored with this key before inflation, so the compressed data must have
   * been xored with the same key.
   */
  private final byte key;
  
  public XorInflaterInputStream(InputStream in, byte key) {
    super(in);
    this.key = key;
  }

  private byte[] singleByte = new byte[1];
  
  public final int read() throws IOException {
    ensureOpen();
    return (read(singleByte, 0, 1) == -1) ? -1 : (singleByte[0] & 0xff);
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see java.io.InputStream#read(byte[], int, int)
   */
  public final int read(byte[] b, int off, int len) throws IOException {
    ensureOpen();
    if (b == null) {
      throw new NullPointerException();
    }
    if (off < 0 || len < 0 || len > b.length - off) {
      throw new IndexOutOfBoundsException();
    } else if (len == 0) {
      return 0;
    }
    try {
      int i;
      // A zero return means the inflater needs input, has finished or wants a dictionary. The loop
      // refills input until at least one byte is produced.
      while ((i = inflater.inflate(b, off, len)) == 0) {
        // Both cases are reported as end of stream, not as an error. A source that ends too early
        // instead surfaces as EOFException from fillInput.
        if (inflater.finished() || inflater.needsDictionary()) {
          endOfData = true;
          return -1;
        }
        if (inflater.needsInput()) {
          fillInput();
        }
      }
      return i;
    } catch (DataFormatException e) {
      String s = e.getMessage();
      throw new ZipException(s != null ? s : "Invalid data format");
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.io.InputStream#available()
   */
  public final int available() throws IOException {
    ensureOpen();
    // Reports only whether more data may follow, not how many bytes can be read without blocking.
    return endOfData ? 0 : 1;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.io.InputStream#skip(long)
   */
  public final long skip(long n) throws IOException {
    if (n < 0) {
      throw new IllegalArgumentException("skip " + n);
    }
    ensureOpen();
    
    // Compressed offsets do not map to output offsets, so skipping inflates into a scratch buffer.
    // Each call skips at most Integer.MAX_VALUE bytes, reading 512 at a time.
    int left = (int) Math.min(n, Integer.MAX_VALUE);
    
    int total = 0;
    while (total < left) {
      int want = left - total;
      if (want > skipBuffer.length) {
        want = skipBuffer.length;
      }
      int r = read(skipBuffer, 0, want);
      if (r == -1) {
        endOfData = true;
        break;
      }
      total += r;
    }
    return total;
  }

  public final boolean markSupported() {
    return false;
  }

  public final void close() throws IOException {
    if (!closed) {
      inflater.end();
      in.close();
      closed = true;
    }
  }

  /**
   * Fills input buffer with more data to decompress.
   */
  private void fillInput() throws IOException {
    ensureOpen();
    inputLength = in.read(inputBuffer, 0, inputBuffer.length);
    if(inputLength == -1) {
      throw new EOFException("Unexpected end of input stream");
    }
    
    // Xor each input byte with the key before inflating.
    for(int i = 0; i < inputLength; i++) {
      inputBuffer[i] = (byte) (inputBuffer[i] ^ key);
    }

    inflater.setInput(inputBuffer, 0, inputLength);
  }
}
