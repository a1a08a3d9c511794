package net.galnelia.util.jersey;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.TimeZone;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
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
        assertEquals(Date.from(LocalDate.of(2020, 1, 2).atStartOfDay().toInstant(local)), converter.fromString("2020/1/2"));
        // ".5" is 500 ms
        Date expected = Date.from(Instant.parse("2020-01-01T18:04:05.500Z"));
        assertEquals(expected, converter.fromString("2020-01-02T03:04:05.5+09:00"));
        // a '+' sent unencoded in a query arrives as a space
        assertEquals(expected, converter.fromString("2020-01-02 03:04:05.5 09:00"));

        WebApplicationException e = assertThrows(WebApplicationException.class, () -> converter.fromString("tomorrow"));
        assertEquals(400, e.getResponse().getStatus());
        assertTrue(e.getResponse().getEntity().toString().contains("tomorrow"));
    }

    @Test
    void dateSerializerUsesDefaultZone() throws Exception {
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            ObjectMapper mapper = new ObjectMapper().registerModule(new SimpleModule().addSerializer(Date.class, new DateSerializer()));
            Date date = Date.from(Instant.parse("2020-01-01T18:04:05.500Z"));
            assertEquals("\"2020-01-02T03:04:05.5+09:00\"", mapper.writeValueAsString(date));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    void webApplicationResponse() {
        Response response = WebApplicationResponse._404_NOT_FOUND().getResponse();
        assertEquals(404, response.getStatus());
        assertEquals(MediaType.TEXT_PLAIN_TYPE, response.getMediaType());
        assertEquals("404 Not Found\n", response.getEntity());
    }
}
