/*
 * Adapts an ElementListener to the ElementReader interface: readElement forwards each element's
 * stream and byte length to the listener and always returns true.
 */
package kr.co.cyviro.insight.lib.squareup.tape;

import java.io.InputStream;

/** Wraps an {@link ElementListener} as an {@link ElementReader}. */
class ListenerAdapter implements ElementReader {
  final QueueFile queue;
  final ElementListener listener;

  ListenerAdapter(QueueFile queue, ElementListener listener) {
    this.queue = queue;
    this.listener = listener;
  }

  @Override public boolean readElement(InputStream in, int length) {
    listener.onElement(in, length);
    return true;
  }
}
