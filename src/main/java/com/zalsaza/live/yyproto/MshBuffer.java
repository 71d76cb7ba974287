package com.zalsaza.live.yyproto;

import java.nio.ByteBuffer;

/**
 * A marshalling buffer taken from a MediaByteBufferPool; it grows as data is pushed and goes back
 * to the pool on freeBuffer().
 */
public class MshBuffer implements IMshBuffer {
    private final MediaByteBufferPool mPool;
    private ByteBuffer mBuffer;

    public MshBuffer(int capacity, MediaByteBufferPool pool) {
        mPool = pool;
        mBuffer = pool.newBuffer(capacity);
    }

    @Override
    public ByteBuffer getByteBuffer() {
        return mBuffer;
    }

    @Override
    public ByteBuffer increaseCapacity(int size) {
        int needed = mBuffer.position() + size;
        ByteBuffer bigger = mPool.newBuffer(Math.max(needed, mBuffer.capacity() * 2));
        mBuffer.flip();
        bigger.put(mBuffer);
        mPool.freeBuffer(mBuffer);
        mBuffer = bigger;
        return mBuffer;
    }

    public void freeBuffer() {
        if (mBuffer != null) {
            mPool.freeBuffer(mBuffer);
            mBuffer = null;
        }
    }
}
