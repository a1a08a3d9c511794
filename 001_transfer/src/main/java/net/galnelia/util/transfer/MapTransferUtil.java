package net.galnelia.util.transfer;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turns a string map into one line of text and back, for the fastpack string sent over the
 * sockets. Entries are joined with '&amp;' and each key is joined to its value with '='; keys and
 * values are URL-encoded in UTF-8, so the separators, non-ASCII text and empty strings survive. A
 * null value is written as the key alone.
 */
public class MapTransferUtil {

    /**
     * Returns null for a null map. Entries keep the map's iteration order.
     */
    public static String mapToString(Map<String, String> map) {
        if(map == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for(Map.Entry<String, String> entry : map.entrySet()) {
            if(sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8));
            if(entry.getValue() != null) {
                sb.append('=').append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
            }
        }
        return sb.toString();
    }

    /**
     * Returns null for a null string, and an empty map for an empty one. The map keeps the order
     * of the entries in the string.
     */
    public static Map<String, String> stringToMap(String s) {
        if(s == null) {
            return null;
        }
        Map<String, String> map = new LinkedHashMap<>();
        if(s.isEmpty()) {
            return map;
        }
        for(String entry : s.split("&", -1)) {
            int i = entry.indexOf('=');
            if(i < 0) {
                map.put(URLDecoder.decode(entry, StandardCharsets.UTF_8), null);
            }
            else {
                map.put(URLDecoder.decode(entry.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(entry.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

}
