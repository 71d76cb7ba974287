package com.zalsaza.live.utils;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A fixed set of equal-sized byte arrays lent out and given back, so frames are not allocated one
 * by one. Borrow and return may happen on different threads.
 */
public class ByteArrayPool {
	private final int mBufSize;
	private final ConcurrentLinkedQueue<byte[]> mFree = new ConcurrentLinkedQueue<byte[]>();

	public ByteArrayPool(int count, int size) {
		mBufSize = size;
		for (int i = 0; i < count; i++) {
			// All arrays are made up front; the pool never grows.
			mFree.add(new byte[size]);
		}
	}

	/**
	 * A free array, or null when all are lent out.
	 */
	public byte[] BorrowByteArray() {
		return mFree.poll();
	}

	public void ReturnByteArray(byte[] buf) {
		// Arrays are taken back as given, so each borrowed array should be returned exactly once.
		mFree.add(buf);
	}

	public int getBufSize() {
		return mBufSize;
	}
}
