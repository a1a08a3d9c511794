/*
 * Exercises the static Server client and its Instance builders against one MockWebServer that all
 * tests share. Each test queues canned responses, makes calls, then reads the recorded requests to
 * check the method, path, query, headers and body that were sent. Responses are served in the
 * order they were queued, so the enqueue arguments must follow the order of the calls.
 */
package net.galnelia.util.rest.client;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

class ServerTest {

    static MockWebServer server;

    /**
     * Held in a static field so the WARNING level is not lost if java.util.logging collects the
     * logger once nothing references it.
     */
    static final Logger LOG = Logger.getLogger(MockWebServer.class.getName());

    /**
     * Target of JSON mapping. The tests show public fields filled by key name, an unknown key such
     * as extra skipped, and an absent key leaving its field at its default.
     */
    public static class Item {
        public String name;
        public int count;
        public LocalDate day;
    }

    @BeforeAll
    static void start() throws Exception {
        LOG.setLevel(Level.WARNING);
        server = new MockWebServer();
        server.start();
        // Calls through the static Server resolve under /api/, so the expected paths below start
        // with /api/.
        Server.setUrl(server.url("/api/").toString());
    }

    @AfterAll
    static void stop() throws Exception {
        server.shutdown();
    }

    @BeforeEach
    void drain() throws Exception {
        // The thread test replaces the dispatcher, so a queue is restored. The loop then discards
        // recorded requests until a 10 ms poll finds none, so takeRequest sees only this test's
        // requests.
        server.setDispatcher(new QueueDispatcher());
        while (server.takeRequest(10, TimeUnit.MILLISECONDS) != null) {
        }
    }

    static void enqueue(String... bodies) {
        for (String body: bodies) {
            server.enqueue(new MockResponse().setBody(body));
        }
    }

    @Test
    void pathAndJsonQueryParameters() throws Exception {
        enqueue("plain text");
        // The space in a b becomes %20. Query values are written as JSON before URL encoding: abc
        // becomes %22abc%22, 5 stays 5, and null becomes the word null.
        assertEquals("plain text", Server.path("items/1").path("a b")
            .param("s", "abc").param("n", 5).param("z", null).get());
        RecordedRequest request = server.takeRequest();
        assertEquals("GET", request.getMethod());
        assertEquals("/api/items/1/a%20b?s=%22abc%22&n=5&z=null", request.getPath());
        assertNull(request.getHeader("Authorization"));
    }

    @Test
    void jsonBodyPost() throws Exception {
        enqueue("1");
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("name", "x");
        body.put("day", LocalDate.of(2024, 1, 2));
        // A body turns the call into a JSON POST. Map insertion order is kept, and getInt(0) reads
        // the reply 1.
        assertEquals(1, Server.body(body).path("save").getInt(0));
        RecordedRequest request = server.takeRequest();
        assertEquals("POST /api/save HTTP/1.1", request.getRequestLine());
        assertEquals("application/json; charset=utf-8", request.getHeader("Content-Type"));
        assertEquals("{\"name\":\"x\",\"day\":\"2024-01-02\"}", request.getBody().readUtf8());
    }

    @Test
    void formAndMultipartPost() throws Exception {
        enqueue("true", "true");
        // JSON first, then form encoding: x y becomes "x y" and then %22x+y%22.
        assertTrue(Server.form("a", "x y").form("n", 1).path("form").getBoolean());
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertTrue(request.getHeader("Content-Type").startsWith("application/x-www-form-urlencoded"));
        assertEquals("a=%22x+y%22&n=1", request.getBody().readUtf8());

        // Each part states its own length: the JSON text "v", quotes included, is 3 bytes, and 2
        // is 1 byte.
        assertTrue(Server.multipart().form("a", "v").form("n", 2).getBoolean());
        request = server.takeRequest();
        assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data; boundary="));
        String text = request.getBody().readUtf8();
        assertTrue(text.contains("name=\"a\"\r\nContent-Length: 3\r\n\r\n\"v\"\r\n"), text);
        assertTrue(text.contains("name=\"n\"\r\nContent-Length: 1\r\n\r\n2\r\n"), text);
    }

    @Test
    void basicAuthOnNewInstance() throws Exception {
        enqueue("\"ok\"");
        // The separate instance has its own URL and credentials, so its path is /other/me and not
        // under /api/.
        Server.Instance instance = Server.newInstance();
        instance.setUrl(server.url("/other").toString());
        instance.setUsername("user");
        instance.setPassword("pass");
        assertEquals("ok", instance.path("me").getString());
        RecordedRequest request = server.takeRequest();
        assertEquals("/other/me", request.getPath());
        // The expected value is the Basic scheme's encoding of the username and password set
        // above.
        assertEquals("Basic dXNlcjpwYXNz", request.getHeader("Authorization"));
    }

    @Test
    void scalarResults() throws Exception {
        // The fourteen bodies are consumed one per call below. A one-element array yields abc,
        // null falls back to def, the one-field object yields its string 12 as a long, the empty
        // body falls back to 3, and 3000000000, beyond int range, is still read as float and as
        // double.
        enqueue("[\"abc\"]", "null", "true", "\"yes\"", "42", "null",
            "{\"v\":\"12\"}", "", "1.5", "null", "7", "null", "3000000000", "3000000000");
        assertEquals("abc", Server.path("s").getString());
        assertEquals("def", Server.path("s").getString("def"));
        assertTrue(Server.path("b").getBoolean());
        assertFalse(Server.path("b").getBoolean(false));
        assertEquals(42, Server.path("i").getInt());
        assertEquals(7, Server.path("i").getInt(7));
        assertEquals(12L, Server.path("l").getLong());
        assertEquals(3L, Server.path("l").getLong(3L));
        assertEquals(1.5f, Server.path("f").getFloat());
        assertEquals(2.5f, Server.path("f").getFloat(2.5f));
        assertEquals(7.0, Server.path("d").getDouble());
        assertEquals(0.5, Server.path("d").getDouble(0.5));
        assertEquals(3e9f, Server.path("f").getFloat());
        assertEquals(3e9, Server.path("d").getDouble());
    }

    @Test
    void objectsListsIterablesAndMaps() throws Exception {
        String rows = "[{\"name\":\"a\",\"count\":1,\"day\":\"2024-01-02\",\"extra\":0},"
            + "{\"name\":\"b\",\"count\":2}]";
        enqueue("{\"name\":\"a\",\"count\":1,\"day\":\"2024-01-02\",\"extra\":0}", rows);
        // Only this response, which getIterable receives, carries X-RowCount, and size() is
        // asserted to be 2 before any element is read.
        server.enqueue(new MockResponse().setBody(rows).setHeader("X-RowCount", "2"));
        enqueue("[{\"id\":\"1\",\"name\":\"a\"}]", "[{\"id\":\"1\"},{\"id\":\"2\"}]", "[]");

        Item item = Server.path("one").get(Item.class);
        assertEquals("a", item.name);
        assertEquals(LocalDate.of(2024, 1, 2), item.day);

        List<Item> list = Server.path("list").getList(Item.class);
        assertEquals(2, list.size());
        assertEquals("b", list.get(1).name);
        assertEquals(2, list.get(1).count);

        JsonObjectIterable<Item> iterable = Server.path("list").getIterable(Item.class);
        assertEquals(2, iterable.size());
        List<String> names = new ArrayList<>();
        for (Item i: iterable) {
            names.add(i.name);
        }
        assertEquals(List.of("a", "b"), names);

        // A one-object array gives that object as a map, with keys in JSON order.
        Map<String, String> map = Server.path("map").getMap();
        assertEquals(List.of("id", "name"), new ArrayList<>(map.keySet()));
        assertEquals("a", map.get("name"));
        List<Map<String, String>> maps = Server.path("maps").getMapList();
        assertEquals("2", maps.get(1).get("id"));

        Iterator<Map<String, String>> empty = Server.path("none").getMapIterator();
        assertFalse(empty.hasNext());
    }

    @Test
    void errorStatusRaisesHttpException() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404).setBody("no such item"));
        // The 404 fails the call before mapping; the exception keeps the status code and raw body.
        HttpException e = assertThrows(HttpException.class,
            () -> Server.path("missing").getList(Item.class));
        assertEquals(404, e.getCode());
        assertEquals("no such item", e.getBody());
        assertEquals("Client Error", e.getMessage());
    }

    @Test
    void dateParametersAsIso8601() throws Exception {
        enqueue("");
        Instant instant = Instant.parse("2024-01-02T03:04:05.678Z");
        // The empty body gives null. The Date is parsed back with its offset, so only the instant
        // it denotes is fixed, not its zone or fraction format.
        assertNull(Server.param("at", Date.from(instant))
            .param("day", LocalDate.of(2024, 1, 2)).getString());
        RecordedRequest request = server.takeRequest();
        String at = request.getRequestUrl().queryParameter("at");
        assertTrue(at.startsWith("\"") && at.endsWith("\""), at);
        assertEquals(instant, OffsetDateTime.parse(at.substring(1, at.length() - 1)).toInstant());
        assertEquals("\"2024-01-02\"", request.getRequestUrl().queryParameter("day"));
    }

    @Test
    void threadsKeepTheirOwnPaths() throws Exception {
        // Echoes each path, so every reply shows the path its call built.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(request.getPath());
            }
        });
        ExecutorService executor = Executors.newFixedThreadPool(2);
        try {
            CountDownLatch ready = new CountDownLatch(2);
            List<Future<?>> futures = new ArrayList<>();
            for (String name: new String[] {"x", "y"}) {
                futures.add(executor.submit(() -> {
                    ready.countDown();
                    ready.await();
                    for (int k = 0; k < 20; k++) {
                        Server.Instance instance = Server.path(name);
                        // The yield lets the other thread run between the two path calls. The
                        // assertion then shows that the builder from path(name) is not changed by
                        // the other thread.
                        Thread.yield();
                        assertEquals("/api/" + name + "/" + k, instance.path("" + k).get());
                    }
                    return null;
                }));
            }
            for (Future<?> future: futures) {
                // get rethrows a worker's assertion failure inside ExecutionException; the 20 s
                // bound stops a hung call from blocking the test.
                future.get(20, TimeUnit.SECONDS);
            }
        } finally {
            executor.shutdownNow();
        }
    }
}
