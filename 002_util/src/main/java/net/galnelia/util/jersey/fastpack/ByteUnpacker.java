/*
 * Decodes a tagged binary stream where each value starts with one code byte: 0xff is null, 0x00
 * the empty string, other codes below 0xc0 a UTF-8 string with a one- or two-byte length,
 * 0xc0–0xdf a long, and 0xe0–0xf0 or 0xf8 a double. The generic read() dispatches on the code byte
 * and returns EOF.instance at end of stream, while the typed readers expect a value and throw
 * EOFException instead. Each public reader sets wasNull from the code byte, so a caller of a
 * primitive reader, which returns 0 for null, must check wasNull() right after the call. All
 * readers share one stream and one scratch buffer, so values must be read in the order they were
 * written.
 */
package net.galnelia.util.jersey.fastpack;

import java.nio.charset.Charset;

public class ByteUnpacker {

    /**
     * Code byte for the empty string; no length or data bytes follow it.
     */
    private static byte BYTE_STRING_EMPTY = (byte)0x0;
    /**
     * Largest length a two-byte string header can hold (14 bits), and also the size of buf, so any
     * such string fits.
     */
    private static int MAX_STRING_LENGTH = 0x3fff;

    /**
     * Int copies of range bounds let read() compare the unsigned code value, because as bytes
     * these constants are negative.
     */
    private static int INT_LONG_0 = 0xc0;

    /**
     * Codes 0xc0–0xcf encode the longs 0 to 15 in the code byte alone.
     */
    private static byte BYTE_LONG_0 = (byte)0xc0;
    private static byte BYTE_LONG_1 = (byte)0xc1;
    private static byte BYTE_LONG_2 = (byte)0xc2;
    private static byte BYTE_LONG_3 = (byte)0xc3;
    private static byte BYTE_LONG_4 = (byte)0xc4;
    private static byte BYTE_LONG_5 = (byte)0xc5;
    private static byte BYTE_LONG_6 = (byte)0xc6;
    private static byte BYTE_LONG_7 = (byte)0xc7;

    private static byte BYTE_LONG_8 = (byte)0xc8;
    private static byte BYTE_LONG_9 = (byte)0xc9;
    private static byte BYTE_LONG_10 = (byte)0xca;
    private static byte BYTE_LONG_11 = (byte)0xcb;
    private static byte BYTE_LONG_12 = (byte)0xcc;
    private static byte BYTE_LONG_13 = (byte)0xcd;
    private static byte BYTE_LONG_14 = (byte)0xce;
    private static byte BYTE_LONG_15 = (byte)0xcf;

    /**
     * -1 also fits in the code byte alone.
     */
    private static byte BYTE_LONG_N1 = (byte)0xd0;

    /**
     * Each of these is followed by a non-negative value in 1 to 8 bytes; the byte count is the
     * code minus 0xd0.
     */
    private static byte BYTE_LONG_NEXT1 = (byte)0xd1;
    private static byte BYTE_LONG_NEXT2 = (byte)0xd2;
    private static byte BYTE_LONG_NEXT3 = (byte)0xd3;
    private static byte BYTE_LONG_NEXT4 = (byte)0xd4;
    private static byte BYTE_LONG_NEXT5 = (byte)0xd5;
    private static byte BYTE_LONG_NEXT6 = (byte)0xd6;
    private static byte BYTE_LONG_NEXT7 = (byte)0xd7;
    private static byte BYTE_LONG_NEXT8 = (byte)0xd8;

    /**
     * Each of these is followed by the magnitude of a negative value in 1 to 7 bytes; the byte
     * count is the code minus 0xd8.
     */
    private static byte BYTE_LONG_NEXT1_N = (byte)0xd9;
    private static byte BYTE_LONG_NEXT2_N = (byte)0xda;
    private static byte BYTE_LONG_NEXT3_N = (byte)0xdb;
    private static byte BYTE_LONG_NEXT4_N = (byte)0xdc;
    private static byte BYTE_LONG_NEXT5_N = (byte)0xdd;
    private static byte BYTE_LONG_NEXT6_N = (byte)0xde;
    private static byte BYTE_LONG_NEXT7_N = (byte)0xdf;
    private static int INT_LONG_NEXT7_N = 0xdf;

    private static int INT_DOUBLE_0 = 0xe0;

    /**
     * Codes 0xe0–0xef encode the doubles 0.0 to 15.0 in the code byte alone.
     */
    private static byte BYTE_DOUBLE_0 = (byte)0xe0;
    private static byte BYTE_DOUBLE_1 = (byte)0xe1;
    private static byte BYTE_DOUBLE_2 = (byte)0xe2;
    private static byte BYTE_DOUBLE_3 = (byte)0xe3;
    private static byte BYTE_DOUBLE_4 = (byte)0xe4;
    private static byte BYTE_DOUBLE_5 = (byte)0xe5;
    private static byte BYTE_DOUBLE_6 = (byte)0xe6;
    private static byte BYTE_DOUBLE_7 = (byte)0xe7;

    private static byte BYTE_DOUBLE_8 = (byte)0xe8;
    private static byte BYTE_DOUBLE_9 = (byte)0xe9;
    private static byte BYTE_DOUBLE_10 = (byte)0xea;
    private static byte BYTE_DOUBLE_11 = (byte)0xeb;
    private static byte BYTE_DOUBLE_12 = (byte)0xec;
    private static byte BYTE_DOUBLE_13 = (byte)0xed;
    private static byte BYTE_DOUBLE_14 = (byte)0xee;
    private static byte BYTE_DOUBLE_15 = (byte)0xef;

    private static byte BYTE_DOUBLE_N1 = (byte)0xf0;
    private static int INT_DOUBLE_N1 = 0xf0;

    /**
     * Followed by the eight raw IEEE 754 bytes of a double; codes 0xf1–0xf7 have no meaning here.
     */
    private static byte BYTE_DOUBLE_NEXT8 = (byte)0xf8;

    /**
     * Null marker, recognised by every reader before any type check.
     */
    private static byte BYTE_NULL = (byte)0xff;

    private static Charset UTF8 = Charset.forName("UTF-8");



    /**
     * Read directly, one code byte per call, with no buffering in this class.
     */
    private java.io.InputStream in;
    /**
     * Scratch space reused by string and number decoding; its contents are only valid until the
     * next read.
     */
    private byte[] buf = new byte[MAX_STRING_LENGTH];
    /**
     * Outcome of the most recent read, kept until the next one.
     */
    private boolean wasNull;


    public ByteUnpacker(java.io.InputStream in) {
        this.in = in;
    }


    /**
     * True when the last read met the null marker; check it after readPrimitiveLong or
     * readPrimitiveDouble to tell null apart from 0.
     */
    public boolean wasNull() {
        return wasNull;
    }


    public Object read() throws java.io.IOException {
        int i = this.in.read();
        // end of stream is signalled by the EOF marker object
        if (i < 0) {
            // Returned before wasNull is updated, so at end of stream the flag keeps its previous
            // value.
            return EOF.instance;
        }
        byte code = (byte)i;

        // Set ahead of every other branch, so a non-null value clears a flag left over from an
        // earlier null.
        wasNull = code == BYTE_NULL;
        if (wasNull) {
            return null;
        }
        if (code == BYTE_STRING_EMPTY) {
            return "";
        } else if (code == BYTE_DOUBLE_NEXT8) {
            return this.readPrimitiveDouble(code);
        } else if ((code & 0x80) != 0) {
            // Top bits 10 (0x80–0xbf) mark a string whose length needs a second byte.
            if ((code & 0xC0) == 0x80) {
                return this.readString(code);
            } else {
                // Bytes are signed in Java, so the code is widened to 0–255 before the range
                // tests; as a byte, 0xc0 would compare as -64.
                int c = code & 0xFF;
                if (INT_LONG_0 <= c && c <= INT_LONG_NEXT7_N) {
                    return this.readPrimitiveLong(code);
                } else if (INT_DOUBLE_0 <= c && c <= INT_DOUBLE_N1) {
                    return this.readPrimitiveDouble(code);
                } else {
                    // Codes 0xf1–0xf7 and 0xf9–0xfe end up here.
                    throw new java.io.IOException("not object");
                }
            }
        } else {
            // 0x01–0x7f: the code itself is the byte length of a short string.
            return this.readString(code);
        }
    }


    /**
     * Accepts only a null or string code; a long or double code throws "not string", and end of
     * stream throws EOFException rather than returning the EOF marker.
     */
    public String readString() throws java.io.IOException {
        byte code = read(this.in);

        wasNull = code == BYTE_NULL;
        if (wasNull) {
            return null;
        } else {
            return this.readString(code);
        }
    }


    /**
     * A null marker yields 0, which only wasNull() tells apart from an encoded zero.
     */
    public long readPrimitiveLong() throws java.io.IOException {
        byte code = read(this.in);

        wasNull = code == BYTE_NULL;
        if (wasNull) {
            return 0;
        } else {
            return this.readPrimitiveLong(code);
        }
    }


    public Long readLong() throws java.io.IOException {
        byte code = read(this.in);

        wasNull = code == BYTE_NULL;
        if (wasNull) {
            return null;
        } else {
            return Long.valueOf(this.readPrimitiveLong(code));
        }
    }


    /**
     * A null marker yields 0.0, which only wasNull() tells apart from an encoded zero.
     */
    public double readPrimitiveDouble() throws java.io.IOException {
        byte code = read(this.in);

        wasNull = code == BYTE_NULL;
        if (wasNull) {
            return 0;
        } else {
            return this.readPrimitiveDouble(code);
        }
    }


    public Double readDouble() throws java.io.IOException {
        byte code = read(this.in);

        wasNull = code == BYTE_NULL;
        if (wasNull) {
            return null;
        } else {
            return Double.valueOf(this.readPrimitiveDouble(code));
        }
    }



    private String readString(byte code) throws java.io.IOException {
        if (code == BYTE_NULL) {
            return null;
        } else if (code == BYTE_STRING_EMPTY) {
            return "";
        } else {
            int len;
            if ((code & 0x80) == 0) {
                // Here code is 1–127, so len is positive.
                len = code;
            } else if ((code & 0xC0) == 0x80) {
                byte c = read(this.in);
                // Example: 0x81 followed by 0x02 gives (1 << 8) | 2 = 258 bytes; the largest
                // length, 0x3fff = 16383, exactly fills buf.
                len = (code & 0x3F) << 8 | (c & 0xFF);
            } else {
                throw new java.io.IOException("not string");
            }
            // The bytes are decoded into a new String, so buf is free for the next call.
            read(this.in, this.buf, 0, len);
            return new String(this.buf, 0, len, UTF8);
        }
    }


    private long readPrimitiveLong(byte code) throws java.io.IOException {
        if (code == BYTE_LONG_0) {
            return 0;
        } else if (code == BYTE_LONG_1) {
            return 1;
        } else if (code == BYTE_LONG_2) {
            return 2;
        } else if (code == BYTE_LONG_3) {
            return 3;
        } else if (code == BYTE_LONG_4) {
            return 4;
        } else if (code == BYTE_LONG_5) {
            return 5;
        } else if (code == BYTE_LONG_6) {
            return 6;
        } else if (code == BYTE_LONG_7) {
            return 7;
        } else if (code == BYTE_LONG_8) {
            return 8;
        } else if (code == BYTE_LONG_9) {
            return 9;
        } else if (code == BYTE_LONG_10) {
            return 10;
        } else if (code == BYTE_LONG_11) {
            return 11;
        } else if (code == BYTE_LONG_12) {
            return 12;
        } else if (code == BYTE_LONG_13) {
            return 13;
        } else if (code == BYTE_LONG_14) {
            return 14;
        } else if (code == BYTE_LONG_15) {
            return 15;
        } else if (code == BYTE_LONG_N1) {
            return -1;
        } else {
            // Clears the leading bytes so a short value read into the tail of buf is
            // zero-extended; buf[7] is always overwritten by the read below.
            this.buf[0] = 0;
            this.buf[1] = 0;
            this.buf[2] = 0;
            this.buf[3] = 0;
            this.buf[4] = 0;
            this.buf[5] = 0;
            this.buf[6] = 0;
            boolean isNegative = false;

            // Each branch right-aligns its bytes so buf[7] holds the lowest byte: 0xd2 then 0x01
            // 0x00 fills buf[6..7] and yields 256, while 0xda with the same bytes yields -256.
            if (code == BYTE_LONG_NEXT1) {
                read(this.in, this.buf, 7, 1);
            } else if (code == BYTE_LONG_NEXT2) {
                read(this.in, this.buf, 6, 2);
            } else if (code == BYTE_LONG_NEXT3) {
                read(this.in, this.buf, 5, 3);
            } else if (code == BYTE_LONG_NEXT4) {
                read(this.in, this.buf, 4, 4);
            } else if (code == BYTE_LONG_NEXT5) {
                read(this.in, this.buf, 3, 5);
            } else if (code == BYTE_LONG_NEXT6) {
                read(this.in, this.buf, 2, 6);
            } else if (code == BYTE_LONG_NEXT7) {
                read(this.in, this.buf, 1, 7);
            } else if (code == BYTE_LONG_NEXT8) {
                read(this.in, this.buf, 0, 8);
            } else if (code == BYTE_LONG_NEXT1_N) {
                isNegative = true;
                read(this.in, this.buf, 7, 1);
            } else if (code == BYTE_LONG_NEXT2_N) {
                isNegative = true;
                read(this.in, this.buf, 6, 2);
            } else if (code == BYTE_LONG_NEXT3_N) {
                isNegative = true;
                read(this.in, this.buf, 5, 3);
            } else if (code == BYTE_LONG_NEXT4_N) {
                isNegative = true;
                read(this.in, this.buf, 4, 4);
            } else if (code == BYTE_LONG_NEXT5_N) {
                isNegative = true;
                read(this.in, this.buf, 3, 5);
            } else if (code == BYTE_LONG_NEXT6_N) {
                isNegative = true;
                read(this.in, this.buf, 2, 6);
            } else if (code == BYTE_LONG_NEXT7_N) {
                isNegative = true;
                read(this.in, this.buf, 1, 7);
            } else {
                throw new java.io.IOException("not long");
            }

            // Assembles buf[0..7] as one big-endian long; masking with 0xff stops each byte's sign
            // from spreading into the higher bits.
            long l = (long)(this.buf[0] & 0xff) << 56
                    | (long)(this.buf[1] & 0xff) << 48
                    | (long)(this.buf[2] & 0xff) << 40
                    | (long)(this.buf[3] & 0xff) << 32
                    | (long)(this.buf[4] & 0xff) << 24
                    | (long)(this.buf[5] & 0xff) << 16
                    | (long)(this.buf[6] & 0xff) << 8
                    | (long)(this.buf[7] & 0xff) << 0;
            if (isNegative) {
                // The stored bytes are a magnitude, so the sign is applied only after assembly.
                l *= -1;
            }
            return l;
        }
    }


    private double readPrimitiveDouble(byte code) throws java.io.IOException {
        if (code == BYTE_DOUBLE_0) {
            return 0.0;
        } else if (code == BYTE_DOUBLE_1) {
            return 1.0;
        } else if (code == BYTE_DOUBLE_2) {
            return 2.0;
        } else if (code == BYTE_DOUBLE_3) {
            return 3.0;
        } else if (code == BYTE_DOUBLE_4) {
            return 4.0;
        } else if (code == BYTE_DOUBLE_5) {
            return 5.0;
        } else if (code == BYTE_DOUBLE_6) {
            return 6.0;
        } else if (code == BYTE_DOUBLE_7) {
            return 7.0;
        } else if (code == BYTE_DOUBLE_8) {
            return 8.0;
        } else if (code == BYTE_DOUBLE_9) {
            return 9.0;
        } else if (code == BYTE_DOUBLE_10) {
            return 10.0;
        } else if (code == BYTE_DOUBLE_11) {
            return 11.0;
        } else if (code == BYTE_DOUBLE_12) {
            return 12.0;
        } else if (code == BYTE_DOUBLE_13) {
            return 13.0;
        } else if (code == BYTE_DOUBLE_14) {
            return 14.0;
        } else if (code == BYTE_DOUBLE_15) {
            return 15.0;
        } else if (code == BYTE_DOUBLE_N1) {
            return -1.0;

        } else if (code == BYTE_DOUBLE_NEXT8) {
            // Only this code carries data; the eight bytes are the big-endian bit pattern that
            // Double.longBitsToDouble turns back into the value.
            read(this.in, this.buf, 0, 8);
            long l = (long)(this.buf[0] & 0xff) << 56
                    | (long)(this.buf[1] & 0xff) << 48
                    | (long)(this.buf[2] & 0xff) << 40
                    | (long)(this.buf[3] & 0xff) << 32
                    | (long)(this.buf[4] & 0xff) << 24
                    | (long)(this.buf[5] & 0xff) << 16
                    | (long)(this.buf[6] & 0xff) << 8
                    | (long)(this.buf[7] & 0xff) << 0;
            return Double.longBitsToDouble(l);
        } else {
            throw new java.io.IOException("not double");
        }
    }


    /**
     * Code-byte reader for the typed methods; unlike read(), end of stream is an error here
     * because a value was expected.
     */
    private static byte read(java.io.InputStream in) throws java.io.IOException {
        int c = in.read();
        if (c == -1) {
            throw new java.io.EOFException();
        }
        return (byte)c;
    }


    /**
     * InputStream.read may return fewer bytes than asked, so the loop keeps reading at the
     * advanced offset until len bytes are in buf or the stream ends; len 0 reads nothing.
     */
    private static void read(java.io.InputStream in, byte[] buf, int off, int len) throws java.io.IOException {
        while (len > 0) {
            int i = in.read(buf, off, len);
            if (i < 0) {
                throw new java.io.EOFException();
            }
            off += i;
            len -= i;
        }
    }
}
