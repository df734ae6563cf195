/*
 * Holds the queue's state in memory as a count plus the first and last Elements, and writeHeader
 * copies them to the file after every change. add grows the file through expandIfNecessary, then
 * writes at endPosition. peek reads the first record, and remove only moves first forward, leaving
 * its bytes to be overwritten. All ring access goes through wrapPosition, ringRead and ringWrite.
 * The public methods are synchronized on the instance, so the cached header and the file change
 * together.
 */
package kr.co.cyviro.insight.lib.squareup.tape;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.NoSuchElementException;

/**
 * A first-in, first-out queue of byte[] records kept in one file.
 *
 * The file starts with a 16-byte header of four big-endian ints: the file length, the record
 * count, the position of the first record and the position of the last record (both 0 when
 * empty). The rest of the file is a ring: each record is a 4-byte length followed by its data, and
 * bytes that run past the end of the file continue right after the header. A record is written
 * before the header that points at it, so a write cut short leaves the previous queue. The file
 * doubles when a record does not fit; it never shrinks.
 */
public class QueueFile {
  static final int HEADER_LENGTH = 16;
  private static final int INITIAL_LENGTH = 4096;

  final RandomAccessFile file;
  private int fileLength;
  private int count;
  private Element first;
  private Element last;

  /** Opens the queue in the file, creating an empty one if the file is missing or empty. */
  public QueueFile(File path) throws IOException {
    file = new RandomAccessFile(path, "rw");
    // A file of length zero is taken as new; any other file must carry a valid header.
    if (file.length() == 0) {
      file.setLength(INITIAL_LENGTH);
      fileLength = INITIAL_LENGTH;
      writeHeader();
    } else {
      readHeader();
    }
  }

  private void readHeader() throws IOException {
    byte[] header = new byte[HEADER_LENGTH];
    file.seek(0);
    file.readFully(header);
    fileLength = getInt(header, 0);
    count = getInt(header, 4);
    int firstPosition = getInt(header, 8);
    int lastPosition = getInt(header, 12);
    // The file may be longer than the header says when growing was cut short.
    if (fileLength <= HEADER_LENGTH || fileLength > file.length() || count < 0
        || (count > 0 && (outside(firstPosition) || outside(lastPosition)))) {
      file.close();
      throw new IOException("corrupt queue file");
    }
    if (count > 0) {
      first = readElement(firstPosition);
      last = readElement(lastPosition);
    }
  }

  private boolean outside(int position) {
    return position < HEADER_LENGTH || position >= fileLength;
  }

  private void writeHeader() throws IOException {
    byte[] header = new byte[HEADER_LENGTH];
    putInt(header, 0, fileLength);
    putInt(header, 4, count);
    putInt(header, 8, first == null ? 0 : first.position);
    putInt(header, 12, last == null ? 0 : last.position);
    file.seek(0);
    file.write(header);
  }

  private Element readElement(int position) throws IOException {
    byte[] length = new byte[4];
    ringRead(position, length, 0, 4);
    return new Element(position, getInt(length, 0));
  }

  private static int getInt(byte[] buffer, int offset) {
    return ((buffer[offset] & 0xff) << 24) | ((buffer[offset + 1] & 0xff) << 16)
        | ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
  }

  private static void putInt(byte[] buffer, int offset, int value) {
    buffer[offset] = (byte) (value >> 24);
    buffer[offset + 1] = (byte) (value >> 16);
    buffer[offset + 2] = (byte) (value >> 8);
    buffer[offset + 3] = (byte) value;
  }

  /** Maps a position past the end of the file back into the ring after the header. */
  int wrapPosition(int position) {
    // Subtracts the file length once. For example, position 4100 in a 4096-byte file maps to 16 +
    // 4100 − 4096 = 20.
    return position < fileLength ? position : HEADER_LENGTH + position - fileLength;
  }

  /** Reads count bytes from the ring at position; I/O errors come out unchecked. */
  void read(int position, byte[] buffer, int offset, int count) {
    try {
      ringRead(position, buffer, offset, count);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private void ringRead(int position, byte[] buffer, int offset, int count) throws IOException {
    position = wrapPosition(position);
    // Reads up to the end of the file, then the rest from just after the header. For example, 10
    // bytes at 4090 in a 4096-byte file are 6 bytes at 4090 and 4 bytes at 16.
    int beforeEnd = Math.min(count, fileLength - position);
    file.seek(position);
    file.readFully(buffer, offset, beforeEnd);
    if (beforeEnd < count) {
      file.seek(HEADER_LENGTH);
      file.readFully(buffer, offset + beforeEnd, count - beforeEnd);
    }
  }

  private void ringWrite(int position, byte[] buffer, int offset, int count) throws IOException {
    position = wrapPosition(position);
    int beforeEnd = Math.min(count, fileLength - position);
    file.seek(position);
    file.write(buffer, offset, beforeEnd);
    if (beforeEnd < count) {
      file.seek(HEADER_LENGTH);
      file.write(buffer, offset + beforeEnd, count - beforeEnd);
    }
  }

  /** Position just past the last record. */
  private int endPosition() {
    // Needs count > 0, since last is null on an empty queue.
    return wrapPosition(last.position + 4 + last.length);
  }

  private int usedBytes() {
    if (count == 0) {
      return 0;
    }
    int end = endPosition();
    // Otherwise the records run from first to the file end and from the header to end. For
    // example, with 4096 bytes, first at 4000 and end at 116: 96 + 100 = 196.
    if (end > first.position) {
      return end - first.position;
    }
    return (fileLength - first.position) + (end - HEADER_LENGTH);
  }

  /**
   * Grows the file until needed more bytes fit. Records that wrapped to just after the header are
   * moved to the old end of the file, so the ring reads on without a wrap there.
   */
  private void expandIfNecessary(int needed) throws IOException {
    int used = usedBytes();
    int oldLength = fileLength;
    int newLength = oldLength;
    // Doubles until the free ring space holds needed. For example, 4096 bytes with 4000 used and
    // 200 needed give 8192, since 80 < 200 but 4176 ≥ 200.
    while (newLength - HEADER_LENGTH - used < needed) {
      newLength = newLength * 2;
    }
    if (newLength == oldLength) {
      return;
    }
    file.setLength(newLength);
    if (count > 0) {
      int end = endPosition();
      // last moves by oldLength − HEADER_LENGTH only when it began in the copied part. A last
      // record that merely straddled the old end keeps its position and now reads on into the
      // copy.
      if (end <= first.position) {
        byte[] wrapped = new byte[end - HEADER_LENGTH];
        file.seek(HEADER_LENGTH);
        file.readFully(wrapped);
        file.seek(oldLength);
        file.write(wrapped);
        if (last.position < first.position) {
          last = new Element(last.position + oldLength - HEADER_LENGTH, last.length);
        }
      }
    }
    // fileLength changes only after the copy, because endPosition above must still wrap at the old
    // length.
    fileLength = newLength;
    writeHeader();
  }

  /** Appends one record. */
  public synchronized void add(byte[] data) throws IOException {
    // Room for the 4-byte length and the data is made before the position is taken, because
    // growing can move the end of the queue.
    expandIfNecessary(4 + data.length);
    // An empty queue always restarts right after the header.
    int position = count == 0 ? HEADER_LENGTH : endPosition();
    byte[] length = new byte[4];
    putInt(length, 0, data.length);
    ringWrite(position, length, 0, 4);
    ringWrite(position + 4, data, 0, data.length);
    Element element = new Element(position, data.length);
    if (count == 0) {
      first = element;
    }
    last = element;
    count++;
    writeHeader();
  }

  public synchronized boolean isEmpty() {
    return count == 0;
  }

  /** Returns the oldest record's data, or null when the queue is empty. */
  public synchronized byte[] peek() throws IOException {
    if (count == 0) {
      return null;
    }
    byte[] data = new byte[first.length];
    // Skips the 4-byte length; data that wrapped past the end is read on from the header.
    ringRead(first.position + 4, data, 0, data.length);
    return data;
  }

  /** Drops the oldest record; throws NoSuchElementException when the queue is empty. */
  public synchronized void remove() throws IOException {
    if (count == 0) {
      throw new NoSuchElementException();
    }
    if (count == 1) {
      first = null;
      last = null;
    } else {
      // The next record starts just past the removed one's length and data. The removed bytes stay
      // in the file until a later add reuses them.
      first = readElement(wrapPosition(first.position + 4 + first.length));
    }
    count--;
    writeHeader();
  }

  public synchronized void close() throws IOException {
    file.close();
  }
}
