/*
 * Serializes values into a compact tagged binary format on a caller-supplied OutputStream, each
 * value being one tag byte followed by zero or more payload bytes. Strings are length-prefixed
 * UTF-8. Longs and doubles use single-byte tags for a few small values, and otherwise a tag that
 * states how many payload bytes follow. Null is 0xFF for every type. Values are written back to
 * back with no separators, so a reader has to consume them in the same order, and each write
 * returns this so calls can be chained.
 */
package net.galnelia.util.jersey.fastpack;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class BytePacker {

    /**
     * An empty string is a single 0x00 byte, which a zero-length prefix would produce anyway.
     */
    private static byte[] BYTES_STRING_EMPTY = new byte[] { (byte) 0 };

    /**
     * 16383 is 0x3FFF, the largest byte count whose high six bits fit beside the 0x80 flag in the
     * two-byte string header, so that header's first byte stays within 0x80–0xBF, below the 0xC0
     * number tags.
     */
    private static int MAX_STRING_LENGTH = 16383;

    // Long

    private static byte[] BYTES_LONG_0 = new byte[] { (byte) (0xC0 + 0) };

    /**
     * Tags 0xC0–0xCF carry the values 0 to 15 in their low nibble with no payload; 1 is 0xC1.
     */
    private static byte[] BYTES_LONG_1 = new byte[] { (byte) (0xC0 + 1) };

    private static byte[] BYTES_LONG_2 = new byte[] { (byte) (0xC0 + 2) };

    private static byte[] BYTES_LONG_3 = new byte[] { (byte) (0xC0 + 3) };

    private static byte[] BYTES_LONG_4 = new byte[] { (byte) (0xC0 + 4) };

    private static byte[] BYTES_LONG_5 = new byte[] { (byte) (0xC0 + 5) };

    private static byte[] BYTES_LONG_6 = new byte[] { (byte) (0xC0 + 6) };

    private static byte[] BYTES_LONG_7 = new byte[] { (byte) (0xC0 + 7) };

    private static byte[] BYTES_LONG_8 = new byte[] { (byte) (0xC0 + 8) };

    private static byte[] BYTES_LONG_9 = new byte[] { (byte) (0xC0 + 9) };

    private static byte[] BYTES_LONG_10 = new byte[] { (byte) (0xC0 + 10) };

    private static byte[] BYTES_LONG_11 = new byte[] { (byte) (0xC0 + 11) };

    private static byte[] BYTES_LONG_12 = new byte[] { (byte) (0xC0 + 12) };

    private static byte[] BYTES_LONG_13 = new byte[] { (byte) (0xC0 + 13) };

    private static byte[] BYTES_LONG_14 = new byte[] { (byte) (0xC0 + 14) };

    private static byte[] BYTES_LONG_15 = new byte[] { (byte) (0xC0 + 15) };

    /**
     * -1 has its own payload-free tag 0xD0.
     */
    private static byte[] BYTES_LONG_N1 = new byte[] { (byte) (0xD0 + 0) };

    /**
     * Tags 0xD1–0xD8 mark a positive long followed by 1 to 8 big-endian bytes, the low nibble
     * giving the count.
     */
    private static byte[] BYTES_LONG_NEXT1 = new byte[] { (byte) (0xD0 + 1) };

    private static byte[] BYTES_LONG_NEXT2 = new byte[] { (byte) (0xD0 + 2) };

    private static byte[] BYTES_LONG_NEXT3 = new byte[] { (byte) (0xD0 + 3) };

    private static byte[] BYTES_LONG_NEXT4 = new byte[] { (byte) (0xD0 + 4) };

    private static byte[] BYTES_LONG_NEXT5 = new byte[] { (byte) (0xD0 + 5) };

    private static byte[] BYTES_LONG_NEXT6 = new byte[] { (byte) (0xD0 + 6) };

    private static byte[] BYTES_LONG_NEXT7 = new byte[] { (byte) (0xD0 + 7) };

    private static byte[] BYTES_LONG_NEXT8 = new byte[] { (byte) (0xD0 + 8) };

    /**
     * Tags 0xD9–0xDF mark a negative long whose magnitude follows in 1 to 7 big-endian bytes, 0xD9
     * meaning one byte.
     */
    private static byte[] BYTES_LONG_NEXT1_N = new byte[] { (byte) 0xD9 };

    private static byte[] BYTES_LONG_NEXT2_N = new byte[] { (byte) 0xDA };

    private static byte[] BYTES_LONG_NEXT3_N = new byte[] { (byte) 0xDB };

    private static byte[] BYTES_LONG_NEXT4_N = new byte[] { (byte) 0xDC };

    private static byte[] BYTES_LONG_NEXT5_N = new byte[] { (byte) 0xDD };

    private static byte[] BYTES_LONG_NEXT6_N = new byte[] { (byte) 0xDE };

    private static byte[] BYTES_LONG_NEXT7_N = new byte[] { (byte) 0xDF };

    /**
     * This is -(2^56 - 1); any negative value at or above it has a magnitude that fits in 7 bytes.
     */
    private static long N7BYTES_MAX = -0x00FFFFFFFFFFFFFFL;// 負数;

    // Double

    private static byte[] BYTES_DOUBLE_0 = new byte[] { (byte) (0xE0 + 0) };

    /**
     * Tags 0xE0–0xEF carry the whole-number doubles 0.0 to 15.0 with no payload.
     */
    private static byte[] BYTES_DOUBLE_1 = new byte[] { (byte) (0xE0 + 1) };

    private static byte[] BYTES_DOUBLE_2 = new byte[] { (byte) (0xE0 + 2) };

    private static byte[] BYTES_DOUBLE_3 = new byte[] { (byte) (0xE0 + 3) };

    private static byte[] BYTES_DOUBLE_4 = new byte[] { (byte) (0xE0 + 4) };

    private static byte[] BYTES_DOUBLE_5 = new byte[] { (byte) (0xE0 + 5) };

    private static byte[] BYTES_DOUBLE_6 = new byte[] { (byte) (0xE0 + 6) };

    private static byte[] BYTES_DOUBLE_7 = new byte[] { (byte) (0xE0 + 7) };

    private static byte[] BYTES_DOUBLE_8 = new byte[] { (byte) (0xE0 + 8) };

    private static byte[] BYTES_DOUBLE_9 = new byte[] { (byte) (0xE0 + 9) };

    private static byte[] BYTES_DOUBLE_10 = new byte[] { (byte) (0xE0 + 10) };

    private static byte[] BYTES_DOUBLE_11 = new byte[] { (byte) (0xE0 + 11) };

    private static byte[] BYTES_DOUBLE_12 = new byte[] { (byte) (0xE0 + 12) };

    private static byte[] BYTES_DOUBLE_13 = new byte[] { (byte) (0xE0 + 13) };

    private static byte[] BYTES_DOUBLE_14 = new byte[] { (byte) (0xE0 + 14) };

    private static byte[] BYTES_DOUBLE_15 = new byte[] { (byte) (0xE0 + 15) };

    /**
     * 0xF0 is -1.0; 0xF8 is followed by the 8 raw IEEE 754 bytes.
     */
    private static byte[] BYTES_DOUBLE_N1 = new byte[] { (byte) (0xF0 + 0) };

    private static byte[] BYTES_DOUBLE_NEXT8 = new byte[] { (byte) (0xF0 + 8) };

    // Others

    private static byte[] BYTES_NULL = new byte[] { (byte) 0xff };

    // ------------------------------------------------------------------------

    private static Charset UTF8 = Charset.forName("UTF-8");

    /**
     * This class never flushes or closes the stream; the caller does both.
     */
    private OutputStream out;

    /**
     * Scratch space shared by every multi-byte write, so concurrent calls on one instance would
     * overwrite each other's bytes.
     */
    private byte[] buf = new byte[8];

    /**
     * コンストラクタ
     */
    public BytePacker(OutputStream out) {
        this.out = out;
    }

    /**
     * null を書き込みます。
     * 
     * @return BytePacker
     * @throws IOException
     */
    public BytePacker writeNull() throws IOException {
        out.write(BYTES_NULL, 0, 1);
        return this;
    }

    // -------------------------------------------------------------------------

    public BytePacker writeString(String value) throws IOException {
        // Null (0xFF) and empty (0x00) stay distinct on the wire.
        if (value == null) {
            out.write(BYTES_NULL, 0, 1);
        } else if (value.length() == 0) {
            out.write(BYTES_STRING_EMPTY, 0, 1);
        } else {
            // The limits below count UTF-8 bytes, not characters; 50 three-byte characters make
            // 150 bytes and take the two-byte header.
            byte[] data = value.getBytes(UTF8);
            if (data.length < 127) {
                // write(int) emits only the low byte, so "abc" becomes 0x03 followed by the three
                // bytes, the length byte being 0x01–0x7E.
                out.write(data.length);
                out.write(data);
            } else {
                if (data.length > MAX_STRING_LENGTH) {
                    // Thrown before anything of this string is written, so the stream holds no
                    // partial value.
                    throw new IOException("string too long.");
                }
                // The high bits of the length go beside the 0x80 flag; for 300 bytes (0x12C) the
                // header is 0x81 0x2C.
                buf[0] = (byte) (0x80 | (data.length >> 8));
                buf[1] = (byte) (data.length);
                out.write(buf, 0, 2);
                out.write(data);
            }
        }
        return this;
    }

    // -------------------------------------------------------------------------

    public BytePacker writeLong(Long value) throws IOException {
        if (value == null) {
            out.write(BYTES_NULL, 0, 1);
        } else {
            // The primitive overload does all the encoding.
            writeLong(value.longValue());
        }
        return this;
    }

    public BytePacker writeLong(long value) throws IOException {
        // Values 0–15 and -1 match exactly in this chain and take one byte each; every other value
        // takes one of the three branches below.
        if (value == 0) {
            out.write(BYTES_LONG_0, 0, 1);
        } else if (value == 1) {
            out.write(BYTES_LONG_1, 0, 1);
        } else if (value == 2) {
            out.write(BYTES_LONG_2, 0, 1);
        } else if (value == 3) {
            out.write(BYTES_LONG_3, 0, 1);
        } else if (value == 4) {
            out.write(BYTES_LONG_4, 0, 1);
        } else if (value == 5) {
            out.write(BYTES_LONG_5, 0, 1);
        } else if (value == 6) {
            out.write(BYTES_LONG_6, 0, 1);
        } else if (value == 7) {
            out.write(BYTES_LONG_7, 0, 1);
        } else if (value == 8) {
            out.write(BYTES_LONG_8, 0, 1);
        } else if (value == 9) {
            out.write(BYTES_LONG_9, 0, 1);
        } else if (value == 10) {
            out.write(BYTES_LONG_10, 0, 1);
        } else if (value == 11) {
            out.write(BYTES_LONG_11, 0, 1);
        } else if (value == 12) {
            out.write(BYTES_LONG_12, 0, 1);
        } else if (value == 13) {
            out.write(BYTES_LONG_13, 0, 1);
        } else if (value == 14) {
            out.write(BYTES_LONG_14, 0, 1);
        } else if (value == 15) {
            out.write(BYTES_LONG_15, 0, 1);
        } else if (value == -1) {
            out.write(BYTES_LONG_N1, 0, 1);
        } else if (value > 0) {
            // Leading zero bytes are skipped; the nesting stops at buf[6], so at least one byte is
            // always kept. For 300 (0x012C) off is 6 and len is 2, giving 0xD2 0x01 0x2C; 16 gives
            // 0xD1 0x10.
            int off = 0;
            buf[0] = (byte) (value >> 56);
            buf[1] = (byte) (value >> 48);
            buf[2] = (byte) (value >> 40);
            buf[3] = (byte) (value >> 32);
            buf[4] = (byte) (value >> 24);
            buf[5] = (byte) (value >> 16);
            buf[6] = (byte) (value >> 8);
            buf[7] = (byte) (value >> 0);
            if (buf[0] == 0) {
                off++;
                if (buf[1] == 0) {
                    off++;
                    if (buf[2] == 0) {
                        off++;
                        if (buf[3] == 0) {
                            off++;
                            if (buf[4] == 0) {
                                off++;
                                if (buf[5] == 0) {
                                    off++;
                                    if (buf[6] == 0) {
                                        off++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            int len = 8 - off;
            // Since at least one byte is kept and off is at most 7, len is 1 to 8 and every case
            // has a tag.
            switch (len) {
            case 8:
                out.write(BYTES_LONG_NEXT8, 0, 1);
                break;
            case 7:
                out.write(BYTES_LONG_NEXT7, 0, 1);
                break;
            case 6:
                out.write(BYTES_LONG_NEXT6, 0, 1);
                break;
            case 5:
                out.write(BYTES_LONG_NEXT5, 0, 1);
                break;
            case 4:
                out.write(BYTES_LONG_NEXT4, 0, 1);
                break;
            case 3:
                out.write(BYTES_LONG_NEXT3, 0, 1);
                break;
            case 2:
                out.write(BYTES_LONG_NEXT2, 0, 1);
                break;
            case 1:
                out.write(BYTES_LONG_NEXT1, 0, 1);
                break;
            }
            out.write(buf, off, len);
        } else if (value >= N7BYTES_MAX) {
            // Negating cannot overflow, since value is at least -(2^56 - 1); the magnitude is
            // below 2^56, so buf[0] is always zero.
            value *= -1;
            int off = 0;
            buf[0] = (byte) (value >> 56);
            buf[1] = (byte) (value >> 48);
            buf[2] = (byte) (value >> 40);
            buf[3] = (byte) (value >> 32);
            buf[4] = (byte) (value >> 24);
            buf[5] = (byte) (value >> 16);
            buf[6] = (byte) (value >> 8);
            buf[7] = (byte) (value >> 0);
            if (buf[0] == 0) {
                off++;
                if (buf[1] == 0) {
                    off++;
                    if (buf[2] == 0) {
                        off++;
                        if (buf[3] == 0) {
                            off++;
                            if (buf[4] == 0) {
                                off++;
                                if (buf[5] == 0) {
                                    off++;
                                    if (buf[6] == 0) {
                                        off++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            int len = 8 - off;
            // With buf[0] zero, len is at most 7, so no eight-byte tag is needed here; -300
            // becomes 0xDA 0x01 0x2C and -2 becomes 0xD9 0x02.
            switch (len) {
            case 7:
                out.write(BYTES_LONG_NEXT7_N, 0, 1);
                break;
            case 6:
                out.write(BYTES_LONG_NEXT6_N, 0, 1);
                break;
            case 5:
                out.write(BYTES_LONG_NEXT5_N, 0, 1);
                break;
            case 4:
                out.write(BYTES_LONG_NEXT4_N, 0, 1);
                break;
            case 3:
                out.write(BYTES_LONG_NEXT3_N, 0, 1);
                break;
            case 2:
                out.write(BYTES_LONG_NEXT2_N, 0, 1);
                break;
            case 1:
                out.write(BYTES_LONG_NEXT1_N, 0, 1);
                break;
            }
            out.write(buf, off, len);
        } else {
            // Negatives below -(2^56 - 1), Long.MIN_VALUE included, are written as the full 8-byte
            // two's complement under 0xD8, the same tag that eight-byte positives use; the sign
            // bit of the first payload byte tells the two apart.
            buf[0] = (byte) (value >> 56);
            buf[1] = (byte) (value >> 48);
            buf[2] = (byte) (value >> 40);
            buf[3] = (byte) (value >> 32);
            buf[4] = (byte) (value >> 24);
            buf[5] = (byte) (value >> 16);
            buf[6] = (byte) (value >> 8);
            buf[7] = (byte) (value >> 0);
            out.write(BYTES_LONG_NEXT8, 0, 1);
            out.write(buf, 0, 8);
        }
        return this;
    }

    public BytePacker writeDouble(Double value) throws IOException {
        if (value == null) {
            out.write(BYTES_NULL, 0, 1);
        } else {
            // The primitive overload does all the encoding.
            writeDouble(value.doubleValue());
        }
        return this;
    }

    public BytePacker writeDouble(double value) throws IOException {
        // The comparisons are numeric, so -0.0 equals 0 and is written as 0xE0, and 15.0 becomes
        // 0xEF; NaN and fractional values fail every test and fall through to the raw path.
        if (value == 0) {
            out.write(BYTES_DOUBLE_0, 0, 1);
        } else if (value == 1) {
            out.write(BYTES_DOUBLE_1, 0, 1);
        } else if (value == 2) {
            out.write(BYTES_DOUBLE_2, 0, 1);
        } else if (value == 3) {
            out.write(BYTES_DOUBLE_3, 0, 1);
        } else if (value == 4) {
            out.write(BYTES_DOUBLE_4, 0, 1);
        } else if (value == 5) {
            out.write(BYTES_DOUBLE_5, 0, 1);
        } else if (value == 6) {
            out.write(BYTES_DOUBLE_6, 0, 1);
        } else if (value == 7) {
            out.write(BYTES_DOUBLE_7, 0, 1);
        } else if (value == 8) {
            out.write(BYTES_DOUBLE_8, 0, 1);
        } else if (value == 9) {
            out.write(BYTES_DOUBLE_9, 0, 1);
        } else if (value == 10) {
            out.write(BYTES_DOUBLE_10, 0, 1);
        } else if (value == 11) {
            out.write(BYTES_DOUBLE_11, 0, 1);
        } else if (value == 12) {
            out.write(BYTES_DOUBLE_12, 0, 1);
        } else if (value == 13) {
            out.write(BYTES_DOUBLE_13, 0, 1);
        } else if (value == 14) {
            out.write(BYTES_DOUBLE_14, 0, 1);
        } else if (value == 15) {
            out.write(BYTES_DOUBLE_15, 0, 1);
        } else if (value == -1) {
            out.write(BYTES_DOUBLE_N1, 0, 1);
        } else {
            // doubleToLongBits maps every NaN to one bit pattern; 0.5 has the bits
            // 0x3FE0000000000000 and is written as 0xF8 0x3F 0xE0 followed by six zero bytes.
            long v = Double.doubleToLongBits(value);
            buf[0] = (byte) (v >> 56);
            buf[1] = (byte) (v >> 48);
            buf[2] = (byte) (v >> 40);
            buf[3] = (byte) (v >> 32);
            buf[4] = (byte) (v >> 24);
            buf[5] = (byte) (v >> 16);
            buf[6] = (byte) (v >> 8);
            buf[7] = (byte) (v >> 0);
            out.write(BYTES_DOUBLE_NEXT8, 0, 1);
            out.write(buf, 0, 8);
        }
        return this;
    }
}
