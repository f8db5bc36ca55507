/*
 * Wraps a stream and keeps a running total of the bytes returned by reads and passed over by
 * skips.
 */
package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Filters a {@link InputStream} and counts the number of bytes that have passed through it.
 */
public final class CountingInputStream extends FilterInputStream {
  private long bytesRead = 0;
  private InputStream source;
  
  public CountingInputStream(InputStream in) {
    super(in);
    source = in;
  }

  public final long getBytesRead() {
    return bytesRead;
  }

  public final int read() throws IOException {
    // Calls the wrapped stream directly and counts only real data: -1 adds nothing, so reading 5
    // bytes and then hitting the end leaves the total at 5.
    int b = source.read();
    if (b != -1) {
      bytesRead++;
    }
    return b;
  }

  public final int read(byte[] buf, int off, int len) throws IOException {
    int n = source.read(buf, off, len);
    if (n > 0) {
      bytesRead += n;
    }
    return n;
  }

  public final int read(byte[] buf) throws IOException {
    int n = source.read(buf);
    if (n > 0) {
      bytesRead += n;
    }
    return n;
  }

  public final long skip(long n) throws IOException {
    // The count grows by what skip reports, which may be less than n.
    long m = source.skip(n);
    bytesRead += m;
    return m;
  }
  
}
