package kr.co.cyviro.insight.lib.squareup.tape;

import java.io.IOException;
import java.io.InputStream;

final class QueueElementStream extends InputStream {
  /**
   * Position of the next byte to read.
   */
  private int position;
  /**
   * Bytes remaining in this stream.
   */
  private int remaining;

  final QueueFile queue;

  QueueElementStream(QueueFile queue, Element element) {
    this.queue = queue;
    // Data starts 4 bytes after the element's position.
    position = queue.wrapPosition(element.position + 4);
    remaining = element.length;
  }

  @Override public int read(byte[] buffer, int offset, int count) {
    // Reject offsets and counts outside the buffer.
    if ((offset | count) < 0 || count > buffer.length - offset) {
      throw new ArrayIndexOutOfBoundsException();
    }
    if (remaining == 0) {
      return -1;
    }
    if (count > remaining) {
      count = remaining;
    }
    queue.read(position, buffer, offset, count);
    // Reads may cross the end of the file; position wraps back to the start.
    position = queue.wrapPosition(position + count);
    remaining -= count;
    return count;
  }

  @Override public int read() throws IOException {
    if (remaining == 0) {
      return -1;
    }

    // Seeks the raw position, which every update has already wrapped.
    queue.file.seek(position);
    int result = queue.file.read();
    position = queue.wrapPosition(position + 1);
    remaining--;
    return result;
  }
}
