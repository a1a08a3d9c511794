package net.galnelia.util.jersey;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * {@link Date} をシステムのタイムゾーンで ISO 8601 形式 (オフセット付き) の文字列として出力します。
 */
public class DateSerializer extends JsonSerializer<Date> {

    /**
     * @param date date to serialize
     * @param json generator used for outputting Json content
     * @param provider serializer provider
     */
    @Override
    public void serialize(Date date, JsonGenerator json, SerializerProvider provider) throws IOException, JsonProcessingException {
        long epochMilli = date.getTime();
        Instant instant = Instant.ofEpochMilli(epochMilli);
        // Uses the system zone's offset for that instant, daylight saving included.
        // ISO_OFFSET_DATE_TIME prints the fraction only when it is non-zero.
        ZonedDateTime zonedDateTime = ZonedDateTime.ofInstant(instant, ZoneId.systemDefault());
        String s = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(zonedDateTime);
        json.writeString(s);
    }
}
