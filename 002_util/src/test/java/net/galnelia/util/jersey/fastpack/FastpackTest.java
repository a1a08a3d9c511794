/*
 * Tests BytePacker and ByteUnpacker against each other: values written by the packer are read back
 * in the same order until EOF.instance. The values include null, strings of many lengths, longs
 * and doubles across their range, the typed readers with wasNull, and the error for a string that
 * is too long.
 */
package net.galnelia.util.jersey.fastpack;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class FastpackTest {

    @Test
    void roundTripThroughRead() throws IOException {
        // 16383 ASCII characters are 16383 UTF-8 bytes, the largest length the last test accepts.
        List<Object> values = new ArrayList<>(Arrays.asList(null, "", "short", "日本語".repeat(50), "x".repeat(16383),
                -1L, 300L, -300L, 0x1234567890L, -0x00FFFFFFFFFFFFFFL, -0x0100000000000000L, Long.MIN_VALUE, Long.MAX_VALUE,
                -1.0, 16.0, 3.25, -1e300, Double.NaN));
        // Adds 0 to 15 both as long and as double; the list comparison checks types, so 1L and 1.0
        // must each come back as what they were.
        for (long i = 0; i <= 15; i++) {
            values.add(i);
            values.add((double) i);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BytePacker packer = new BytePacker(out);
        for (Object v : values) {
            if (v instanceof Long) {
                packer.writeLong((Long) v);
            } else if (v instanceof Double) {
                packer.writeDouble((Double) v);
            } else {
                packer.writeString((String) v);
            }
        }

        ByteUnpacker unpacker = new ByteUnpacker(new ByteArrayInputStream(out.toByteArray()));
        List<Object> read = new ArrayList<>();
        // read() returns EOF.instance at the end rather than null, because null is itself a value
        // that can be read back.
        for (Object v; (v = unpacker.read()) != EOF.instance; ) {
            read.add(v);
        }
        // Double.equals treats NaN as equal to itself, so the NaN in the list can be compared
        // here.
        assertEquals(values, read);
    }

    @Test
    void typedReadersEndAndTooLongString() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The cast picks the Long overload for null; each write returns the packer, so the calls
        // chain.
        new BytePacker(out).writeLong((Long) null).writeDouble(2.5).writeString("é");
        ByteUnpacker unpacker = new ByteUnpacker(new ByteArrayInputStream(out.toByteArray()));
        // A null read as a primitive gives 0, and wasNull() tells it apart from a real 0.
        assertEquals(0, unpacker.readPrimitiveLong());
        assertTrue(unpacker.wasNull());
        assertEquals(2.5, unpacker.readPrimitiveDouble());
        assertFalse(unpacker.wasNull());
        assertEquals("é", unpacker.readString());
        assertSame(EOF.instance, unpacker.read());
        // At the end, the untyped read() gives EOF.instance, while the typed readLong throws
        // EOFException.
        assertThrows(EOFException.class, unpacker::readLong);

        // 8192 'é' are 16384 UTF-8 bytes, one more than the 16383 accepted above.
        assertThrows(IOException.class, () -> new BytePacker(new ByteArrayOutputStream()).writeString("é".repeat(8192)));
    }
}
