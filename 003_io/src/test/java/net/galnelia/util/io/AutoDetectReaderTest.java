/*
 * Tests AutoDetectReader's choice of charset on files written to a temporary directory: UTF-8 and
 * UTF-16LE text with a byte order mark, and Japanese text in Shift_JIS and EUC-JP without one. The
 * reader is used as an object and through its static readAllLines and readAll.
 */
package net.galnelia.util.io;

import static java.nio.charset.StandardCharsets.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutoDetectReaderTest {

    @TempDir
    Path dir;

    /**
     * Writes the mark and then the encoded text; an empty mark gives a file with no mark.
     */
    private Path write(String name, byte[] bom, byte[] text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(bom);
        out.write(text);
        return Files.write(dir.resolve(name), out.toByteArray());
    }

    @Test
    void unicodeWithByteOrderMark() throws Exception {
        String text = "Grüße, naïve café\nzweite Zeile";
        Path utf8 = write("utf8.txt", new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF }, text.getBytes(UTF_8));
        // The first line starts without U+FEFF, so the mark was consumed and not read as text.
        assertEquals(Arrays.asList("Grüße, naïve café", "zweite Zeile"), AutoDetectReader.readAllLines(utf8));

        // FF FE is the UTF-16 little-endian byte order mark.
        Path utf16 = write("utf16.txt", new byte[] { (byte) 0xFF, (byte) 0xFE }, text.getBytes(UTF_16LE));
        try (AutoDetectReader reader = new AutoDetectReader(utf16)) {
            assertEquals(UTF_16LE, reader.getCharset());
            assertEquals("Grüße, naïve café", reader.readLine());
        }
    }

    @Test
    void japanese() throws Exception {
        String text = "吾輩は猫である。名前はまだ無い。\nどこで生れたかとんと見当がつかぬ。"
                + "何でも薄暗いじめじめした所でニャーニャー泣いていた事だけは記憶している。\n";
        for (String name : new String[] { "Shift_JIS", "EUC-JP" }) {
            // There is no mark, so the charset can come only from the bytes of the text, and
            // isDetected() reports that it was found.
            Path path = write(name + ".txt", new byte[0], text.getBytes(name));
            try (AutoDetectReader reader = new AutoDetectReader(path)) {
                assertTrue(reader.isDetected());
                assertEquals(Charset.forName(name), reader.getCharset());
            }
            // The whole text comes back unchanged, line breaks and the final newline included.
            assertEquals(text, AutoDetectReader.readAll(path, 1000));
        }
    }
}
