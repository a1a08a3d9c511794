/*
 * Tests several converters of the jersey package. DateParamConverter parses date parameters and
 * turns bad input into 400 responses. ResultSetMessageBodyWriter writes rows as JSON and closes
 * the connection when writing fails. DateSerializer writes dates in the default time zone, and
 * WebApplicationResponse builds plain-text error responses. Result sets come from H2 in-memory
 * databases.
 */
package net.galnelia.util.jersey;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.TimeZone;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

class ConvertersTest {

    @Test
    void dateParamConverter() {
        DateParamConverter converter = DateParamConverter.INSTANCE;
        // no zone given: the default zone's raw offset
        ZoneOffset local = ZoneOffset.ofTotalSeconds(TimeZone.getDefault().getRawOffset() / 1000);
        // Slashes and an unpadded month and day are accepted; a date without a time gives midnight
        // at that offset.
        assertEquals(Date.from(LocalDate.of(2020, 1, 2).atStartOfDay().toInstant(local)), converter.fromString("2020/1/2"));
        // ".5" is 500 ms
        Date expected = Date.from(Instant.parse("2020-01-01T18:04:05.500Z"));
        // 03:04:05.5 at +09:00 is 18:04:05.5 UTC on the day before.
        assertEquals(expected, converter.fromString("2020-01-02T03:04:05.5+09:00"));
        // a '+' sent unencoded in a query arrives as a space
        assertEquals(expected, converter.fromString("2020-01-02 03:04:05.5 09:00"));

        // Text that cannot be parsed gives a 400 response whose entity repeats the rejected value.
        WebApplicationException e = assertThrows(WebApplicationException.class, () -> converter.fromString("tomorrow"));
        assertEquals(400, e.getResponse().getStatus());
        assertTrue(e.getResponse().getEntity().toString().contains("tomorrow"));
        // matches the pattern, but out of range
        for (String bad : new String[] { "2020-13-45", "2020-01-02T03:04+99:00" }) {
            // Month 13, day 45 and an offset of +99:00 all end in a 400 response, not in some
            // other exception.
            assertEquals(400, assertThrows(WebApplicationException.class, () -> converter.fromString(bad)).getResponse().getStatus());
        }
    }

    @Test
    void resultSetAsJsonWritesSqlNullUnquoted() throws Exception {
        // One row: an integer, then NULLs typed as string, timestamp and boolean.
        ResultSet rs = DriverManager.getConnection("jdbc:h2:mem:")
                .createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY).executeQuery(
                "SELECT 1 AS ID, CAST(NULL AS VARCHAR) AS KIND, CAST(NULL AS TIMESTAMP) AS T, CAST(NULL AS BOOLEAN) AS B");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ResultSetMessageBodyWriter().writeTo(rs, ResultSet.class, ResultSet.class, new Annotation[0],
                MediaType.APPLICATION_JSON_TYPE, new MultivaluedHashMap<>(), out);
        // Non-null values are written as quoted strings, so the integer 1 becomes "1", while a SQL
        // NULL of any type is a bare null; each row sits on its own line inside the brackets.
        assertEquals("[\n{ \"ID\":\"1\", \"KIND\":null, \"T\":null, \"B\":null }\n]", out.toString("UTF-8"));
    }

    @Test
    void resultSetIsClosedWhenTheClientHasGone() throws Exception {
        // The connection is kept so the test can check afterwards that the writer closed it.
        Connection cn = DriverManager.getConnection("jdbc:h2:mem:");
        ResultSet rs = cn.createStatement().executeQuery("SELECT 1 AS ID");
        // Fails every write, as a stream to a client that has disconnected does.
        OutputStream gone = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("Broken pipe");
            }
        };
        assertThrows(IOException.class, () -> new ResultSetMessageBodyWriter().writeTo(rs, ResultSet.class, ResultSet.class,
                new Annotation[0], MediaType.APPLICATION_JSON_TYPE, new MultivaluedHashMap<>(), gone));
        // After the IOException, the writer has also closed the connection behind the result set.
        assertTrue(cn.isClosed());
    }

    @Test
    void dateSerializerUsesDefaultZone() throws Exception {
        // TimeZone.setDefault changes the zone for the whole JVM, so the old zone is restored in
        // finally; dateParamConverter reads the default zone too.
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            ObjectMapper mapper = new ObjectMapper().registerModule(new SimpleModule().addSerializer(Date.class, new DateSerializer()));
            Date date = Date.from(Instant.parse("2020-01-01T18:04:05.500Z"));
            // 18:04:05.5 UTC is written with the +09:00 offset of the default zone and the 500 ms
            // as ".5", which is the same text that dateParamConverter parses.
            assertEquals("\"2020-01-02T03:04:05.5+09:00\"", mapper.writeValueAsString(date));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    void webApplicationResponse() {
        // The body is the status line and a newline, sent as text/plain.
        Response response = WebApplicationResponse._404_NOT_FOUND().getResponse();
        assertEquals(404, response.getStatus());
        assertEquals(MediaType.TEXT_PLAIN_TYPE, response.getMediaType());
        assertEquals("404 Not Found\n", response.getEntity());
    }
}
