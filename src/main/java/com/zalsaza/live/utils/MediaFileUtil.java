/*
 * Reads and writes a fixed 20-byte little-endian header at the start of media files, and offers
 * small byte and file helpers around it. Writers build the header with writeHead (straight to a
 * stream) or MakeFileHeader (as an array) and leave the length field as zeros. writeLength later
 * patches the four length bytes in place. Each get* reader opens the file, seeks to one field's
 * offset, decodes that field with the byte helpers and returns 0 when the file cannot be read.
 * verifyFile and getDispDuration combine these readers to accept files and to format their
 * durations.
 */
package com.zalsaza.live.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class MediaFileUtil {

    /**
     * Marker stored at VERIFY_OFFSET; getDispDuration and verifyFile reject a file whose two bytes
     * there differ from it.
     */
    public final static int VERIFY_VAL = 0xAAAA;//fix value: 0xaaaa
    /**
     * verifyFile accepts any version from 0 up to and including this value.
     */
    public final static int VERSION_VAL = 1;//fix value: 0x01
    public final static int EXTEND_VAL = 0;//fixed 0

    public final static int ENCRYPT_TYPE_VAL = 0;// 0 不加密
    public final static int DEFAULT_SEQ_ID = 0;


    //header offsets
    public final static int UID_OFFSET = 0;

    /**
     * Each field starts where the previous one ends: SEQID at 4 after the 4-byte uid, FRAMESIZE
     * spanning 14–15, LENGTH spanning 16–19, which gives the HEAD_LENGTH of 20.
     */
    public final static int SEQID_OFFSET = 4;
    public final static int VERIFY_OFFSET = 8;
    public final static int VERSION_OFFSET = 10;
    public final static int ENCRYPT_OFFSET = 11;
    public final static int CODEC_OFFSET = 12;
    public final static int EXTEND_OFFSET = 13;
    public final static int FRAMESIZE_OFFSET = 14;
    public final static int LENGTH_OFFSET = 16;

    //header byte
    public final static int UID_BYTE = 4;
    public final static int VERIFY_BYTE = 2;

    public final static int SEQID_BYTE = 4;
    public final static int VERSION_BYTE = 1;
    public final static int ENCRYPT_BYTE = 1;
    public final static int CODEC_BYTE = 1;
    public final static int EXTEND_BYTE = 1;
    public final static int FRAMESIZE_BYTE = 2;
    public final static int LENGTH_BYTE = 4;

    /**
     * verifyFile uses this as the minimum file size, and it equals LENGTH_OFFSET + LENGTH_BYTE.
     */
    public final static int HEAD_LENGTH = 20; //header的长度


    /**
     * Decodes the first four bytes as a little-endian int; on a missing or unreadable file the
     * stack trace is printed and 0 is returned, so a stored uid of 0 looks the same as a failure.
     */
    public final static int getUid(String file) {
        File f = new File(file);
        int uid = 0;
        byte[] buf = new byte[UID_BYTE];
        try {
            RandomAccessFile rf = new RandomAccessFile(f, "r");
            rf.seek(UID_OFFSET);
            // On a short file read can fill fewer than four bytes; the unread bytes stay zero, so
            // the value is built only from the bytes that exist.
            rf.read(buf);
            uid = byte4ToInt(buf);
            rf.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return uid;

    }

    /**
     * The two marker bytes are read unsigned, so a well-formed file yields 0xAAAA (43690) rather
     * than a negative number, which lets the comparison with VERIFY_VAL succeed.
     */
    public final static int getVerify(String file) {
        File f = new File(file);
        int verify = 0;
        byte[] buf = new byte[VERIFY_BYTE];
        try {
            RandomAccessFile rf = new RandomAccessFile(f, "r");
            rf.seek(VERIFY_OFFSET);
            rf.read(buf);
            verify = byte2ToInt(buf);
            rf.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return verify;
    }

    /**
     * The byte at CODEC_OFFSET is read unsigned (0–255); a file shorter than 13 bytes makes
     * readByte throw EOFException, which is caught as an IOException and gives 0.
     */
    public final static int getCodec(String file) {
        File f = new File(file);
        int codec = 0;
        try {
            RandomAccessFile rf = new RandomAccessFile(f, "r");
            rf.seek(CODEC_OFFSET);
            codec = byteToInt(rf.readByte());
            rf.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return codec;
    }

    /**
     * Unlike the other readers, decoding happens after the try block, so any failure decodes the
     * untouched zero buffer and still returns 0; results range from 0 to 65535.
     */
    public final static int getframeSize(String file) {
        File f = new File(file);
        byte[] buf = new byte[FRAMESIZE_BYTE];
        try {
            RandomAccessFile rf = new RandomAccessFile(f, "r");
            rf.seek(FRAMESIZE_OFFSET);
            rf.read(buf);
            rf.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return byte2ToInt(buf);
    }
    /**
     * Retrieve the length of the audio or video stored in the media file
     *
     * @param file File path of the media file
     * @return The size in time of audio or video,
     * in the format: ms
     */
    public final static int getLength(String file) {
        File f = new File(file);
        int len = 0;
        byte[] buf = new byte[LENGTH_BYTE];
        try {
            RandomAccessFile rf = new RandomAccessFile(f, "r");
            rf.seek(LENGTH_OFFSET);
            rf.read(buf);
            // Until writeLength has patched the header, the zero placeholder written by writeHead
            // decodes to 0 here.
            len = byte4ToInt(buf);
            rf.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return len;
    }

    /**
     * Same pattern as getCodec for the single byte at VERSION_OFFSET, returning 0 on any error.
     */
    public final static int getVersion(String file) {
        File f = new File(file);
        int version = 0;
        try {
            RandomAccessFile rf = new RandomAccessFile(f, "r");
            rf.seek(VERSION_OFFSET);
            version = byteToInt(rf.readByte());
            rf.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Writes all 20 header bytes in offset order, so the sequence of writes must match the
     * *_OFFSET constants. The last four zero bytes are reserved for writeLength. Stream exceptions
     * propagate to the caller.
     */
    public static final void writeHead(FileOutputStream fOut, int uid, int codec, int frameSize) throws IOException {
        byte[] uidVal = intTo4Bytes(uid);
        byte[] seqidVal = intTo4Bytes(DEFAULT_SEQ_ID);
        byte[] verifyVal = intTo2Bytes(VERIFY_VAL);
        byte verVal = intToByte(VERSION_VAL);
        byte encryVal = intToByte(ENCRYPT_TYPE_VAL);
        byte codecVal = intToByte(codec);
        byte extendVal = intToByte(EXTEND_VAL);
        byte[] frameSizeVal = intTo2Bytes(frameSize);
        byte[] lenVal = new byte[LENGTH_BYTE];//here just used as a place holder for length
        fOut.write(uidVal);
        fOut.write(seqidVal);
        fOut.write(verifyVal);
        fOut.write(verVal);
        fOut.write(encryVal);
        fOut.write(codecVal);
        fOut.write(extendVal);
        fOut.write(frameSizeVal);
        fOut.write(lenVal);
    }

    /**
     * Builds the same fields as writeHead but stops after the frame size: 4+4+2+1+1+1+1+2 = 16
     * bytes, ending at LENGTH_OFFSET. The length field is therefore not part of the returned
     * array.
     */
    public final static byte[] MakeFileHeader(int uid, int codec, int frameSize) {
        byte[] uidVal = intTo4Bytes(uid);
        byte[] seqidVal = intTo4Bytes(DEFAULT_SEQ_ID);
        byte[] verifyVal = intTo2Bytes(VERIFY_VAL);
        byte verVal = intToByte(VERSION_VAL);
        byte encryVal = intToByte(ENCRYPT_TYPE_VAL);
        byte codecVal = intToByte(codec);
        byte extendVal = intToByte(EXTEND_VAL);
        byte[] frameSizeVal = intTo2Bytes(frameSize);
        int headerlen = uidVal.length + seqidVal.length + verifyVal.length + 1 + 1 + 1 + 1 + frameSizeVal.length;

        byte[] header = new byte[headerlen];
        int offset = 0;
        System.arraycopy(uidVal, 0, header, offset, uidVal.length);
        offset = offset + uidVal.length;
        System.arraycopy(seqidVal, 0, header, offset, seqidVal.length);
        offset = offset + seqidVal.length;
        System.arraycopy(verifyVal, 0, header, offset, verifyVal.length);
        offset = offset + verifyVal.length;
        header[offset] = verVal;
        offset += 1;
        header[offset] = encryVal;
        offset += 1;
        header[offset] = codecVal;
        offset += 1;
        header[offset] = extendVal;
        offset += 1;
        System.arraycopy(frameSizeVal, 0, header, offset, frameSizeVal.length);
        offset = offset + frameSizeVal.length;
        return header;
    }

    /**
     * Overwrites only the four bytes at LENGTH_OFFSET with len in little-endian order; the rest of
     * the file is left as is. A null uri does nothing. Returns false when the length was not
     * written.
     */
    public final static boolean writeLength(String uri, int len) {
        if (uri != null) {
            File f = new File(uri);
            // Mode "rw" does not truncate, so the other header bytes and the media data keep their
            // contents, and try-with-resources closes the file on every path.
            try (RandomAccessFile rf = new RandomAccessFile(f, "rw")) {
                byte[] buf = intTo4Bytes(len);
                rf.seek(LENGTH_OFFSET);
                rf.write(buf);
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Null-guarded wrapper over getLength; the value is in milliseconds.
     */
    public final static int getDuration(String filename) {
        if (filename == null) {
            return 0;
        } else {
            return getLength(filename);//in ms for duration
        }
    }

    /**
     * Example: a stored length of 125400 ms becomes 125.4 s, rounds to 125, and gives 2 min 5 s,
     * so the result is "  02:05  " with two padding spaces on each side. Minutes are not wrapped
     * into hours, so 3725000 ms gives "  62:05  ". A null name or a wrong marker yields "".
     */
    public final static String getDispDuration(String filename) {
        String duration = "";
        if (filename == null) {//no file
            duration = "";
        } else if (getVerify(filename) != VERIFY_VAL) {

            duration = "";
        } else {
            int sec = getDuration(filename);
            // Dividing by 1000.0f keeps the fraction so Math.round rounds to the nearest second:
            // 1499 ms becomes 1 and 1500 ms becomes 2.
            sec = Math.round(sec / 1000.0f);
            int min = sec / 60;
            sec -= min * 60;

            duration = String.format("  %02d:%02d  ", min, sec);
        }
        return duration;
    }

    public final static boolean verifyFile(String filename) {
        boolean verifyok = false;
        if (filename != null) {
            File f = new File(filename);
            // Files shorter than the header are rejected before any field is read, so none of the
            // readers below reach end of file.
            if (f.exists() && f.length() >= HEAD_LENGTH) {
                if (getVerify(filename) == VERIFY_VAL) {
                    // A version above VERSION_VAL leaves the result false.
                    if (getVersion(filename) <= VERSION_VAL) {
                        int codec = getCodec(filename);
                        if (codec != 1
                                && (codec != 3)
                                && (codec != 2)
                                && (codec != 0)
                                && (codec != 3)
                                && (codec != 23)
                                && (codec != 21)) {
                            if (codec != 0) {
                                verifyok = true;
                            } else
                                verifyok = true;
                        } else
                            verifyok = true;
                    }
                }

            }
        }
        return verifyok;
    }

    //in [LSB, MSB] format
    public final static byte[] intTo4Bytes(int n) {
        byte[] b = new byte[4];
        b[0] = (byte) (n & 0xff);
        b[1] = (byte) (n >> 8 & 0xff);
        b[2] = (byte) (n >> 16 & 0xff);
        b[3] = (byte) (n >> 24 & 0xff);

        return b;
    }

    /**
     * Inverse of intTo4Bytes, reading the first four elements. The masks are needed because Java
     * bytes are signed: (byte)0x80 << 8 without a mask is 0xFFFF8000 and would spill into the high
     * bits.
     */
    public final static int byte4ToInt(byte[] b) {
        int value = 0;
        value = b[0] & 0xff;
        value |= (b[1] << 8) & 0xff00;
        value |= (b[2] << 16) & 0xff0000;
        value |= (b[3] << 24) & 0xff000000;
        return value;
    }

    /**
     * Keeps only the low 16 bits: 0xAAAA gives {0xAA, 0xAA}, and 0x12345 gives {0x45, 0x23},
     * dropping the rest.
     */
    public final static byte[] intTo2Bytes(int n) {
        byte[] b = new byte[2];
        b[0] = (byte) (n & 0xff);
        b[1] = (byte) (n >> 8 & 0xff);
        return b;
    }

    /**
     * The masks keep the result in the range 0–65535.
     */
    public final static int byte2ToInt(byte[] b) {
        int value = 0;
        value = b[0] & 0xff;
        value |= (b[1] << 8) & 0xff00;
        return value;
    }

    /**
     * Truncates to the low 8 bits, so 300 is stored as 44; byteToInt reads it back unsigned, in
     * the range 0–255.
     */
    public final static byte intToByte(int n) {
        return (byte) (n & 0xff);
    }

    public final static int byteToInt(byte b) {
        return b & 0xff;
    }

    /**
     * Packs four bytes: byte 0 holds sVersion in its low nibble and sApp in its high nibble, byte
     * 1 holds proto, byte 2 holds codecVersion, and byte 3 stays 0. Each compound |= casts back to
     * byte, so only the low 8 bits of each value survive; for example, sVersion 1 and sApp 2 give
     * byte 0 = 0x21.
     */
    public final static byte[] toMediaProto(int sVersion, int sApp, int proto, int codecVersion) {
        byte[] buf = new byte[4];
        buf[0] |= (sVersion & 0x0F);
        buf[0] |= (sApp << 4);
        buf[1] |= proto;
        buf[2] |= codecVersion;
        return buf;
    }

    /**
     * Renames only when the source exists; the boolean from renameTo is not passed back to the
     * caller.
     */
    public static void renameFile(String srcFilePath, String destFilePath) {
        File srcFile = new File(srcFilePath);
        if (srcFile.exists()) {//srcFile maybe be deleted , do nothings
            srcFile.renameTo(new File(destFilePath));
        }
    }
}
