/*
 * Turns request parameter text into a Date by matching year-month-day with an optional time,
 * seconds, fraction and offset. Missing time fields default to zero and a missing offset to the
 * JVM's raw offset. Any parse or range failure becomes a 400 response, and toString writes the
 * value back in ISO 8601 form.
 */
package net.galnelia.util.jersey;

import com.fasterxml.jackson.databind.util.ISO8601Utils;

import java.text.ParseException;
import java.time.DateTimeException;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ParamConverter;

public class DateParamConverter implements ParamConverter<Date> {
    /**
     * The converter keeps no per-call state, so this one instance can serve every parameter.
     */
    public static DateParamConverter INSTANCE = new DateParamConverter();

    /**
     * 年-月-日 (区切りは - または /) の後に、任意で [ T]時:分[:秒][.ミリ秒][タイムゾーン] が続く形式
     */
    private static final Pattern DATETIME = Pattern.compile("(\\d{1,4})[-/](\\d{1,2})[-/](\\d{1,2})(?:|(?:[ T](\\d{1,2}):(\\d{1,2})(?:|(?::(\\d{1,2})))(?:|(?:\\.(\\d{1,3})))(?:|(?:([^:\\.].*)))))");

    /**
     * The default zone's raw offset leaves out daylight saving, so a raw offset of 3600000 ms
     * always gives +01:00.
     */
    private static final ZoneOffset DEFAULT_OFFSET = ZoneOffset.ofTotalSeconds(TimeZone.getDefault().getRawOffset() / 1000);

    @Override
    public Date fromString(String value) {
        try {
            return parse(value);
        } catch (ParseException | DateTimeException e) {
            e.printStackTrace();
            //リクエストのパラメータの誤りなので
            Response response = Response.status(Response.Status.BAD_REQUEST).entity("Invalid parameter: " + value + " (" + e.getMessage() + ")").build();
            throw new WebApplicationException(response);
        }
    }

    @Override
    public String toString(Date value) {
        return ISO8601Utils.format(value);
    }

    /**
     * Null or empty text yields null rather than an error, so an absent parameter stays unset.
     */
    public static Date parse(String dateString) throws ParseException {
        if (dateString == null || dateString.isEmpty()) return null;

        int yyyy;
        int MM;
        int dd;
        int HH = 0;
        int mm = 0;
        int ss = 0;
        int SSS = 0;
        int nano = 0;
        ZoneOffset offset = DEFAULT_OFFSET;

        Matcher m = DATETIME.matcher(dateString);
        if (m.matches()) {
            yyyy = Integer.parseInt(m.group(1));
            MM = Integer.parseInt(m.group(2));
            dd = Integer.parseInt(m.group(3));
            if (m.group(4) != null) {
                HH = Integer.parseInt(m.group(4));
                mm = Integer.parseInt(m.group(5));
            }
            if (m.group(6) != null) {
                ss = Integer.parseInt(m.group(6));
            }
            /** ミリ秒の取り出し：ミリ秒なので必ず3桁になる様に調整 */
            if (m.group(7) != null) {
                // The fraction is padded and cut to three digits, so ".5" becomes 500 ms (nano
                // 500000000) and ".12" becomes 120 ms.
                SSS = Integer.parseInt((m.group(7) + "000").substring(0,3));
                nano = SSS * 1000000;
            }
            if (m.group(8) != null) {
                String tz = m.group(8);
                // A leading space is read as a plus sign, so " 09:00" becomes "+09:00" before
                // ZoneOffset.of parses it.
                if (tz.charAt(0) == ' ') {
                    tz = '+' + tz.substring(1);
                }
                offset = ZoneOffset.of(tz);
            }

            // Out-of-range fields such as month 13, and an offset ZoneOffset.of rejects, throw
            // DateTimeException rather than ParseException; fromString answers both with 400.
            OffsetDateTime datetime = OffsetDateTime.of(yyyy, MM, dd, HH, mm, ss, nano, offset);
            return Date.from(datetime.toInstant());
        } else {
            // Text outside the pattern, such as "2020.1.2", fails here with error offset 0.
            throw new ParseException(dateString, 0);
        }
    }

}
