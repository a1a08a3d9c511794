/*
 * Sends HTTP requests to a web API through OkHttp and turns the JSON replies into Java values.
 * Static settings (URL, credentials, proxy, timeouts, pool sizes) are copied into a per-thread
 * Instance the first time a thread calls one of the static request methods. Each of those static
 * calls first resets that thread's Instance, so it starts a fresh request that is then chained on
 * the returned Instance. An Instance collects path segments, query parameters and either a JSON
 * body or form data, and createRequest turns them into a GET or POST that the get methods execute.
 * Scalar readers walk the Jackson token stream to the first scalar, while object readers hand the
 * parser to JsonObjectIterator, and one shared ObjectMapper and its factory serve every thread.
 */
package net.galnelia.util.rest.client;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Proxy;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.galnelia.util.json.jackson.JacksonDatetimeModule;

import okhttp3.Authenticator;
import okhttp3.ConnectionPool;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

/**
 * WebAPIサーバへのHTTP接続クラス.
 *
 */
public class Server {

    /** JsonシリアライザとJsonデシリアライザ. */
    private static ObjectMapper mapper;

    /** ストリーミング用ファクトリ. */
    private static JsonFactory factory;

    static {
        // The mapper is built once at class load and shared by all threads and instances;
        // Jackson's ObjectMapper may be used concurrently once configured, so all configuration
        // has to finish in this block before any request uses it.
        mapper = new ObjectMapper();
        // With FAIL_ON_UNKNOWN_PROPERTIES off, reply fields that the target class lacks are
        // skipped rather than raising an exception, so get and getList keep working when the
        // server sends extra fields.
        mapper.configure(
            DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // The module is registered on the same mapper, so query parameters, request bodies, form
        // values and reply parsing all use whatever date and time handling it supplies.
        JacksonDatetimeModule datetimeModule = new JacksonDatetimeModule();
        mapper.registerModule(datetimeModule);
        // The factory comes from the mapper, so the parsers it creates for reply bodies have this
        // mapper as their codec and share its configuration.
        factory = mapper.getFactory();
    }

    /**
     * インスタンスを複数生成可能にする.
     *
     * @return {@link Instance}
     */
    public static Instance newInstance() {
        // An instance made here starts with every setting unset and does not copy the static URL,
        // credentials or timeouts. Callers must set the URL themselves, and timeouts left unset
        // are 0, which OkHttp takes as no timeout.
        return new Instance();
    }

    /** データ型「application/json 文字コード=UTF-8」. */
    private static final MediaType APPLICATION_JSON
        = MediaType.parse("application/json; charset=utf-8");

    /** サーバのURL. */
    private static String url;

    /** ユーザー. */
    private static String username;

    /** パスワード. */
    private static String password;

    /** プロキシサーバ.  */
    private static Proxy proxy;

    /** 接続タイムアウト値. */
    private static long connectTimeoutValue = 10;

    /** 接続タイムアウト値単位. */
    private static TimeUnit connectTimeoutUnit = TimeUnit.SECONDS;

    /** 受信タイムアウト値. */
    private static long readTimeoutValue = 10;

    /** 受信タイムアウト値単位. */
    private static TimeUnit readTimeoutUnit = TimeUnit.SECONDS;

    /** 送信タイムアウト値. */
    private static long writeTimeoutValue = 10;

    /** 送信タイムアウト値単位. */
    private static TimeUnit writeTimeoutUnit = TimeUnit.SECONDS;

    /** コネクションプールの最大数. */
    private static int maxIdleConnections = 5;

    /** コネクションプールのタイムアウト時間値. */
    private static long keepAliveDurationValue = 5;

    /** コネクションプールのタイムアウト時間単位. */
    private static TimeUnit keepAliveDurationUnit = TimeUnit.MINUTES;

    /** コネクションプール. */
    private static ConnectionPool connectionPool;

    /** 内部インスタンス.  */
    private static ThreadLocal<Instance> instances
        = new ThreadLocal<Instance>() {

        // Runs once per thread, on that thread's first instances.get() from a static request
        // method. The copy is taken under the Server.class lock, the same monitor the static
        // synchronized setters use, so a thread never sees a three- or four-value setUrl half
        // applied. Static setter calls made later do not reach an Instance already created for a
        // thread; only threads that make their first call afterwards pick them up.
        @Override
        protected Instance initialValue() {
            Instance instance = new Instance();
            synchronized (Server.class) {
                instance.setUrl(url);
                instance.setUsername(username);
                instance.setPassword(password);
                instance.setProxy(proxy);
                // Timeouts are copied as value and unit pairs; unless the static setters ran
                // before this thread's first call, each is 10 seconds.
                instance.setConnectTimeout(
                    connectTimeoutValue, connectTimeoutUnit);
                instance.setReadTimeout(readTimeoutValue, readTimeoutUnit);
                instance.setWriteTimeout(writeTimeoutValue, writeTimeoutUnit);
                // The pool is created lazily by whichever thread arrives first and is then shared
                // by every thread's Instance, so idle connections are reused across threads. Once
                // it exists, later calls to the static setConnectionPool no longer affect it or
                // any new thread.
                if (connectionPool == null) {
                    connectionPool = new ConnectionPool(
                        maxIdleConnections, keepAliveDurationValue,
                        keepAliveDurationUnit);
                }
                // setConnectionPool also clears the instance's cached client, URL and
                // authorization; on a fresh instance those caches are empty anyway, so the client
                // is built on its first request.
                instance.setConnectionPool(connectionPool);
            }
            return instance;
        };
    };

    /**
     * URLを設定する
     *
     * @param url URL
     */
    public static synchronized void setUrl(
        String url, String username, String password) {
        // Replaces the URL and both credentials together under the class lock but leaves the proxy
        // as it was; the four-argument form also replaces the proxy.
        Server.url = url;
        Server.username = username;
        Server.password = password;
    }

    /**
     * URLを設定する
     *
     * @param url URL
     */
    public static synchronized void setUrl(
        String url, String username, String password, Proxy proxy) {
        // Same as the three-argument form, plus the proxy; a null proxy passed here is copied into
        // new thread instances as null.
        Server.url = url;
        Server.username = username;
        Server.password = password;
        Server.proxy = proxy;
    }

    /**
     * URLを設定する
     *
     * @param url URL
     */
    public static synchronized void setUrl(String url) {
        // Only the URL changes; like every static setter, it reaches a thread only if that thread
        // has not yet made its Instance.
        Server.url = url;
    }

    /**
     * ユーザー名を設定する.
     *
     * @param username ユーザー名
     */
    public static synchronized void setUsername(String username) {
        // Changes only the static value; a thread that already has an Instance keeps its own copy
        // of the earlier user name.
        Server.username = username;
    }

    /**
     * パスワードを設定する.
     *
     * @param password パスワード
     */
    public static synchronized void setPassword(String password) {
        // As with the user name, only threads whose Instance is created after this call send the
        // new password.
        Server.password = password;
    }

    /**
     * 接続タイムアウト値を設定する.
     *
     * @param value 値
     * @param unit  単位
     */
    public static synchronized void setConnectTimeout(
        long value, TimeUnit unit) {
        // The value is read in the given unit, e.g. (30, SECONDS) or (500, MILLISECONDS), and
        // reaches OkHttp when a thread's Instance builds its client in getClient.
        Server.connectTimeoutValue = value;
        Server.connectTimeoutUnit = unit;
    }

    /**
     * 受信タイムアウト値を設定する.
     *
     * @param value 値
     * @param unit  単位
     */
    public static synchronized void setReadTimeout(
        long value, TimeUnit unit) {
        // Read timeout, copied into new thread instances; same rules as the connect timeout.
        Server.readTimeoutValue = value;
        Server.readTimeoutUnit = unit;
    }

    /**
     * 送信タイムアウト値を設定する.
     *
     * @param value 値
     * @param unit  単位
     */
    public static synchronized void setWriteTimeout(
        long value, TimeUnit unit) {
        // Write timeout, copied into new thread instances; same rules as the connect timeout.
        Server.writeTimeoutValue = value;
        Server.writeTimeoutUnit = unit;
    }

    /**
     * コネクションプールを設定する.
     *
     * @param maxIdleConnections    コネクションプールの最大数
     * @param keepAliveDuration     タイムアウト時間値
     * @param timeUnit              タイムアウト単位
     */
    public static synchronized void setConnectionPool(
        int maxIdleConnections, long keepAliveDuration,
        TimeUnit timeUnit) {
        // These values are read only when the shared pool is first created in initialValue, or in
        // getClient for an instance whose own pool is still null, such as one from newInstance;
        // after the shared pool exists, this call changes nothing for thread instances.
        Server.maxIdleConnections = maxIdleConnections;
        Server.keepAliveDurationValue = keepAliveDuration;
        Server.keepAliveDurationUnit = timeUnit;
    }

    /**
     * パス要素を追加する(マルチスレッド専用).
     *
     * @param segment パス要素
     * @return {@link Instance}
     */
    public static Instance path(String segment) {
        // Every static request method begins with reset(), which discards any path, parameters,
        // body or form left from this thread's previous request but keeps its URL, credentials and
        // client. Calling a second static method in the middle of a chain therefore throws away
        // what the first added, so later calls belong on the returned Instance.
        return instances.get().reset().path(segment);
    }

    /**
     * パス要素を追加する(マルチスレッド専用).
     *
     * @param segments パス要素
     * @return {@link Instance}
     */
    public static Instance path(String... segments) {
        // A call with exactly one argument resolves to path(String), because Java tries
        // non-varargs overloads first; two or more arguments come here, and each one is added
        // without splitting on '/'.
        return instances.get().reset().path(segments);
    }

    /**
     * 文字列をシリアライズしてパラメータに追加する(マルチスレッド専用).
     *
     * @param name      変数名
     * @param value     変数値
     * @return {@link Instance}
     */
    public static Instance param(String name, String value) {
        // Instance has only param(String, Object), so every typed overload here ends in that one
        // method and the value is sent as its JSON text: the string abc goes out as "abc" with its
        // quotes, and the number 5 as 5.
        return instances.get().reset().param(name, value);
    }


    /**
     * 数値をシリアライズしてパラメータに追加する(マルチスレッド専用).
     *
     * @param name      変数名
     * @param value     変数値
     * @return {@link Instance}
     */
    public static Instance param(String name, Number value) {
        // A Number is written by the mapper, e.g. 2.5 becomes 2.5; a null Number is sent as the
        // text null.
        return instances.get().reset().param(name, value);
    }


    /**
     * 日時をシリアライズしてパラメータに追加する(マルチスレッド専用).
     *
     * @param name      変数名
     * @param value     変数値
     * @return {@link Instance}
     */
    public static Instance param(String name, Date value) {
        // A Date is written by the shared mapper, so its text depends on the mapper's settings and
        // registered module rather than on Date.toString().
        return instances.get().reset().param(name, value);
    }


    /**
     * 日時をシリアライズしてパラメータに追加する(マルチスレッド専用).
     *
     * @param name      変数名
     * @param value     変数値
     * @return {@link Instance}
     */
    public static Instance param(String name, LocalDateTime value) {
        // Date-time values are serialized by the mapper with the registered module, then
        // URL-encoded by OkHttp as one query value.
        return instances.get().reset().param(name, value);
    }


    /**
     * 日付をシリアライズしてパラメータに追加する(マルチスレッド専用).
     *
     * @param name      変数名
     * @param value     変数値
     * @return {@link Instance}
     */
    public static Instance param(String name, LocalDate value) {
        // Dates follow the same mapper path as the other date and time overloads.
        return instances.get().reset().param(name, value);
    }


    /**
     * 時間をシリアライズしてパラメータに追加する(マルチスレッド専用).
     *
     * @param name      変数名
     * @param value     変数値
     * @return {@link Instance}
     */
    public static Instance param(String name, LocalTime value) {
        // Times follow the same mapper path as the other date and time overloads.
        return instances.get().reset().param(name, value);
    }


    /**
     * オフセット付き日時をシリアライズしてパラメータに追加する(マルチスレッド専用).
     *
     * @param name      変数名
     * @param value     変数値
     * @return {@link Instance}
     */
    public static Instance param(String name, OffsetDateTime value) {
        // Offset date-times follow the same mapper path; the JSON text may contain characters such
        // as '+' that OkHttp percent-encodes in the query.
        return instances.get().reset().param(name, value);
    }


    /**
     * オブジェクトをシリアライズしてパラメータに追加する(マルチスレッド専用).
     *
     * @param name      変数名
     * @param value     変数値
     * @return {@link Instance}
     */
    public static Instance param(String name, Object value) {
        // Chosen only when the static type matches none of the other overloads, e.g. a List or a
        // bean, which becomes a JSON array or object sent as a single query value.
        return instances.get().reset().param(name, value);
    }


    /**
     * 時間をシリアライズしてパラメータに追加する(マルチスレッド専用).
     *
     * @param name      変数名
     * @param value     変数値
     * @return {@link Instance}
     */
    public static Instance param(String name, OffsetTime value) {
        // Offset times follow the same mapper path as the other date and time overloads.
        return instances.get().reset().param(name, value);
    }


    /**
     * 年月をシリアライズしてパラメータに追加する(マルチスレッド専用).
     *
     * @param name      変数名
     * @param value     変数値
     * @return {@link Instance}
     */
    public static Instance param(String name, YearMonth value) {
        // Year-months follow the same mapper path as the other date and time overloads.
        return instances.get().reset().param(name, value);
    }


    /**
     * リクエスト本文を追加する(マルチスレッド専用).
     *
     * @param body リクエスト本文(オブジェクト)
     * @return {@link Instance}
     * @throws JsonProcessingException JSONのシリアライズに失敗した。
     */
    public static Instance body(Object body) throws JsonProcessingException {
        // The object is serialized at once inside Instance.body, so a JsonProcessingException is
        // thrown here rather than when the request is sent.
        return instances.get().reset().body(body);
    }


    /**
     * リクエスト本文を追加する(マルチスレッド専用).
     *
     * @param body  リクエスト本文
     * @return {@link Instance}
     */
    public static Instance body(RequestBody body) {
        // A ready-made RequestBody keeps its own media type; it also clears form data, so the
        // request is posted with exactly this body.
        return instances.get().reset().body(body);
    }


    /**
     * multipart/form-data タイプのPOSTリクエストを構成する。
     *
     * @return {@link Instance}
     */
    public static Instance multipart() {
        // Only sets the multipart flag, which matters once form is called on the returned
        // Instance; a later static form call would reset the flag again.
        return instances.get().reset().multipart();
    }


    /**
     * フォームデータを追加する(マルチスレッド専用).
     *
     * @param key   キー
     * @param value 値
     * @return {@link Instance}
     * @throws JsonProcessingException JSONのシリアライズに失敗した。
     */
    public static Instance form(String key, Object value)
        throws JsonProcessingException {
        // Starts a form request; values are stored as objects and only serialized when
        // createRequest builds the body, so the declared JsonProcessingException is not thrown by
        // this call.
        return instances.get().reset().form(key, value);
    }

    /**
     * サーバから返された文字列をJSON形式でデシリアライズして返す。
     *
     * @param response サーバから応答
     * @return サーバから返された文字列
     * @throws JsonParseException
     * @throws IOException
     */
    protected static String getString(Response response)
        throws JsonParseException, IOException {
        // The parser reads straight from the body stream, so this must run while the response is
        // open; every caller shown here calls it inside its try-with-resources block.
        InputStream in = response.body().byteStream();
        JsonParser parser = factory.createParser(in);
        return getString(parser);
    }


    /**
     * パーサーから最初の値を文字列として返す。
     *
     * @param parser パーサー
     * @return サーバから返された文字列
     * @throws JsonParseException
     * @throws IOException
     */
    protected static String getString(JsonParser parser)
        throws JsonParseException, IOException {
        // Advances through tokens until the first scalar and returns it as text; structural tokens
        // such as START_OBJECT, START_ARRAY and FIELD_NAME fall to default and are skipped. For
        // {"id":42} the result is "42", for ["x","y"] it is "x", and an empty body gives null.
        String value = null;
        JsonToken token;
        while ((token = parser.nextToken()) != null) {
            // The break inside a case only leaves the switch, and the break after the switch then
            // ends the loop; default's continue skips that break and reads the next token.
            switch (token) {
            case VALUE_NUMBER_INT:
            case VALUE_NUMBER_FLOAT:
            case VALUE_STRING:
            case VALUE_TRUE:
            case VALUE_FALSE:
                // getValueAsString gives the JSON text of numbers and booleans, so 12 becomes "12"
                // and true becomes "true".
                value = parser.getValueAsString();
                break;

            // A JSON null ends the search with null, the same result as an empty body, so callers
            // cannot tell the two apart.
            case VALUE_NULL:
                value = null;
                break;

            default:
                continue;
            }

            break;
        }
        return value;
    }


    /**
     * サーバから返された真偽値をJSON形式でデシリアライズして返す。
     *
     * @param response サーバから応答
     * @return サーバから返された真偽値
     * @throws JsonParseException
     * @throws IOException
     */
    protected static Boolean getBoolean(Response response)
        throws JsonParseException, IOException {
        // Same stream-and-parser path as getString(Response), but the first scalar is read as a
        // Boolean.
        InputStream in = response.body().byteStream();
        JsonParser parser = factory.createParser(in);
        return getBoolean(parser);
    }


    /**
     * パーサーから最初の値を真偽値として返す。
     *
     * @param parser パーサー
     * @return サーバから返された真偽値
     * @throws JsonParseException
     * @throws IOException
     */
    protected static Boolean getBoolean(JsonParser parser)
        throws JsonParseException, IOException {
        // Same token walk as getString(JsonParser); only the conversion of the first scalar
        // differs.
        Boolean value = null;
        JsonToken token;
        while ((token = parser.nextToken()) != null) {
            switch (token) {
            case VALUE_NUMBER_INT:
            case VALUE_NUMBER_FLOAT:
                // A number is true when its int value is not zero, so 1 and -3 give true and 0
                // gives false.
                value = parser.getValueAsInt() != 0;
                break;

            case VALUE_STRING:
                {
                    // Strings are trimmed and lower-cased before the compare, so " TRUE " gives
                    // true. Any other text, such as "yes", leaves value null, and the break at the
                    // end of this case still exits the switch, after which the loop stops instead
                    // of looking further.
                    String s = parser.getValueAsString();
                    if (s != null) {
                        s = s.toLowerCase().trim();
                        if (s.equals("true")) {
                            value = true;
                            break;
                        } else if (s.equals("false")) {
                            value = false;
                            break;
                        }
                    }
                }
                break;

            case VALUE_TRUE:
                // JSON true and false map directly; a JSON null below yields null, which
                // getBoolean(boolean) turns into the caller's default.
                value = true;
                break;

            case VALUE_FALSE:
                value = false;
                break;

            case VALUE_NULL:
                value = null;
                break;

            default:
                continue;
            }

            break;
        }
        return value;
    }


    /**
     * サーバから返されたJSON形式の値を整数値でデシリアライズして返す。
     *
     * @param response サーバから応答
     * @return サーバから返された整数値
     * @throws JsonParseException
     * @throws IOException
     */
    protected static Integer getInteger(Response response)
        throws JsonParseException, IOException {
        // Same stream-and-parser path, reading the first scalar as an Integer.
        InputStream in = response.body().byteStream();
        JsonParser parser = factory.createParser(in);
        return getInteger(parser);
    }


    /**
     * パーサーから最初の値を整数値として返す。
     *
     * @param parser パーサー
     * @return サーバから返された整数値
     * @throws JsonParseException
     * @throws IOException
     */
    protected static Integer getInteger(JsonParser parser)
        throws JsonParseException, IOException {
        // Same token walk as the other readers; the first scalar found decides the result and ends
        // the loop.
        Integer value = null;
        JsonToken token;
        while ((token = parser.nextToken()) != null) {
            switch (token) {
            case VALUE_NUMBER_INT:
            case VALUE_NUMBER_FLOAT:
            case VALUE_STRING:
                // Jackson's getValueAsInt drops the fraction of a float (3.9 gives 3) and parses
                // string text, giving 0 when the text is not a number, so "42" gives 42 and "abc"
                // gives 0 rather than null.
                value = parser.getValueAsInt();
                break;

            case VALUE_TRUE:
                // Booleans map to numbers, true to 1 and false to 0, matching the conversion in
                // getBoolean.
                value = 1;
                break;

            case VALUE_FALSE:
                value = 0;
                break;

            case VALUE_NULL:
                value = null;
                break;

            default:
                continue;
            }

            break;
        }
        return value;
    }


    /**
     * サーバから返されたJSON形式の値を整数値でデシリアライズして返す。
     *
     * @param response サーバから応答
     * @return サーバから返された整数値
     * @throws JsonParseException
     * @throws IOException
     */
    protected static Long getLong(Response response)
        throws JsonParseException, IOException {
        // Same stream-and-parser path, reading the first scalar as a Long.
        InputStream in = response.body().byteStream();
        JsonParser parser = factory.createParser(in);
        return getLong(parser);
    }


    /**
     * パーサーから最初の値を整数値として返す。
     *
     * @param parser パーサー
     * @return サーバから返された整数値
     * @throws JsonParseException
     * @throws IOException
     */
    protected static Long getLong(JsonParser parser)
        throws JsonParseException, IOException {
        // Same token walk as getInteger, but with 64-bit values.
        Long value = null;
        JsonToken token;
        while ((token = parser.nextToken()) != null) {
            switch (token) {
            case VALUE_NUMBER_INT:
            case VALUE_NUMBER_FLOAT:
            case VALUE_STRING:
                // getValueAsLong follows the same rules as getValueAsInt, so 5000000000 keeps its
                // value here where an int could not hold it.
                value = parser.getValueAsLong();
                break;

            case VALUE_TRUE:
                value = 1L;
                break;

            case VALUE_FALSE:
                value = 0L;
                break;

            case VALUE_NULL:
                value = null;
                break;

            default:
                continue;
            }

            break;
        }
        return value;
    }


    /**
     * サーバから返されたJSON形式の値を浮動小数点数値でデシリアライズして返す。
     *
     * @param response サーバから応答
     * @return サーバから返された浮動小数点数値
     * @throws JsonParseException
     * @throws IOException
     */
    protected static Float getFloat(Response response)
        throws JsonParseException, IOException {
        // Same stream-and-parser path, reading the first scalar as a Float.
        InputStream in = response.body().byteStream();
        JsonParser parser = factory.createParser(in);
        return getFloat(parser);
    }


    /**
     * パーサーから最初の値を浮動小数点数値として返す。
     *
     * @param parser パーサー
     * @return サーバから返された浮動小数点数値
     * @throws JsonParseException
     * @throws IOException
     */
    protected static Float getFloat(JsonParser parser)
        throws JsonParseException, IOException {
        // Same token walk; every numeric path goes through double and is then narrowed to float.
        Float value = null;
        JsonToken token;
        while ((token = parser.nextToken()) != null) {
            switch (token) {
            case VALUE_NUMBER_INT:
                // Integer tokens are read as double and narrowed, so 7 becomes 7.0f and
                // 3000000000 stays 3.0E9f.
                value = (float) parser.getValueAsDouble();
                break;

            case VALUE_NUMBER_FLOAT:
            case VALUE_STRING:
                // Float tokens and numeric strings are read as double and narrowed, so "2.5" gives
                // 2.5f; Jackson's getValueAsDouble gives 0.0 for text that is not a number.
                value = (float) parser.getValueAsDouble();
                break;

            case VALUE_TRUE:
                value = 1f;
                break;

            case VALUE_FALSE:
                value = 0f;
                break;

            case VALUE_NULL:
                value = null;
                break;

            default:
                continue;
            }

            break;
        }
        return value;
    }


    /**
     * サーバから返された浮動小数点数値をJSON形式でデシリアライズして返す。
     *
     * @param response サーバから応答
     * @return サーバから返された浮動小数点数値
     * @throws JsonParseException
     * @throws IOException
     */
    protected static Double getDouble(Response response)
        throws JsonParseException, IOException {
        // Same stream-and-parser path, reading the first scalar as a Double.
        InputStream in = response.body().byteStream();
        JsonParser parser = factory.createParser(in);
        return getDouble(parser);
    }


    /**
     * パーサーから最初の値を浮動小数点数値として返す。
     *
     * @param parser パーサー
     * @return サーバから返された浮動小数点数値
     * @throws JsonParseException
     * @throws IOException
     */
    protected static Double getDouble(JsonParser parser)
        throws JsonParseException, IOException {
        // Same token walk as getFloat, without the narrowing to float.
        Double value = null;
        JsonToken token;
        while ((token = parser.nextToken()) != null) {
            switch (token) {
            case VALUE_NUMBER_INT:
                // Integer tokens are read as double, so 7 becomes 7.0 and 3000000000 stays 3.0E9.
                value = parser.getValueAsDouble();
                break;

            case VALUE_NUMBER_FLOAT:
            case VALUE_STRING:
                // Float tokens and numeric strings are read with getValueAsDouble, so "1e3" gives
                // 1000.0 and non-numeric text gives 0.0.
                value = parser.getValueAsDouble();
                break;

            case VALUE_TRUE:
                value = 1.0;
                break;

            case VALUE_FALSE:
                value = 0.0;
                break;

            case VALUE_NULL:
                value = null;
                break;

            default:
                continue;
            }

            break;
        }
        return value;
    }


    /**
     * 応答ヘッダから行数を取得する。
     *
     * @param response 応答オブジェクト
     * @return 行数(取得に失敗した場合は「-1」)
     */
    protected static int getRowCount(Response response) {
        // Reads the X-RowCount header: "120" gives 120, a missing or empty header gives -1, and
        // text such as "12a" makes parseInt throw, which the catch turns into -1. getIterable,
        // getIterator, getMapIterable and getMapIterator pass this count to JsonObjectIterator.
        try {
            String s = response.header("X-RowCount");
            if (s == null || s.isEmpty()) {
                return -1;
            }
            return Integer.parseInt(s);
        } catch (Exception e) {
        }
        return -1;
    }


    /**
     * 応答ヘッダから列数を取得する。
     *
     * @param response 応答オブジェクト
     * @return 列数(取得に失敗した場合は「-1」)
     */
    protected static int getColumnCount(Response response) {
        // Same parsing as getRowCount, but for the X-ColumnCount header; missing, empty or
        // non-numeric values give -1.
        try {
            String s = response.header("X-ColumnCount");
            if (s == null || s.isEmpty()) {
                return -1;
            }
            return Integer.parseInt(s);
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * オブジェクトをJSON文字列にシリアライズする.
     *
     * @param value オブジェクト
     * @return  JSON文字列に変換された値
     */
    private static String toJSON(Object value) {
        // Wraps the checked JsonProcessingException in a RuntimeException so param can be chained
        // without a throws clause; a value the mapper cannot serialize fails with an unchecked
        // exception at the param call.
        try {
            return mapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 認証を行うクラス.
     *
     */
    public static class BasicAuthenticator implements Authenticator {
        /** ユーザ名. */
        private String username;
        /** パスワード. */
        private String password;

        /**
         * Stores the credentials as given; the Basic header is computed anew on each authenticate
         * call.
         */
        public BasicAuthenticator(String username, String password) {
            this.username = username;
            this.password = password;
        }

        /**
         * OkHttp calls authenticate when a server answers with an authentication challenge; this
         * returns a copy of the failed request with a Basic Authorization header from the stored
         * credentials, and header() replaces any Authorization header the request already had
         * rather than adding a second.
         */
        @Override
        public Request authenticate(Route route, Response response)
            throws IOException {
            String credential = Credentials.basic(username, password);
            return response.request().newBuilder()
                .header("Authorization", credential)
                .build();
        }
    }

    /**
     * サーバ接続用のインスタンスです。
     *
     */
    public static class Instance {

        /** サーバのURL. */
        private String url;

        /** ユーザー. */
        private String username;

        /** パスワード. */
        private String password;

        /** プロキシサーバ.  */
        private Proxy proxy;

        /** 接続タイムアウト値. */
        private long connectTimeoutValue;

        /** 接続タイムアウト値単位. */
        private TimeUnit connectTimeoutUnit = TimeUnit.SECONDS;

        /** 受信タイムアウト値. */
        private long readTimeoutValue;

        /** 受信タイムアウト値単位. */
        private TimeUnit readTimeoutUnit = TimeUnit.SECONDS;

        /** 送信タイムアウト値. */
        private long writeTimeoutValue;

        /** 送信タイムアウト値単位. */
        private TimeUnit writeTimeoutUnit = TimeUnit.SECONDS;

        /** コネクションプール. */
        private ConnectionPool connectionPool;

        /** クライアント. */
        private OkHttpClient client;

        /** URL. */
        private HttpUrl httpUrl;

        /** ユーザ名/パスワードに基づく認証ヘッダ. */
        private String authorization;

        /** パス要素. */
        private List<String> pathSegments = new ArrayList<>();

        /** クエリーパラメータ. */
        private Map<String, String> queryParameters = new LinkedHashMap<>();

        /** リクエスト本文. */
        private RequestBody requestBody;

        /** マルチパートフォームデータ構築フラグ. */
        private boolean useMultipart;

        /** フォームデータ. */
        private Map<String, Object> formData;

        /**
         * コンストラクター
         */
        protected Instance() {
        }

        /**
         * URLを設定する
         *
         * @param url URL
         */
        public void setUrl(String url) {
            // Every connection setter clears the cached client, parsed URL and authorization
            // header, so the next request rebuilds whatever it needs from the new values; all
            // three caches are cleared even when the changed setting feeds only one of them.
            this.url = url;
            this.client = null;
            this.httpUrl = null;
            this.authorization = null;
        }

        /**
         * ユーザー名を設定する.
         *
         * @param username ユーザー名
         */
        public void setUsername(String username) {
            // The user name feeds the cached Basic header, so clearing authorization makes
            // createRequest encode the new credentials on the next request.
            this.username = username;
            this.client = null;
            this.httpUrl = null;
            this.authorization = null;
        }

        /**
         * パスワードを設定する.
         *
         * @param password パスワード
         */
        public void setPassword(String password) {
            // Same as the user name: the next request encodes the new password into a fresh
            // Authorization header.
            this.password = password;
            this.client = null;
            this.httpUrl = null;
            this.authorization = null;
        }

        /**
         * プロキシを設定する.
         *
         * @param proxy プロキシサーバ
         */
        public void setProxy(Proxy proxy) {
            // The proxy only reaches OkHttp through the client, which getClient rebuilds with it
            // on the next request.
            this.proxy = proxy;
            this.client = null;
            this.httpUrl = null;
            this.authorization = null;
        }

        /**
         * 接続タイムアウト値を設定する.
         *
         * @param value 値
         * @param unit  単位
         */
        public void setConnectTimeout(long value, TimeUnit unit) {
            // Connect timeout for this instance only; other threads' instances keep their own
            // values.
            this.connectTimeoutValue = value;
            this.connectTimeoutUnit = unit;
            this.client = null;
            this.httpUrl = null;
            this.authorization = null;
        }

        /**
         * 受信タイムアウト値を設定する.
         *
         * @param value 値
         * @param unit  単位
         */
        public void setReadTimeout(long value, TimeUnit unit) {
            // Read timeout for this instance only; the new client picks it up on the next request.
            this.readTimeoutValue = value;
            this.readTimeoutUnit = unit;
            this.client = null;
            this.httpUrl = null;
            this.authorization = null;
        }

        /**
         * 送信タイムアウト値を設定する.
         *
         * @param value 値
         * @param unit  単位
         */
        public void setWriteTimeout(long value, TimeUnit unit) {
            // Write timeout for this instance only; the new client picks it up on the next
            // request.
            this.writeTimeoutValue = value;
            this.writeTimeoutUnit = unit;
            this.client = null;
            this.httpUrl = null;
            this.authorization = null;
        }

        /**
         * コネクションプールを設定する.
         *
         * @param maxIdleConnections    コネクションプールの最大数
         * @param keepAliveDuration     タイムアウト時間値
         * @param timeUnit              タイムアウト単位
         */
        public void setConnectionPool(
            int maxIdleConnections, long keepAliveDuration,
            TimeUnit timeUnit) {
            // Builds a pool private to this instance instead of the shared one, so its connections
            // are not reused by other threads' instances.
            setConnectionPool(new ConnectionPool(
                maxIdleConnections, keepAliveDuration, timeUnit));
        }

        /**
         * コネクションプールを設定する.
         *
         * @param connectionPool    コネクションプール
         */
        public void setConnectionPool(ConnectionPool connectionPool) {
            // Handing one pool object to several instances lets them share connections; a null
            // pool makes getClient build one from Server's static pool settings.
            this.connectionPool = connectionPool;
            this.client = null;
            this.httpUrl = null;
            this.authorization = null;
        }

        /**
         * クライアントを取得する.
         *
         * @return クライアントオブジェクト
         */
        protected OkHttpClient getClient() {
            // The client is built lazily and cached until a setter clears it, so repeated requests
            // on one instance reuse the same OkHttpClient. A null pool is filled from Server's
            // static maxIdleConnections and keep-alive values, by default 5 idle connections kept
            // for 5 minutes.
            if (client == null) {
                if (connectionPool == null) {
                    connectionPool = new ConnectionPool(
                        maxIdleConnections, keepAliveDurationValue,
                        keepAliveDurationUnit);
                }
                // The builder starts from a default OkHttpClient's settings; a null proxy leaves
                // OkHttp to use its proxy selector.
                client = new OkHttpClient().newBuilder()
                    .connectTimeout(connectTimeoutValue, connectTimeoutUnit)
                    .readTimeout(readTimeoutValue, readTimeoutUnit)
                    .writeTimeout(writeTimeoutValue, writeTimeoutUnit)
                    .connectionPool(connectionPool)
                    .proxy(proxy).build();
            }
            return client;
        }

        /**
         * URLを取得する
         *
         * @return {@link HttpUrl}
         */
        protected HttpUrl getHttpUrl() {
            // The base URL is parsed once and cached until a setter clears it; createRequest
            // appends the per-request path segments after its own path, so a base path /api plus
            // path("users") gives /api/users.
            if (httpUrl == null) {
                httpUrl = HttpUrl.parse(url);
            }
            return httpUrl;
        }

        /**
         * インスタンスをリセットする.
         *
         * @return {@link Instance}
         */
        public Instance reset() {
            // Clears only what belongs to one request: the URL, credentials, timeouts, pool and
            // cached client survive, so the next request on this thread reuses them.
            pathSegments.clear();
            queryParameters.clear();
            requestBody = null;
            useMultipart = false;
            formData = null;
            return this;
        }

        /**
         * パス要素を追加する.
         *
         * @param segment パス要素
         * @return {@link Instance}
         */
        public Instance path(String segment) {
            // A segment with no '/' is added unchanged, so an empty string adds an empty segment;
            // otherwise it is split and the empty parts are dropped, so "/users//42/" adds "users"
            // and "42". A null segment throws NullPointerException at indexOf.
            if (segment.indexOf('/') < 0) {
                pathSegments.add(segment);
            } else {
                for (String s: segment.split("/")) {
                    if (s != null && s.length() > 0) {
                        pathSegments.add(s);
                    }
                }
            }
            return this;
        }

        /**
         * パス要素を追加する.
         *
         * @param segments パス要素
         * @return {@link Instance}
         */
        public Instance path(String... segments) {
            // Each element becomes exactly one segment, and OkHttp's addPathSegment
            // percent-encodes a '/' inside it, so path("a/b", "c") yields the segments a%2Fb and
            // c.
            for (String segment: segments) {
                pathSegments.add(segment);
            }
            return this;
        }


        /**
         * オブジェクトをシリアライズしてパラメータに追加する.
         * valueが null の場合はパラメータ文字列 "null" を設定する.
         *
         * @param name      変数名
         * @param value     変数値
         * @return {@link Instance}
         */
        public Instance param(String name, Object value) {
            // Query values live in a LinkedHashMap, so they go out in the order first added, and a
            // repeated name replaces the earlier value while keeping its original place; a null
            // value is sent as the text null, the same as JSON null.
            if (value == null) {
                queryParameters.put(name, "null");
            } else {
                queryParameters.put(name, Server.toJSON(value));
            }
            return this;
        }


        /**
         * リクエスト本文を追加する.
         *
         * @param body リクエスト本文(値)
         * @return {@link Instance}
         * @throws JsonProcessingException JSONのシリアライズに失敗した。
         */
        public Instance body(Object body)
            throws JsonProcessingException {
            // Serialized at once with the shared mapper and sent as UTF-8 application/json, e.g. a
            // map with id 3 becomes {"id":3}; a null body object becomes the text null.
            String json = Server.mapper.writeValueAsString(body);
            RequestBody requestBody
                = RequestBody.create(Server.APPLICATION_JSON, json);
            // Delegating also clears the form data, so body and form cancel each other and
            // whichever is called last decides what is posted.
            body(requestBody);
            return this;
        }


        /**
         * リクエスト本文を追加する.
         *
         * @param body リクエスト本文(値)
         * @return {@link Instance}
         */
        public Instance body(RequestBody body) {
            this.formData = null;
            this.requestBody = body;
            return this;
        }


        /**
         * multipart/form-data タイプのPOSTリクエストを構成する。
         *
         * @return {@link Instance}
         */
        public Instance multipart() {
            // The flag stays set until reset, even if body is called afterwards, but createRequest
            // reads it only when form data exists.
            useMultipart = true;
            return this;
        }


        /**
         * フォームデータを追加する.
         *
         * @param key   キー
         * @param value 値
         * @return {@link Instance}
         * @throws JsonProcessingException JSONのシリアライズに失敗した。
         */
        public Instance form(String key, Object value)
            throws JsonProcessingException {
            // Clearing requestBody makes form data win over an earlier body call; the map is
            // created on first use, keeps insertion order and replaces the value of a repeated
            // key.
            this.requestBody = null;
            if (this.formData == null) {
                this.formData = new LinkedHashMap<>();
            }
            // The value is stored as is. createRequest sends it as its JSON text, so a string
            // such as abc is sent with its quotes.
            this.formData.put(key, value);
            return this;
        }


        /**
         * リクエストを作成する.
         *
         * @return {@link Request}
         * @throws JsonProcessingException JSON編集に失敗した。
         */
        protected Request createRequest()
            throws JsonProcessingException {
            return createRequest((Map<String, String>) null);
        }

        /**
         * リクエストを作成する.
         * リクエスト本文またはフォームデータがある場合はPOST、それ以外はGETとなる.
         *
         * @param headers 要請ヘッダ
         * @return {@link Request}
         * @throws JsonProcessingException JSON編集に失敗した。
         */
        protected Request createRequest(Map<String, String> headers)
            throws JsonProcessingException {
            // URLを作成する
            HttpUrl.Builder urlBuilder = getHttpUrl().newBuilder();
            // Path segments are added after the base URL's own path in the order given, then query
            // parameters in map order; OkHttp encodes both, so JSON quotes or spaces in a value
            // are percent-encoded here.
            for (String pathSegment: pathSegments) {
                urlBuilder.addPathSegment(pathSegment);
            }
            for (Map.Entry<String, String> param:
                queryParameters.entrySet()) {
                urlBuilder.addQueryParameter(param.getKey(), param.getValue());
            }
            HttpUrl url = urlBuilder.build();

            // リクエストを構成する
            Request.Builder requestBuilder = new Request.Builder().url(url);
            // When either credential is set, Basic authentication is sent up front on every
            // request rather than after a challenge; the encoded header is cached until any setter
            // clears it.
            if (username != null || password != null) {
                if (authorization == null) {
                    authorization = Credentials.basic(username, password);
                }
                requestBuilder.header("Authorization", authorization);
            }
            // Caller headers are added with addHeader, so they append rather than replace, and an
            // Authorization entry here goes out next to the one set above.
            if (headers != null) {
                for (Map.Entry<String, String> header: headers.entrySet()) {
                    requestBuilder.addHeader(header.getKey(), header.getValue());
                }
            }

            // フォームをリクエスト本文として作成する.
            if (formData != null) {
                if (useMultipart) {
                    MultipartBody.Builder builder = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM);
                    for (Map.Entry<String, Object> e: formData.entrySet()) {
                        String name = e.getKey();
                        // Each part holds the JSON text of its value, so a string abc becomes
                        // "abc" with quotes and the number 7 becomes 7.
                        String json = Server.mapper.writeValueAsString(
                            e.getValue());
                        builder.addFormDataPart(name, json);
                    }
                    requestBody = builder.build();
                } else {
                    StringBuilder sb = new StringBuilder();
                    for (Map.Entry<String, Object> e: formData.entrySet()) {
                        try {
                            // Keys and JSON values are URL-encoded in UTF-8 and appended as
                            // &name=value, e.g. a=1 and b=x give &a=1&b=%22x%22.
                            String name = URLEncoder.encode(e.getKey(), "UTF-8");
                            String json = Server.mapper.writeValueAsString(
                                e.getValue());
                            String value = URLEncoder.encode(json, "UTF-8");
                            sb.append("&").append(name).append("=")
                                .append(value);
                        } catch (UnsupportedEncodingException e1) {
                        }
                    }
                    // Each pair starts with '&', so dropping the first character turns &a=1&b=2
                    // into a=1&b=2.
                    if (sb.length() > 0) {
                        sb.deleteCharAt(0);
                    }
                    requestBody = RequestBody.create(
                        MediaType.parse("application/x-www-form-urlencoded"),
                        sb.toString());
                }
            }

            // The method depends only on whether a body exists: a body or form data gives POST,
            // anything else gives GET.
            if (requestBody != null) {
                return requestBuilder.post(requestBody).build();
            } else {
                return requestBuilder.get().build();
            }
        }

        /**
         * サーバに要求を行う.
         *
         * @return サーバからの応答
         * @throws IOException
         * @throws HttpException HTTPエラーが発生した場合
         */
        public String get() throws IOException, HttpException {
            // The call runs synchronously on the calling thread, and try-with-resources closes the
            // response after its body has been read as a string. Any status outside 200 to 299
            // reads the error body and throws the exception from HttpException.byStatus, so the
            // server's error text reaches the caller.
            Request request = createRequest();
            try (Response response = getClient().newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw HttpException.byStatus(response.code(),
                        response.message(), response.body().string());
                }
                return response.body().string();
            }
        }


        /**
         * サーバに要求を行い文字列をデシリアライズして返す.
         *
         * @return サーバからの応答
         * @throws IOException
         * @throws HttpException HTTPエラーが発生した場合
         */
        public String getString() throws IOException, HttpException {
            // The body is parsed inside the try, while the stream is still open; the result is the
            // first scalar token, as in Server.getString(JsonParser).
            Request request = createRequest();
            try (Response response = getClient().newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw HttpException.byStatus(response.code(),
                        response.message(), response.body().string());
                }
                return Server.getString(response);
            }
        }

        /**
         * サーバに要求を行い文字列をデシリアライズして返す.
         *
         * @param def 既定値
         * @return サーバからの応答
         * @throws IOException
         * @throws HttpException HTTPエラーが発生した場合
         */
        public String getString(String def) throws IOException, HttpException {
            // An empty body and a JSON null both give null and so both return def; HTTP errors
            // still throw instead of returning def.
            String value = getString();
            if (value == null) {
                return def;
            }
            return value;
        }


        /**
         * サーバに要求を行い真偽値をデシリアライズして返す。
         *
         * @return サーバからの応答
         * @throws IOException
         * @throws HttpException HTTPエラーが発生した場合
         */
        public Boolean getBoolean() throws IOException, HttpException {
            // Same request and error handling as get(); the reply is read with Server.getBoolean.
            Request request = createRequest();
            try (Response response = getClient().newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw HttpException.byStatus(response.code(),
                        response.message(), response.body().string());
                }
                return Server.getBoolean(response);
            }
        }


        /**
         * サーバに要求を行い真偽値をデシリアライズして返す。
         *
         * @param def 既定値
         * @return サーバからの応答
         * @throws IOException
         * @throws HttpException HTTPエラーが発生した場合
         */
        public boolean getBoolean(boolean def)
            throws IOException, HttpException {
            // A null result, from an empty body, a JSON null or an unrecognised string, becomes
            // def before unboxing to a primitive.
            Boolean value = getBoolean();
            if (value == null) {
                return def;
            }
            return value;
        }


        /**
         * サーバに要求を行い整数値をデシリアライズして返す。
         *
         * @return サーバからの応答
         * @throws IOException
         * @throws HttpException HTTPエラーが発生した場合
         */
        public Integer getInt() throws IOException, HttpException {
            // Same request and error handling as get(); the reply is read with Server.getInteger.
            Request request = createRequest();
            try (Response response = getClient().newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw HttpException.byStatus(response.code(),
                        response.message(), response.body().string());
                }
                return Server.getInteger(response);
            }
        }


        /**
         * サーバに要求を行い整数値をデシリアライズして返す。
         *
         * @param def 既定値
         * @return サーバからの応答
         * @throws IOException
         * @throws HttpException HTTPエラーが発生した場合
         */
        public int getInt(int def) throws IOException, HttpException {
            // Only a null result falls back to def; a non-numeric string already became 0 in the
            // reader, so it returns 0, not def.
            Integer value = getInt();
            if (value == null) {
                return def;
            }
            return value;
        }


        /**
         * サーバに要求を行い整数値をデシリアライズして返す。
         *
         * @return サーバからの応答
         * @throws IOException
         * @throws HttpException HTTPエラーが発生した場合
         */
        public Long getLong() throws IOException, HttpException {
            // Same request and error handling as get(); the reply is read with Server.getLong.
            Request request = createRequest();
            try (Response response = getClient().newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw HttpException.byStatus(response.code(),
                        response.message(), response.body().string());
                }
                return Server.getLong(response);
            }
        }


        /**
         * サーバに要求を行い整数値をデシリアライズして返す。
         *
         * @param def 既定値
         * @return サーバからの応答
         * @throws IOException
         * @throws HttpException HTTPエラーが発生した場合
         */
        public long getLong(long def) throws IOException, HttpException {
            // A null result becomes def; other values come back as Server.getLong produced them.
            Long value = getLong();
            if (value == null) {
                return def;
            }
            return value;
        }


        /**
         * サーバに要求を行い単精度浮動小数点数値をデシリアライズして返す。
         *
         * @return サーバからの応答
         * @throws IOException
         * @throws HttpException HTTPエラーが発生した場合
         */
        public Float getFloat() throws IOException, HttpException {
            // Same request and error handling as get(); the reply is read with Server.getFloat.
            Request request = createRequest();
            try (Response response = getClient().newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw HttpException.byStatus(response.code(),
                        response.message(), response.body().string());
                }
                return Server.getFloat(response);
            }
        }


        /**
         * サーバに要求を行い単精度浮動小数点数値をデシリアライズして返す。
         *
         * @param def 既定値
         * @return サーバからの応答
         * @throws IOException
         * @throws HttpException HTTPエラーが発生した場合
         */
        public float getFloat(float def) throws IOException, HttpException {
            // A null result becomes def; other values come back as Server.getFloat produced them.
            Float value = getFloat();
            if (value == null) {
                return def;
            }
            return value;
        }


        /**
         * サーバに要求を行い倍精度浮動小数点数値をデシリアライズして返す。
         *
         * @return サーバからの応答
         * @throws IOException
         * @throws HttpException HTTPエラーが発生した場合
         */
        public Double getDouble() throws IOException, HttpException {
            // Same request and error handling as get(); the reply is read with Server.getDouble.
            Request request = createRequest();
            try (Response response = getClient().newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw HttpException.byStatus(response.code(),
                        response.message(), response.body().string());
                }
                return Server.getDouble(response);
            }
        }


        /**
         * サーバに要求を行い倍精度浮動小数点数値をデシリアライズして返す。
         *
         * @param def 既定値
         * @return サーバからの応答
         * @throws IOException
         * @throws HttpException HTTPエラーが発生した場合
         */
        public double getDouble(double def)
            throws IOException, HttpException {
            // A null result becomes def; other values come back as Server.getDouble produced them.
            Double value = getDouble();
            if (value == null) {
                return def;
            }
            return value;
        }


        /**
         * サーバに要求を行い、サーバから返された最初の値をデシリアライズして返す。
         *
         * @param returnType    値の型
         * @return サーバからの応答（最初の値）
         * @throws IOException
         * @throws HttpException HTTPエラーが発生した場合
         */
        public <T> T get(Class<T> returnType)
            throws IOException, HttpException {
            // Only the first item the iterator yields is read and returned, and any later content
            // is left unread when the response closes; when the iterator yields nothing, the
            // result is null.
            Request request = createRequest();
            try (Response response = getClient().newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw HttpException.byStatus(response.code(),
                        response.message(), response.body().string());
                }

                T value = null;
                InputStream in = response.body().byteStream();
                JsonParser parser = Server.factory.createParser(in);
                JsonObjectIterator<T> iterator
                    = new JsonObjectIterator<>(
                        returnType, Server.mapper, parser);
                if (iterator.hasNext()) {
                    value = iterator.next();
                }
                return value;
            }
        }


        /**
         * サーバに要求を行い、サーバから返されたオブジェクトリストをJSON形式でデシリアライズして返す。
         *
         * @param returnClass   オブジェクトの型
         * @return サーバから返されたオブジェクトリスト
         * @throws IOException
         * @throws HttpException HTTPエラーが発生した場合
         */
        public <T> List<T> getList(Class<T> returnClass)
            throws IOException, HttpException {
            // Every item is read into memory while the response is open, so the returned list does
            // not depend on the connection; an empty reply gives an empty list, not null.
            Request request = createRequest();
            try (Response response = getClient().newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw HttpException.byStatus(response.code(),
                        response.message(), response.body().string());
                }
                InputStream in = response.body().byteStream();
                JsonParser parser = Server.factory.createParser(in);
                JsonObjectIterator<T> iterator
                    = new JsonObjectIterator<>(
                        returnClass, Server.mapper, parser);
                List<T> list = new ArrayList<>();
                while (iterator.hasNext()) {
                    T item = iterator.next();
                    list.add(item);
                }
                return list;
            }
        }


        /**
         * サーバに要求を行い、サーバから返されたオブジェクトリストをJSON形式でデシリアライズしてイテラブルで返す。
         *
         * @param returnClass   オブジェクトの型
         * @return サーバから返されたオブジェクトのイテラブル
         * @throws IOException
         * @throws HttpException HTTPエラーが発生した場合
         */
        public <T> JsonObjectIterable<T> getIterable(Class<T> returnClass)
            throws IOException, HttpException {
            // The row count from the X-RowCount header, or -1, is handed to the iterator before it
            // is wrapped in a JsonObjectIterable.
            Request request = createRequest();
            try (Response response = getClient().newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw HttpException.byStatus(response.code(),
                        response.message(), response.body().string());
                }
                InputStream in = response.body().byteStream();
                JsonParser parser = Server.factory.createParser(in);
                JsonObjectIterator<T> iterator
                    = new JsonObjectIterator<>(
                        returnClass, Server.mapper, parser,
                        Server.getRowCount(response));
                return new JsonObjectIterable<>(iterator);
            }
        }


        /**
         * サーバに要求を行い、サーバから返されたオブジェクトリストをJSON形式でデシリアライズしてイテレーターで返す。
         *
         * @param returnClass   オブジェクトの型
         * @return サーバから返されたオブジェクトのイテレータ
         * @throws IOException
         * @throws HttpException HTTPエラーが発生した場合
         */
        public <T> JsonObjectIterator<T> getIterator(Class<T> returnClass)
            throws IOException, HttpException {
            // Like getIterable, but returns the JsonObjectIterator itself, built with the
            // X-RowCount value or -1.
            Request request = createRequest();
            try (Response response = getClient().newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw HttpException.byStatus(response.code(),
                        response.message(), response.body().string());
                }
                InputStream in = response.body().byteStream();
                JsonParser parser = Server.factory.createParser(in);
                return new JsonObjectIterator<>(
                        returnClass, Server.mapper, parser,
                        Server.getRowCount(response));
            }
        }


        /**
         * サーバに要求を行い、サーバから返されたMap形式の1行をJSON形式でデシリアライズして返す。
         *
         * @return サーバから返されたオブジェクト
         * ※サーバの応答に対象のデータが存在しない場合nullが返される
         * @throws IOException
         * @throws HttpException HTTPエラーが発生した場合
         */
        public Map<String, String> getMap()
            throws IOException, HttpException {
            // LinkedHashMap as the element class keeps each JSON object's key order; the first map
            // is returned, or null when the iterator yields nothing.
            Request request = createRequest();
            try (Response response = getClient().newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw HttpException.byStatus(response.code(),
                        response.message(), response.body().string());
                }

                Map<String, String> value = null;
                InputStream in = response.body().byteStream();
                JsonParser parser = Server.factory.createParser(in);
                JsonObjectIterator<Map<String, String>> iterator
                    = new JsonObjectIterator<>(
                        LinkedHashMap.class, Server.mapper, parser);
                if (iterator.hasNext()) {
                    value = iterator.next();
                }
                return value;
            }
        }


        /**
         * サーバに要求を行い、サーバから返されたMap形式のリストをJSON形式でデシリアライズして返す。
         *
         * @return サーバから返されたMapのリスト
         * @throws IOException
         * @throws HttpException HTTPエラーが発生した場合
         */
        public List<Map<String, String>> getMapList()
            throws IOException, HttpException {
            // Reads every map into a list while the response is open; an empty reply gives an
            // empty list.
            Request request = createRequest();
            try (Response response = getClient().newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw HttpException.byStatus(response.code(),
                        response.message(), response.body().string());
                }
                InputStream in = response.body().byteStream();
                JsonParser parser = Server.factory.createParser(in);
                JsonObjectIterator<Map<String, String>> iterator
                    = new JsonObjectIterator<>(
                        LinkedHashMap.class, Server.mapper, parser);
                List<Map<String, String>> list = new ArrayList<>();
                while (iterator.hasNext()) {
                    Map<String, String> item = iterator.next();
                    list.add(item);
                }
                return list;
            }
        }


        /**
         * サーバに要求を行い、サーバから返されたMap形式のリストをJSON形式でデシリアライズしてイテラブルで返す。
         *
         * @return サーバから返されたMap形式のイテラブル
         * @throws IOException
         * @throws HttpException HTTPエラーが発生した場合
         */
        public JsonObjectIterable<Map<String, String>> getMapIterable()
            throws IOException, HttpException {
            // Passes the X-RowCount value, or -1, to the map iterator and wraps it in a
            // JsonObjectIterable.
            Request request = createRequest();
            try (Response response = getClient().newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw HttpException.byStatus(response.code(),
                        response.message(), response.body().string());
                }
                InputStream in = response.body().byteStream();
                JsonParser parser = Server.factory.createParser(in);
                JsonObjectIterator<Map<String, String>> iterator
                    = new JsonObjectIterator<>(
                        LinkedHashMap.class, Server.mapper, parser,
                        Server.getRowCount(response));
                return new JsonObjectIterable<>(iterator);
            }
        }


        /**
         * サーバに要求を行い、サーバから返されたMap形式のリストをJSON形式でデシリアライズしてイテレーターで返す。
         *
         * @return サーバから返されたMap形式のイテレータ
         * @throws IOException
         * @throws HttpException HTTPエラーが発生した場合
         */
        public JsonObjectIterator<Map<String, String>> getMapIterator()
            throws IOException, HttpException {
            // Like getMapIterable, but returns the JsonObjectIterator itself, built with the
            // X-RowCount value or -1.
            Request request = createRequest();
            try (Response response = getClient().newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw HttpException.byStatus(response.code(),
                        response.message(), response.body().string());
                }
                InputStream in = response.body().byteStream();
                JsonParser parser = Server.factory.createParser(in);
                return new JsonObjectIterator<>(
                        LinkedHashMap.class, Server.mapper, parser,
                        Server.getRowCount(response));
            }
        }
    }
}
