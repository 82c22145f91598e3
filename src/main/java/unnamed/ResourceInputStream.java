/*
 * Buffers reads from a named resource through one static 1024-byte buffer and source stream shared
 * by every instance, so creating a new instance replaces the source and discards unread bytes;
 * only one may be read at a time. Large reads drain the buffer first and then read the rest
 * straight from the source.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ResourceInputStream extends InputStream {
  private static byte[] buffer;
  private static int bufferPos, bufferCount;
  private static InputStream in;
  
  private ResourceInputStream(InputStream resource) {
    if (buffer == null)
      buffer = new byte[1024];
    in = resource;
    bufferPos = 0; bufferCount = 0;
  }
  
  public ResourceInputStream(String name) {
    this (Main.getResource(name));
  }
  
  public final int read() throws IOException {
    if (bufferPos == bufferCount) {
      bufferPos = 0;
      bufferCount = in.read(buffer);
    }
    if (bufferCount != -1)
      return buffer[bufferPos++] & 0xff;
    return -1;
  }
  
  public final int read(byte[] b, int off, int len) throws IOException {
    final int r = (bufferCount - bufferPos);
    if (len > r) {
      System.arraycopy(buffer, bufferPos, b, off, r);
      bufferPos = 0; bufferCount = 0;
      final int n = in.read(b, off + r, len - r);
      // At the end of the source only the buffered bytes count, or -1 when there were none.
      return n == -1 ? (r > 0 ? r : -1) : r + n;
    }
    System.arraycopy(buffer, bufferPos, b, off, len);
    bufferPos += len;
    return len;
  }
  
  public final int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }
  
  public final void close() throws IOException {
    in.close();
  }
}
