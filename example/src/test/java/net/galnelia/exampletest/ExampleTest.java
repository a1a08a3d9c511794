/*
 * Starts the example web application in an embedded Jetty on a free port, with the plus
 * configurations that bind jetty-env.xml's entries, then drives it over HTTP. It covers the pet
 * list as JSON and as a fastpack stream, the FreeMarker page, the REST client's find with its log
 * files, and a duplicate POST answered with a 409 Problem. All tests share the one server and base
 * URL set up before them.
 */
package net.galnelia.exampletest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.galnelia.example.PetResource.Pet;
import net.galnelia.util.jersey.fastpack.ByteUnpacker;
import net.galnelia.util.jersey.fastpack.EOF;
import net.galnelia.util.jersey.log.FileManager;

/**
 * The example web application in Jetty, through its web.xml and jetty-env.xml, as jetty:run
 * deploys it.
 */
class ExampleTest {

    static Server server;
    static String base;

    @BeforeAll
    static void start() throws Exception {
        // Makes java.io.tmpdir too, which Jetty needs for its work folder.
        FileManager.TMP_DIR.mkdirs();
        // Port 0 lets the system choose a free port; the real one is read back from the first
        // connector after start.
        server = new Server(0);
        WebAppContext webapp = new WebAppContext();
        webapp.setContextPath("/");
        // Files are served from src/main/webapp first, then from target/webapp.
        webapp.setBaseResource(new ResourceCollection(Resource.newResource("src/main/webapp"), Resource.newResource("target/webapp")));
        // The test's class path is searched before the webapp's, so the application and the test
        // share the same library classes.
        webapp.setParentLoaderPriority(true);
        // EnvConfiguration reads WEB-INF/jetty-env.xml and PlusConfiguration binds its entries;
        // without them ExampleApplication's lookup of jdbc/datasource fails.
        Configuration.ClassList.setServerDefault(server).addAfter("org.eclipse.jetty.webapp.FragmentConfiguration",
                "org.eclipse.jetty.plus.webapp.EnvConfiguration", "org.eclipse.jetty.plus.webapp.PlusConfiguration");
        server.setHandler(webapp);
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        // Points the REST client's static Server at this Jetty, so its path(...) calls reach it.
        net.galnelia.util.rest.client.Server.setUrl(base);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    static HttpURLConnection open(String path) throws Exception {
        return (HttpURLConnection) new URL(base + path).openConnection();
    }

    static String body(HttpURLConnection c) throws Exception {
        // For status 400 and above, getInputStream throws, so the body is read from the error
        // stream instead.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void resultSetAsJsonAndFastpack() throws Exception {
        HttpURLConnection c = open("/pets");
        assertEquals(200, c.getResponseCode());
        // The headers give the count of the two rows and three columns in PET.
        assertEquals("2", c.getHeaderField("X-RowCount"));
        assertEquals("3", c.getHeaderField("X-ColumnCount"));
        // Every value, ID included, comes back as a JSON string.
        assertEquals("[\n{ \"ID\":\"1\", \"NAME\":\"Tama\", \"KIND\":\"cat\" },\n{ \"ID\":\"2\", \"NAME\":\"Pochi\", \"KIND\":\"dog\" }\n]", body(c));

        c = open("/pets");
        c.setRequestProperty("X-DirectSQLite", "1");
        // The X-DirectSQLite header switches the same resource to a binary stream.
        assertEquals("application/octet-stream", c.getContentType());
        List<Object> values = new ArrayList<>();
        try (InputStream in = c.getInputStream()) {
            ByteUnpacker unpacker = new ByteUnpacker(in);
            // Reads until the unpacker returns its EOF marker object.
            for (Object o = unpacker.read(); !(o instanceof EOF); o = unpacker.read()) {
                values.add(o);
            }
        }
        // The stream begins with the column count 3, then each column name followed by a numeric
        // code, then the row values in order; numbers arrive as Long.
        assertEquals(Arrays.asList(3L, "ID", 0x4CL, "NAME", 0x53L, "KIND", 0x53L, 1L, "Tama", "cat", 2L, "Pochi", "dog"), values);
    }

    @Test
    void templatePage() throws Exception {
        HttpURLConnection c = open("/pets/page");
        assertEquals(200, c.getResponseCode());
        assertTrue(c.getContentType().startsWith("text/html"));
        String html = body(c);
        assertTrue(html.contains("<li>Tama (cat)</li>") && html.contains("<li>Pochi (dog)</li>"), html);
    }

    @Test
    void clientFindsPetAndLogsAreWritten() throws Exception {
        // The client sends the name JSON-encoded, "Tama"; the resource's String parameter gets Tama.
        Pet pet = net.galnelia.util.rest.client.Server.path("pets", "find").param("name", "Tama").get(Pet.class);
        assertEquals(1, pet.id);
        assertEquals("cat", pet.kind);
        List<Map<String, String>> rows = net.galnelia.util.rest.client.Server.path("pets").getMapList();
        // Index 1 is Pochi because the list is ordered by ID.
        assertEquals("Pochi", rows.get(1).get("NAME"));

        HttpURLConnection c = open("/pets/find?name=Nobody");
        assertEquals(404, c.getResponseCode());
        // An unknown name yields a 404 whose body is just the status line.
        assertEquals("404 Not Found\n", body(c));

        // RestApplication's scanning registered 006's loggers: the find request left its files,
        // joined by process id and request hash.
        File log = Arrays.stream(FileManager.TMP_DIR.listFiles((dir, name) -> name.endsWith(".log")))
                .filter(f -> read(f).contains("find Tama")).findFirst().get();
        // For a name like "ab-cd.log" this keeps "-cd.log" and turns it into "-cd-", which the
        // request's other files also contain.
        String request = log.getName().substring(log.getName().indexOf('-')).replace(".log", "-");
        List<String> names = Arrays.asList(FileManager.TMP_DIR.list((dir, name) -> name.contains(request)));
        // The request header and resource files must exist, along with the response header
        // (carrying the 200) and the response body.
        for (String suffix : new String[] { "-req.hdr", "-req.rsc", "-200-res.hdr", "-res.bdy" }) {
            assertTrue(names.stream().anyMatch(name -> name.endsWith(suffix)), suffix + " in " + names);
        }
    }

    @Test
    void postReturnsProblemForDuplicate() throws Exception {
        HttpURLConnection c = open("/pets");
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write("{\"id\":1,\"name\":\"Mike\",\"kind\":\"cat\"}".getBytes(StandardCharsets.UTF_8));
        }
        String json = body(c);
        // ID 1 already exists, so the insert fails, and add answers with a 409 Problem naming the
        // request path as its instance.
        assertTrue(json.contains("\"code\":409") && json.contains("\"title\":\"Pet not added\"") && json.contains("\"instance\":\"/pets\""), json);
    }

    /**
     * Wraps IOException unchecked, so read can be called inside the stream filter.
     */
    static String read(File f) {
        try {
            return new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
