/*
 * Runs Resource subclasses in a real Jetty server on a free loopback port and calls them over
 * HTTP. The same resources are mounted once with an InvocationHandlerBinder whose Recorder adds
 * each aspect call to the shared calls list, and once without it, so tests can compare the two.
 * The tests also cover Resource's JSON helpers, below() reading SQL from comments in its own
 * source, problem output, and query parameters read as JSON.
 */
package net.galnelia.util.jersey;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;

import net.galnelia.util.jersey.aspect.AspectHandler;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Deploys this file's resources in Jetty twice: under /aop with an AspectHandler bound, under
 * /plain without one. This source file itself is the deployed /WEB-INF/src file below() reads.
 */
class ResourceTest {
    /**
     * Synchronized because Recorder adds to it on Jetty's request threads while the test thread
     * reads it; each test clears it before it checks.
     */
    private static final List<Object> calls = Collections.synchronizedList(new ArrayList<>());
    private static final HttpClient client = HttpClient.newHttpClient();
    private static Server server;
    private static String base;

    @BeforeAll
    static void start(@TempDir java.nio.file.Path dir) throws Exception {
        java.nio.file.Path src = dir.resolve("WEB-INF/src/net/galnelia/util/jersey");
        Files.createDirectories(src);
        // The source is copied from a path relative to the working directory, so the tests must
        // run from the module's directory.
        Files.copy(Paths.get("src/test/java/net/galnelia/util/jersey/ResourceTest.java"), src.resolve("ResourceTest.java"));
        ServletContextHandler context = new ServletContextHandler();
        // Makes the temporary directory, with its WEB-INF/src copy, the servlet context's resource
        // base.
        context.setResourceBase(dir.toString());
        // Each servlet gets its own ResourceConfig from app(), so the binder registered here stays
        // out of the other one.
        context.addServlet(new ServletHolder(new ServletContainer(app().register(new InvocationHandlerBinder(new Recorder())))), "/aop/*");
        context.addServlet(new ServletHolder(new ServletContainer(app())), "/plain/*");
        // Port 0 takes any free port; the real port is read back from the connector after start.
        server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        server.setHandler(context);
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /**
     * Registers the classes one by one: Jersey 2.25's package scanning would also read this Java 17
     * test class, which its ASM cannot.
     */
    private static ResourceConfig app() {
        // JacksonConfig and JacksonParamConverterProvider make query parameters read as JSON; Res
        // and Last are the only resources.
        return new ResourceConfig(JacksonFeature.class, JacksonConfig.class, JacksonParamConverterProvider.class,
                Res.class, Last.class);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /**
     * Returns the response whatever its status; callers check the status themselves.
     */
    private static HttpResponse<String> get(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void jsonHelpers() throws Exception {
        // A single-entry map, so the JSON text has only one possible order.
        assertEquals("{\"a\":[1,2]}", Resource.toJsonString(Map.of("a", List.of(1, 2))));
        assertEquals(5L, Resource.fromJsonString(Long.class, "5"));
        // The JSON literal null gives null, as does a null string.
        assertNull(Resource.fromJsonString(Long.class, "null"));
        assertNull(Resource.fromJsonString(String.class, null));
    }

    @Test
    void belowAndPrintln() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Resource.println writes to System.out in this same JVM, so swapping the stream for the
        // request captures it; finally restores it even when the request fails.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        HttpResponse<String> response;
        try {
            response = get("/plain/r/below");
        } finally {
            System.setOut(out);
        }
        // Every line of the comment is trimmed: the two extra spaces before FROM are gone as well.
        assertEquals("SELECT *\nFROM t", response.body());
        assertTrue(buffer.toString(StandardCharsets.UTF_8).contains("below called"));
        // Each below() call takes the block comment that follows it: a one-line comment gives
        // "SELECT 1", and one whose closing mark has its own line gives "SELECT 2".
        assertEquals("SELECT 1,SELECT 2", get("/plain/r/below/short").body());
        assertEquals("ignored", get("/plain/last").body());
    }

    @Test
    void problemAsJson() throws Exception {
        HttpResponse<String> response = get("/plain/r/problem");
        // The null detail comes out as an empty string, and instance is filled with the request's
        // path.
        assertEquals(Map.of("code", 7, "title", "Title", "detail", "", "instance", "/plain/r/problem"),
                new ObjectMapper().readValue(response.body(), Map.class));
    }

    @Test
    void aspectHandler() throws Exception {
        calls.clear();
        // Order of the aspect calls: before, after, then returning with the value returned.
        assertEquals("hello", get("/aop/r/hello").body());
        assertEquals(List.of("before hello", "after hello", "returning hello"), calls);

        calls.clear();
        // Both mounts answer 409: InvocationHandler rethrows the resource's exception, so Jersey
        // answers it as it would without the handler; the calls come only from the /aop request.
        assertEquals(409, get("/plain/r/fail").statusCode());
        assertEquals(409, get("/aop/r/fail").statusCode());
        assertEquals(3, calls.size());
        assertEquals(List.of("before fail", "after fail"), calls.subList(0, 2));
        // onAfterThrowing received the resource's own WebApplicationException, not the reflection
        // wrapper.
        assertEquals(409, ((WebApplicationException) calls.get(2)).getResponse().getStatus());

        calls.clear();
        // Last implements AspectHandler.Ignore, so none of the aspect methods is called.
        assertEquals("ignored", get("/aop/last").body());
        assertEquals(List.of(), calls);
    }

    @Test
    void jsonQueryParameters() throws Exception {
        // A bare abc reads as the string abc; missing ids and n stay null, shown as "[]" and
        // "null".
        assertEquals("[abc] [] null", get("/plain/r/param?s=abc").body());
        // The quoted "abc" also gives abc; ids=[1,2] becomes the list [1, 2] with the sum 3.
        assertEquals("[abc] [1, 2]=3 3", get("/plain/r/param?s=%22abc%22&ids=%5B1,2%5D&n=3").body());
        // s=null is JSON null, so s is null and prints as "-".
        assertEquals("- [] null", get("/plain/r/param?s=null").body());
        // x is not a number, so Jersey answers 400 with a text naming the Integer type and the
        // value.
        HttpResponse<String> bad = get("/plain/r/param?n=x");
        assertEquals(400, bad.statusCode());
        assertEquals("400 Bad Request\r\n\r\nInvalid parameter as a Integer: x", bad.body());
    }

    /** Records the aspect calls; a thrown exception is recorded as itself. */
    static class Recorder implements AspectHandler {
        public void onBeforeExecution(Object target, Method method, Object[] args) {
            calls.add("before " + method.getName());
        }
        public void onAfterExecution(Object target, Method method, Object[] args) {
            calls.add("after " + method.getName());
        }
        public void onAfterReturning(Object target, Method method, Object[] args, Object returnValue) {
            calls.add("returning " + returnValue);
        }
        /**
         * Keeps the exception object itself, so a test can read its response status.
         */
        public void onAfterThrowing(Object target, Method method, Object[] args, Throwable e) {
            calls.add(e);
        }
    }

    /**
     * Extends Resource for below() and println; each method feeds one of the tests above.
     */
    @Path("r")
    public static class Res extends Resource {
        @GET @Path("hello")
        public String hello() {
            return "hello";
        }

        @GET @Path("fail")
        public String fail() {
            throw new WebApplicationException(409);
        }

        @GET @Path("problem") @Produces(MediaType.APPLICATION_JSON)
        public Problem problem() {
            return new Problem(7, "Title", null);
        }

        @GET @Path("param")
        public String param(@QueryParam("s") String s, @QueryParam("ids") List<Long> ids, @QueryParam("n") Integer n) {
            String list = "[]";
            if (ids != null) {
                long sum = 0;
                for (Long id : ids) {
                    sum += id;
                }
                list = ids + "=" + sum;
            }
            return (s == null ? "-" : "[" + s + "]") + " " + list + " " + n;
        }

        @GET @Path("below")
        public String below1() {
            println("below called");
            // The block comment below is what this call returns; changing it changes the body that
            // belowAndPrintln expects.
            String sql = below();
            /*
                SELECT *
                  FROM t
             */
            return sql;
        }

        @GET @Path("below/short")
        public String belowShort() {
            // Each call is paired with the block comment that comes right after it.
            String one = below();
            /* SELECT 1 */
            String two = below();
            /* SELECT 2
             */
            return one + "," + two;
        }
    }

    // Nothing but line comments may follow this resource's below() call.
    @Path("last")
    public static class Last extends Resource implements AspectHandler.Ignore {
        @GET
        public String get() {
            // With no block comment after the call, below() adds nothing, so the body is just
            // "ignored".
            return "ignored" + below();
        }
    }
}
