package com.zalsaza.live.yyproto;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Keeps freed marshalling buffers for reuse. Every buffer it hands out is little-endian and empty.
 */
public class MediaByteBufferPool {
    private static final int MAX_FREE_BUFFERS = 16;
    private static final MediaByteBufferPool sInstance = new MediaByteBufferPool();

    private final ArrayList<ByteBuffer> mFreeBuffers = new ArrayList<ByteBuffer>();

    public static MediaByteBufferPool get() {
        return sInstance;
    }

    synchronized ByteBuffer newBuffer(int capacity) {
        for (int i = 0; i < mFreeBuffers.size(); i++) {
            ByteBuffer buffer = mFreeBuffers.get(i);
            if (buffer.capacity() >= capacity) {
                mFreeBuffers.remove(i);
                buffer.clear();
                return buffer;
            }
        }
        return ByteBuffer.allocate(capacity).order(ByteOrder.LITTLE_ENDIAN);
    }

    synchronized void freeBuffer(ByteBuffer buffer) {
        if (mFreeBuffers.size() < MAX_FREE_BUFFERS) {
            mFreeBuffers.add(buffer);
        }
    }
}
