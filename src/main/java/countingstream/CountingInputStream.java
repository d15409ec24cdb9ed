package countingstream;

import java.io.InputStream;

/**
 * Helper class to keep track of the number of bytes read from this {@link InputStream}.
 */
public abstract class CountingInputStream extends InputStream {

  public long byteCount = 0;

  /**
   * Increment the byte count by {@code read}.
   *
   * @see InputStream#read()
   * @param read The number of bytes read from this stream.
   */
  public void recordRead(int read) {
    recordBytes(read);
  }

  /**
   * Increment the byte count by {@code byteCount} (unless it is -1).
   *
   * @see InputStream#skip(long)
   * @param byteCount The number of bytes "read" from this stream.
   */
  public void recordBytes(long byteCount) {
    // -1 is the InputStream end-of-stream result and is not counted; any other value, negative
    // ones included, is added as is.
    if (byteCount!=-1 /** EOF */) {
      this.byteCount += byteCount;
    }
  }
}
