/*
 * The immutable location of one QueueFile record; QueueFile replaces its first and last Elements
 * instead of changing them.
 */
package kr.co.cyviro.insight.lib.squareup.tape;

/** A record of a {@link QueueFile}: the position of its 4-byte length and its data length. */
final class Element {
  /** Position of the record's 4-byte length; the data follows it, wrapped as the queue wraps. */
  final int position;
  /** Length of the record's data in bytes. */
  final int length;

  Element(int position, int length) {
    this.position = position;
    this.length = length;
  }
}
