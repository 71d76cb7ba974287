package com.zalsaza.live.yyproto;

import java.nio.ByteBuffer;

/**
 * A byte buffer that a marshaller writes into; it can be swapped for a larger one while data is
 * pushed.
 */
public interface IMshBuffer {
    ByteBuffer getByteBuffer();

    /**
     * Makes room for at least size more bytes after the current position, keeping what was
     * written, and returns the buffer to write into from now on.
     */
    ByteBuffer increaseCapacity(int size);
}
