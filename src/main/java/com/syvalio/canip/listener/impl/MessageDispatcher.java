/*
 * Reassembles length-prefixed frames from raw byte chunks that arrive per session UUID, decodes
 * each complete frame with the message factory and passes the result to every registered listener.
 * Each session owns a ByteBuffer in the sessions map, which is kept in write mode between calls.
 * send appends the new chunk, flips the buffer for reading and consumes every whole frame. It then
 * compacts any partial frame to the buffer start and stores the buffer back. A frame is a two-byte
 * unsigned big-endian length followed by that many body bytes.
 */
package com.syvalio.canip.listener.impl;

import com.syvalio.canip.factory.MessageFactory;
import com.syvalio.canip.factory.impl.DefaultMessageFactory;
import com.syvalio.canip.listener.MessageListener;
import com.syvalio.canip.message.Message;
import com.syvalio.canip.session.AsyncSender;
import com.syvalio.canip.session.Sender;
import com.syvalio.roomunitapplication.widget.Logger;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MessageDispatcher implements Sender {

  /**
   * Leftover bytes for each session, in write mode, with position marking the end of the unread
   * data.
   */
  private Map<UUID, ByteBuffer> sessions;

  private Map<String, MessageListener> listeners;
  private volatile AsyncSender connection;
  private volatile MessageFactory decoder;

  public MessageDispatcher(AsyncSender connection, DefaultMessageFactory decoder) {
    this.sessions = new HashMap<UUID, ByteBuffer>();
    this.listeners = new ConcurrentHashMap<String, MessageListener>();
    this.connection = connection;
    this.decoder = decoder;
  }

  /**
   * Returns old unchanged unless the total needed reaches its capacity. Otherwise it allocates
   * twice that total, copies old from index 0 up to its limit, and restores position and limit.
   * Example: capacity 512, position 500 and a 20-byte chunk give 520, so a 1040-byte buffer at
   * position 500 is returned.
   */
  private ByteBuffer resize(ByteBuffer old, int added) {

    /*
     * Check if the byte buffer is large enough to add the new data,
     * if not create a larger buffer.
     */
    if (added >= old.capacity()) {
      ByteBuffer newBuffer = ByteBuffer.allocate(added * 2);
      int position = old.position();
      int limit = old.limit();
      // Move to the start
      old.rewind();
      newBuffer.put(old);
      newBuffer.position(position);
      newBuffer.limit(limit);
      return newBuffer;
    } else {
      return old;
    }

  }

  private ByteBuffer getBuffer(UUID id) {
    ByteBuffer buffer = sessions.get(id);

    if (buffer == null) {
      buffer = ByteBuffer.allocate(512);
      // Flipping a fresh buffer sets position and limit to 0, so it starts empty.
      buffer.flip();
      sessions.put(id, buffer);
    }

    return buffer;
  }

  private void putBuffer(UUID id, ByteBuffer buffer) {
    sessions.put(id, buffer);
  }

  /**
   * Listeners are keyed by name, so a second listener under the same name replaces the first.
   */
  public void addListener(String name, MessageListener receiver) {
    listeners.put(name, receiver);
  }

  @Override
  public void send(UUID id, byte[] data) {

    ByteBuffer buffer = ByteBuffer.wrap(data);
    ByteBuffer oldBuffer = this.getBuffer(id);

    oldBuffer = resize(oldBuffer, buffer.capacity() + oldBuffer.position());

    // A fresh buffer has limit 0, so the limit is opened to full capacity first; otherwise put
    // would overflow.
    oldBuffer.limit(oldBuffer.capacity());
    oldBuffer.put(buffer);
    oldBuffer.flip();

    // While contains at least the header
    while (oldBuffer.remaining() >= 2) {

      // Get the header
      int length = oldBuffer.getShort() & 0xFFFF;


      // Body not fully arrived: step back over the prefix so the frame stays whole for the next
      // chunk. Example: unread bytes 00 03 0A 0B 0C 00 05 0D yield one 3-byte frame, then length 5
      // with 1 byte left, so 00 05 0D wait.
      if (oldBuffer.remaining() < length) {
        // rewind
        oldBuffer.position(oldBuffer.position() - 2);
        break;
      }

      // Create the CanIp object
      byte[] bytes = new byte[length];
      oldBuffer.get(bytes);

      // Only the body goes to the decoder, never the two prefix bytes.
      Message message = decoder.parse(bytes);

      // Send the message
      for (MessageListener listener : listeners.values()) {
        try {
          // A throwing listener is logged and skipped, so the remaining listeners still receive
          // the message.
          listener.onMessage(id, message);
        } catch (Exception e) {
          Logger.error("One of the CanIpReceivers throws an error on a incoming message");
          Logger.logThrowable(e);
        }
      }
    }

    // Moves the unread bytes to index 0, with position after them and limit at capacity, which is
    // the write mode the next send expects.
    oldBuffer.compact();

    // Stored again because resize may have replaced the buffer.
    this.putBuffer(id, oldBuffer);

  }

}
