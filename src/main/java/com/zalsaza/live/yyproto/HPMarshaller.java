package com.zalsaza.live.yyproto;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of every marshalled packet. Values are written and read little-endian: bool 1 byte, short 2,
 * int 4, int64 8; pushBytes puts a 2-byte length before the bytes, pushBytes32 and popBytes32 a
 * 4-byte one; an int array (a null one as empty) and a map start with a 4-byte count. Map keys and
 * values are Byte, Short, Integer, Long or String (a String as 4-byte length and UTF-8 bytes).
 */
public class HPMarshaller {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    protected IMshBuffer mMshBuffer;
    protected ByteBuffer mBuffer;

    /**
     * Writes this packet into the given buffer and returns the bytes written.
     */
    public byte[] HPmarshall(IMshBuffer buffer) {
        this.mMshBuffer = buffer;
        this.mBuffer = buffer.getByteBuffer();
        return marshall();
    }

    /**
     * Subclasses push their fields and then call this; it returns the bytes from 0 to the
     * current position.
     */
    public byte[] marshall() {
        ByteBuffer written = mBuffer.duplicate();
        written.flip();
        byte[] out = new byte[written.remaining()];
        written.get(out);
        return out;
    }

    /**
     * Wraps buf for reading from its first byte.
     */
    public void unmarshall(byte[] buf) {
        this.mBuffer = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
    }

    private void reserve(int size) {
        if (mBuffer.remaining() < size) {
            mBuffer = mMshBuffer.increaseCapacity(size);
        }
    }

    public void pushBool(boolean val) {
        reserve(1);
        mBuffer.put((byte) (val ? 1 : 0));
    }

    public void pushInt(int val) {
        reserve(4);
        mBuffer.putInt(val);
    }

    public void pushInt64(long val) {
        reserve(8);
        mBuffer.putLong(val);
    }

    public void pushBytes(byte[] buf) {
        if (buf.length > 0xFFFF) {
            throw new IllegalArgumentException("pushBytes: " + buf.length + " bytes do not fit a 16-bit length");
        }
        reserve(2 + buf.length);
        mBuffer.putShort((short) buf.length);
        mBuffer.put(buf);
    }

    public void pushBytes32(byte[] buf) {
        reserve(4 + buf.length);
        mBuffer.putInt(buf.length);
        mBuffer.put(buf);
    }

    public void pushIntArray(int[] vals) {
        vals = vals == null ? new int[0] : vals;
        reserve(4 + 4 * vals.length);
        mBuffer.putInt(vals.length);
        for (int val : vals) {
            mBuffer.putInt(val);
        }
    }

    public <K, V> void pushMap(Map<K, V> map, Class<V> valueClass) {
        pushInt(map.size());
        for (Map.Entry<K, V> entry : map.entrySet()) {
            pushElement(entry.getKey(), entry.getKey().getClass());
            pushElement(entry.getValue(), valueClass);
        }
    }

    private void pushElement(Object val, Class<?> type) {
        if (type == Byte.class) {
            reserve(1);
            mBuffer.put((Byte) val);
        } else if (type == Short.class) {
            reserve(2);
            mBuffer.putShort((Short) val);
        } else if (type == Integer.class) {
            pushInt((Integer) val);
        } else if (type == Long.class) {
            pushInt64((Long) val);
        } else if (type == String.class) {
            pushBytes32(((String) val).getBytes(UTF8));
        } else {
            throw new IllegalArgumentException("pushMap: unsupported type " + type.getName());
        }
    }

    public boolean popBool() {
        return mBuffer.get() != 0;
    }

    public short popShort() {
        return mBuffer.getShort();
    }

    public int popInt() {
        return mBuffer.getInt();
    }

    public long popInt64() {
        return mBuffer.getLong();
    }

    public byte[] popBytes32() {
        byte[] out = new byte[mBuffer.getInt()];
        mBuffer.get(out);
        return out;
    }

    public String popString32() {
        return new String(popBytes32(), UTF8);
    }

    public <K, V> Map<K, V> popMap(Class<K> keyClass, Class<V> valueClass) {
        int count = popInt();
        Map<K, V> map = new HashMap<K, V>();
        for (int i = 0; i < count; i++) {
            K key = keyClass.cast(popElement(keyClass));
            map.put(key, valueClass.cast(popElement(valueClass)));
        }
        return map;
    }

    private Object popElement(Class<?> type) {
        if (type == Byte.class) {
            return mBuffer.get();
        } else if (type == Short.class) {
            return mBuffer.getShort();
        } else if (type == Integer.class) {
            return mBuffer.getInt();
        } else if (type == Long.class) {
            return mBuffer.getLong();
        } else if (type == String.class) {
            return popString32();
        }
        throw new IllegalArgumentException("popMap: unsupported type " + type.getName());
    }
}
