/*
 * Encodes one named, typed extension property as raw bytes: the name in UTF-8 with its byte
 * length, a DataType tag, and the value bytes with their length. Each typed constructor turns its
 * argument into a byte array (numbers little-endian, strings UTF-8) and passes it to init, which
 * fills every field and enforces the 255-byte name limit. The setters assign fields one at a time,
 * so lenOfName and lenOfVal are derived from the arrays only inside init.
 */
package com.duowan.yy.sysop.yctoken.model;

import com.duowan.yy.sysop.yctoken.exception.YCTokenException;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joou.UByte;
import org.joou.UInteger;
import org.joou.ULong;
import org.joou.UShort;

/**
 * 扩展属性类
 */

public class ExtendProperty {

    /**
     * 扩展属性名称长度
     */
    private byte lenOfName;

    /**
     * 扩展属性名称字节数组
     */
    private byte[] name;

    /**
     * 扩展属性值数据类型，数据取值参见DataType定义
     */
    private ExtendProperty.DataType dataType;

    /**
     * 扩展属性值字节长度
     */
    private short lenOfVal;

    /**
     * 扩展属性值字节数组
     */
    private byte[] value;

    public static void main(String args[]){
        System.out.println(2);
    }

    /**
     * A single byte needs no byte order; it is stored with length 1 and tag BYTE.
     */
    public ExtendProperty(String name, byte value) throws YCTokenException {
        init(name, DataType.BYTE, (short) 1, new byte[]{value});
    }

    /**
     * The caller picks the tag, and the length comes from value.length. The same array is stored,
     * so later changes by the caller show in this property. A null value throws
     * NullPointerException before init runs.
     */
    public ExtendProperty(String name, byte[] value, DataType dataType) throws YCTokenException {
        init(name, dataType, (short) value.length, value);
    }

    public ExtendProperty(String name, short value) throws YCTokenException {
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        // Little-endian puts the low byte first: the short 0x0102 becomes {0x02, 0x01}.
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putShort(value);
        // The clear() that follows only resets position and limit; the backing array already
        // handed to init keeps its bytes.
        init(name, DataType.SHORT, (short) 2, byteBuffer.array());
        ((Buffer) byteBuffer).clear();
    }

    public ExtendProperty(String name, int value) throws YCTokenException {
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // Same layout in 4 bytes: the int 1 becomes {1, 0, 0, 0}.
        byteBuffer.putInt(value);
        init(name, DataType.INT, (short) 4, byteBuffer.array());
        ((Buffer) byteBuffer).clear();
    }

    public ExtendProperty(String name, long value) throws YCTokenException {
        ByteBuffer byteBuffer = ByteBuffer.allocate(8);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putLong(value);
        init(name, DataType.LONG, (short) 8, byteBuffer.array());
        ((Buffer) byteBuffer).clear();
    }

    public ExtendProperty(String name, UByte value) throws YCTokenException {
        ByteBuffer byteBuffer = ByteBuffer.allocate(1);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // Unsigned constructors store the same bit pattern as the signed type of equal width and
        // differ only in the tag. UByte 200 gives the byte 0xC8, which reads as 200 only when
        // decoded as UNSIGN_BYTE.
        byteBuffer.put(value.byteValue());
        init(name, DataType.UNSIGN_BYTE, (short) 1, byteBuffer.array());
        ((Buffer) byteBuffer).clear();
    }

    public ExtendProperty(String name, UShort value) throws YCTokenException {
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putShort(value.shortValue());
        init(name, DataType.UNSIGN_SHORT, (short) 2, byteBuffer.array());
        ((Buffer) byteBuffer).clear();
    }

    public ExtendProperty(String name, UInteger value) throws YCTokenException {
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(value.intValue());
        init(name, DataType.UNSIGN_INT, (short) 4, byteBuffer.array());
        ((Buffer) byteBuffer).clear();
    }

    public ExtendProperty(String name, ULong value) throws YCTokenException {
        ByteBuffer byteBuffer = ByteBuffer.allocate(8);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // longValue() keeps the low 64 bits, so a ULong above Long.MAX_VALUE becomes a negative
        // long with identical bytes.
        byteBuffer.putLong(value.longValue());
        init(name, DataType.UNSIGN_LONG, (short) 8, byteBuffer.array());
        ((Buffer) byteBuffer).clear();
    }

    public ExtendProperty(String name, String value) throws YCTokenException {

        try {

            // The length is the UTF-8 byte count, not the character count: "é" gives 2 bytes.
            byte[] valueByte = value.getBytes("UTF-8");
            short valueLenOfByte = (short) valueByte.length;
            init(name, DataType.STRING, valueLenOfByte, valueByte);

        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a required charset on every Java platform, so this branch is not expected
            // to run.
            e.printStackTrace();
        }

    }

    /**
     * 初始化扩展属性
     *
     * @param name      属性名称
     * @param dataType  属性值类型
     * @param lenOfVal  属性值长度
     * @param value     属性值
     * @throws YCTokenException 取值不合法
     */
    private void init(String name, ExtendProperty.DataType dataType, short lenOfVal, byte[] value) throws YCTokenException {
        try {
            this.name = name.getBytes("UTF-8");
            int len = name.getBytes("UTF-8").length;

            // The limit counts UTF-8 bytes because lenOfName holds a single byte; 255 still fits
            // when read back unsigned.
            if (len > 255) {
                throw new YCTokenException(name + "属性值长度超过255");
            }

            // The cast keeps the low 8 bits: a 200-byte name stores -56 (0xC8), which reads as 200
            // only when masked with 0xFF.
            this.lenOfName = (byte) len;
            this.dataType = dataType;
            this.lenOfVal = lenOfVal;
            this.value = value;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public byte getLenOfName() {
        return lenOfName;
    }

    public void setLenOfName(byte lenOfName) {
        this.lenOfName = lenOfName;
    }

    public byte[] getName() {
        return name;
    }

    public void setName(byte[] name) {
        this.name = name;
    }

    public ExtendProperty.DataType getDataType() {
        return dataType;
    }

    public void setDataType(ExtendProperty.DataType dataType) {
        this.dataType = dataType;
    }

    public short getLenOfVal() {
        return lenOfVal;
    }

    public void setLenOfVal(short lenOfVal) {
        this.lenOfVal = lenOfVal;
    }

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

    /**
     * 数据类型定义
     */
    public enum DataType {
        /**
         * Each constant carries the numeric code returned by type(), from 1 to 9; getType maps
         * codes back to constants.
         */
        UNSIGN_BYTE(1),/* unsigned byte */
        UNSIGN_SHORT(2),/* unsigned short */
        UNSIGN_INT(3),/* unsigned int */
        UNSIGN_LONG(4),/* unsigned long */
        BYTE(5),/* byte */
        SHORT(6),/* short */
        INT(7),/* int */
        LONG(8),/* long int */
        STRING(9);/* string */

        private int _type;

        DataType(int type) {
            _type = type;
        }

        public int type() {
            return (_type);
        }

        public static ExtendProperty.DataType getType(int type) {

            // Codes 1 to 8 map to their constants. Every other code, including 0, 9 and negatives,
            // falls through to STRING, so getType(42) returns STRING.
            return type == 1 ? ExtendProperty.DataType.UNSIGN_BYTE :
                    type == 2 ? ExtendProperty.DataType.UNSIGN_SHORT :
                    type == 3 ? ExtendProperty.DataType.UNSIGN_INT :
                    type == 4 ? ExtendProperty.DataType.UNSIGN_LONG :
                    type == 5 ? ExtendProperty.DataType.BYTE :
                    type == 6 ? ExtendProperty.DataType.SHORT :
                            type == 7 ? ExtendProperty.DataType.INT :
                                    type == 8 ? ExtendProperty.DataType.LONG :
                                            ExtendProperty.DataType.STRING;
        }
    }
}
