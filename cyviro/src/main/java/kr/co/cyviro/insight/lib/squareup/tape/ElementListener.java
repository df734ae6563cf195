package kr.co.cyviro.insight.lib.squareup.tape;

import java.io.InputStream;

/** Listener for queue elements. */
@Deprecated
public interface ElementListener {
  /**
   * Called with a queue element's data.
   *
   * @param in  stream of the element's data.
   * @param length length of the element in bytes.
   */
  void onElement(InputStream in, int length);
}
