package kr.co.cyviro.insight.lib.squareup.tape;

import java.io.InputStream;

/** Reads queue elements from a stream. */
public interface ElementReader {
  /**
   * Called with a queue element's data.
   *
   * @param in  stream of the element's data.
   * @param length length of the element in bytes.
   */
  boolean readElement(InputStream in, int length);
}
