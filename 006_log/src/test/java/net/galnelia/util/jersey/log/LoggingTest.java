/*
 * Runs Jersey inside an embedded Jetty server with the request, invocation and response loggers
 * registered, sends real HTTP requests, and checks the log files each request leaves in
 * FileManager.TMP_DIR. The server and the HTTP client are static and shared by all tests, and the
 * tests write into the same directory. So send tells one request's files apart by listing the
 * directory before and after the call, and read picks a file out of that set by its name suffix.
 * The last test drives FileManager directly with empty files to check how it prunes.
 */
package net.galnelia.util.jersey.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.galnelia.util.jersey.Resource;
import net.galnelia.util.jersey.ResultSetMessageBodyWriter;

/**
 * The files RequestLogger, InvocationLogger (through InvocationLoggerBinder),
 * 005_jersey's Resource with LogWriter, and ResponseLogger leave for a request in Jetty.
 */
public class LoggingTest {

	/**
	 * Each method exercises one logging path: a text body with a path parameter, a JSON echo, a
	 * body never read, a ResultSet written by the custom writer, a thrown exception, and a null
	 * result.
	 */
	@Path("items")
	public static class Items extends Resource {
		@POST
		@Path("{id}")
		@Consumes(MediaType.TEXT_PLAIN)
		@Produces(MediaType.TEXT_PLAIN)
		public String post(@PathParam("id") int id, String body) {
			// The test expects this line at the start of the request's .log file, so the resource
			// log must capture what println writes.
			println("posted " + body);
			return "got " + body;
		}

		@POST
		@Path("json")
		@Consumes(MediaType.APPLICATION_JSON)
		@Produces(MediaType.APPLICATION_JSON)
		public Map<String, Object> json(Map<String, Object> body) {
			// The test compares the echoed text with the sent JSON exactly, so field order must
			// survive the map round trip.
			return body;
		}

		@POST
		@Path("skip")
		@Produces(MediaType.TEXT_PLAIN)
		public String skip() {
			// There is no entity parameter, so Jersey never reads the request body; the request
			// logger must still finish the body file when the stream is closed.
			return "skipped";
		}

		@GET
		@Path("rows")
		@Produces(MediaType.APPLICATION_JSON)
		public ResultSet rows() throws SQLException {
			// An unnamed in-memory H2 database yields one row with one column; the test expects
			// X-RowCount: 1 and X-ColumnCount: 1 in the logged response headers.
			return DriverManager.getConnection("jdbc:h2:mem:").createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)
					.executeQuery("SELECT 1 AS ID");
		}

		@GET
		@Path("fail")
		@Produces(MediaType.TEXT_PLAIN)
		public String fail() {
			// The test expects a 500 and a stack trace whose last kept frame is this method,
			// fail(LoggingTest.java:N).
			throw new IllegalStateException("broken");
		}

		@GET
		@Path("none")
		@Produces(MediaType.APPLICATION_JSON)
		public Object none() {
			// A null result is answered with the body "null", and the test expects that same text
			// in the -res.bdy file.
			return null;
		}
	}

	private static Server server;

	/**
	 * Pinned to HTTP/1.1 so the logged request line and the status line (taken from the servlet
	 * request's protocol) both read HTTP/1.1.
	 */
	private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	@BeforeAll
	public static void start() throws Exception {
		ResourceConfig config = new ResourceConfig(Items.class, RequestLogger.class, ResponseLogger.class, ResultSetMessageBodyWriter.class);
		config.register(new InvocationLoggerBinder());
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new ServletContainer(config)), "/*");
		// Port 0 lets the OS pick a free port; send reads the real one back from the first
		// connector.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		server.setHandler(context);
		server.start();
	}

	@AfterAll
	public static void stop() throws Exception {
		server.stop();
	}

	/** Sends a request, checks the answer and returns the log files it left, sorted by name. */
	private static File[] send(HttpRequest.Builder request, String path, int status, String body) throws Exception {
		// Snapshot taken before the request; any file already present is excluded from the result.
		Set<File> before = new HashSet<>(Arrays.asList(FileManager.TMP_DIR.listFiles()));
		int port = ((ServerConnector)server.getConnectors()[0]).getLocalPort();
		HttpResponse<String> response = client.send(request.uri(URI.create("http://127.0.0.1:" + port + path)).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(status, response.statusCode());
		if (body != null) {
			assertEquals(body, response.body());
		}
		// Names starting with "_" are dropped. Files written after the response returns, such as
		// the unread-body case, may be missing from this list.
		return Arrays.stream(FileManager.TMP_DIR.listFiles()).filter(f -> !before.contains(f) && !f.getName().startsWith("_")).sorted().toArray(File[]::new);
	}

	/**
	 * Returns the first file in array order whose name ends with the suffix; when none matches,
	 * the AssertionError lists all names so the failure shows what was written.
	 */
	private static String read(File[] files, String suffix) throws Exception {
		for (File file : files) {
			if (file.getName().endsWith(suffix)) {
				return Files.readString(file.toPath(), StandardCharsets.UTF_8);
			}
		}
		throw new AssertionError("no " + suffix + " in " + Arrays.toString(files));
	}

	@Test
	public void postLeavesRequestResourceLogAndResponseFiles() throws Exception {
		File[] files = send(HttpRequest.newBuilder().POST(HttpRequest.BodyPublishers.ofString("hello")).header("Content-Type", "text/plain"), "/items/7?x=1", 200, "got hello");
		// One request: every name carries the same hash, as the viewer joins them.
		String hash = files[0].getName().split("[-.]")[2];
		// For a name like D-P-0000abcd-req.hdr, splitting on '-' and '.' gives index 2 = 0000abcd,
		// provided the datetime and process id contain neither character.
		for (File file : files) {
			assertEquals(hash, file.getName().split("[-.]")[2], file.getName());
			assertFalse(file.getName().endsWith(".tmp"), file.getName());
		}
		// Six files: -req.hdr, -req.bdy, -req.rsc, .log, -200-res.hdr and -res.bdy.
		assertEquals(6, files.length, Arrays.toString(files));

		String hdr = read(files, "-req.hdr");
		// The request header file begins with the client address line, then the request line with
		// its query string.
		assertTrue(hdr.startsWith("127.0.0.1\r\nPOST /items/7?x=1 HTTP/1.1\r\n"), hdr);
		assertTrue(hdr.contains("Content-Type: text/plain\r\n") && hdr.endsWith("\r\n\r\n"), hdr);
		assertEquals("hello", read(files, "-req.bdy"));
		String rsc = read(files, "-req.rsc");
		assertTrue(rsc.contains("Class: " + Items.class.getName() + "\r\n"), rsc);
		assertTrue(rsc.contains("Method-Annotations: @POST(), @Path(\"{id}\")"), rsc);
		assertTrue(rsc.contains("Method: String post\r\n"), rsc);
		// Parameters are listed in declaration order with their values: the path parameter 7, then
		// the entity "hello".
		assertTrue(rsc.contains("Parameter: @PathParam(\"id\") int = 7\r\nParameter: String = hello\r\n"), rsc);
		assertTrue(read(files, ".log").startsWith("posted hello"));

		// The status in the header file's name, the entity copied as written.
		String res = read(files, "-200-res.hdr");
		assertTrue(res.startsWith("HTTP/1.1 200 OK\r\n") && res.contains("Content-Type: text/plain\r\n"), res);
		assertEquals("got hello", read(files, "-res.bdy"));

		// Jackson stops reading at the closing brace; closing the stream finishes the body log.
		String json = "{\"id\":31,\"name\":\"Piyo\"}";
		files = send(HttpRequest.newBuilder().POST(HttpRequest.BodyPublishers.ofString(json)).header("Content-Type", "application/json"), "/items/json", 200, json);
		assertEquals(json, read(files, "-req.bdy"));

		// A method that never reads the body: the stream is closed as the request ends, a moment
		// after the answer.
		files = send(HttpRequest.newBuilder().POST(HttpRequest.BodyPublishers.ofString("unread")).header("Content-Type", "text/plain"), "/items/skip", 200, "skipped");
		// The body file shares the request header's base name, so its path is derived by swapping
		// the suffix.
		File reqHdr = Arrays.stream(files).filter(f -> f.getName().endsWith("-req.hdr")).findFirst().get();
		File bdy = new File(reqHdr.getPath().replace("-req.hdr", "-req.bdy"));
		// Polls for up to 50 × 100 ms = 5 seconds.
		for (int i = 0; i < 50 && !bdy.exists(); i++) {
			Thread.sleep(100);
		}
		assertTrue(bdy.exists(), Arrays.toString(files));

		// 002_util's writer sets the fastpack Content-Type and its counts while it writes.
		files = send(HttpRequest.newBuilder().GET().header("X-DirectSQLite", "1"), "/items/rows", 200, null);
		res = read(files, "-200-res.hdr");
		assertTrue(res.contains("Content-Type: application/octet-stream\r\nX-RowCount: 1\r\nX-ColumnCount: 1\r\n\r\n"), res);
	}

	@Test
	public void simpleNamesKeepTypeArgumentsAndAnnotationValues() throws Exception {
		// Both loggers declare a private static getSimpleName(String), reached through reflection.
		for (Class<?> logger : new Class<?>[] {ResourceLogger.class, InvocationLogger.class}) {
			Method getSimpleName = logger.getDeclaredMethod("getSimpleName", String.class);
			getSimpleName.setAccessible(true);
			// Package prefixes are dropped inside type arguments too, while the dots inside quoted
			// annotation values such as "v1.0" are kept.
			assertEquals("Map<String, Integer>", getSimpleName.invoke(null, "java.util.Map<java.lang.String, java.lang.Integer>"));
			assertEquals("@Path(\"v1.0\")", getSimpleName.invoke(null, "@javax.ws.rs.Path(\"v1.0\")"));
			assertEquals("@Produces({\"application/vnd.a.b+json\"})", getSimpleName.invoke(null, "@javax.ws.rs.Produces({\"application/vnd.a.b+json\"})"));
		}
	}

	@Test
	public void exceptionTraceGoesToTheLogAndNullAnswersJsonNull() throws Exception {
		File[] files = send(HttpRequest.newBuilder().GET(), "/items/fail", 500, null);
		String log = read(files, ".log");
		assertTrue(log.startsWith("---- EXCEPTION START ----\r\njava.lang.IllegalStateException: broken\r\n\tat " + Items.class.getName() + ".fail("), log);
		// Container frames below the resource method are cut.
		assertTrue(log.matches("(?s).*\\.fail\\(LoggingTest\\.java:\\d+\\)\r\n---- EXCEPTION END   ----"), log);

		// A null result with a JSON media type is answered with the text null.
		files = send(HttpRequest.newBuilder().GET(), "/items/none", 200, "null");
		assertEquals("null", read(files, "-res.bdy"));
	}

	@Test
	public void fileManagerDeletesTheOldestOnceMoreThanMaxRequestsAreKept() throws Exception {
		// Appended before the request headers, so it is the oldest entry and is deleted first.
		File other = new File(FileManager.TMP_DIR, "x-other.log");
		other.createNewFile();
		FileManager.append(other);
		// One more request header than MAX_LOG_SIZE forces exactly one request's worth of
		// deletion.
		File[] hdrs = new File[FileManager.MAX_LOG_SIZE + 1];
		for (int i = 0; i < hdrs.length; i++) {
			hdrs[i] = new File(FileManager.TMP_DIR, String.format("x%04d-req.hdr", i));
			hdrs[i].createNewFile();
			FileManager.append(hdrs[i]);
		}
		// Files are deleted oldest first, any kind on the way, until MAX_LOG_SIZE requests remain.
		assertFalse(other.exists());
		assertFalse(hdrs[0].exists());
		assertTrue(hdrs[1].exists() && hdrs[FileManager.MAX_LOG_SIZE].exists());
		// This counts every -req.hdr in the shared directory, including those left by other tests,
		// so it only holds once pruning has cut them to MAX_LOG_SIZE.
		assertEquals(FileManager.MAX_LOG_SIZE, FileManager.TMP_DIR.list((d, name) -> name.endsWith("-req.hdr")).length);
	}
}
