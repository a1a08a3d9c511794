package net.galnelia.util.json.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * {@link Date} と java.time の日時を ISO 8601 形式の文字列で読み書きする Jackson モジュール.
 *
 */
public class JacksonDatetimeModule extends SimpleModule {

    private static final long serialVersionUID = 1L;

    /** java.time の読み込みを担うモジュール. */
    private final JavaTimeModule javaTimeModule = new JavaTimeModule();

    /**
     * コンストラクター
     */
    public JacksonDatetimeModule() {
        super("JacksonDatetimeModule");
        // toString() of these types is their ISO 8601 form, for example 2024-01-02T03:04:05+09:00.
        addSerializer(LocalDate.class, ToStringSerializer.instance);
        addSerializer(LocalTime.class, ToStringSerializer.instance);
        addSerializer(LocalDateTime.class, ToStringSerializer.instance);
        addSerializer(OffsetDateTime.class, ToStringSerializer.instance);
        addSerializer(OffsetTime.class, ToStringSerializer.instance);
        addSerializer(YearMonth.class, ToStringSerializer.instance);
        addSerializer(Date.class, new DateSerializer());
    }

    @Override
    public void setupModule(SetupContext context) {
        // JavaTimeModule reads the ISO 8601 text back. The serializers of this module are added
        // after it, so they take precedence over its timestamp output.
        javaTimeModule.setupModule(context);
        super.setupModule(context);
    }

    /**
     * {@link Date} をシステムのタイムゾーンのオフセット付き ISO 8601 形式で出力する.
     */
    private static class DateSerializer extends JsonSerializer<Date> {
        @Override
        public void serialize(Date value, JsonGenerator gen,
            SerializerProvider serializers) throws IOException {
            gen.writeString(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(
                value.toInstant().atZone(ZoneId.systemDefault())));
        }
    }
}
