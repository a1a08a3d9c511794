/*
 * Writes log files named as the loggers name them into a JUnit temporary directory, feeds them one
 * by one to JerseyLogViewer.update, and checks that they join into a single LogListItem. It then
 * checks the HTML that HtmlUpdateService renders for that item. Viewer and WebView work runs on
 * the JavaFX thread through Platform.runLater. The results and any assertion failures come back
 * through a CompletableFuture, so failures reach JUnit instead of being lost on that thread. The
 * second test checks that WebViewWrapper turns a click anywhere inside an anchor into a
 * HyperlinkEvent carrying that anchor's href.
 */
package net.galnelia.util.jersey.log.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.control.ListView;
import javafx.scene.web.WebView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.galnelia.util.jersey.log.ProcessIdentifier;
import net.galnelia.util.jersey.log.UniqueDatetime;

/**
 * The viewer joins the files of one request, named as the loggers name them, into one item
 * and renders it. Needs a display (Xvfb).
 */
public class JerseyLogViewerTest {

	/**
	 * A fresh directory per test, so files from one test never join items in another.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	public static void startPlatform() {
		try {
			// startup may run only once per JVM; a second call throws IllegalStateException, which
			// is caught so each test class can call it.
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
			// started by another test
		}
	}

	private File write(String name, String text) throws Exception {
		return Files.writeString(dir.resolve(name), text, StandardCharsets.UTF_8).toFile();
	}

	@Test
	public void updateJoinsTheFilesAndHtmlUpdateServiceRendersThem() throws Exception {
		String pid = ProcessIdentifier.getId();
		// Uses this process's id and a fixed hash 0000abcd, so these files count as a request of
		// the running process.
		String base = UniqueDatetime.get() + "-" + pid + "-0000abcd";
		File reqHdr = write(base + "-req.hdr", "127.0.0.1\r\nPOST /app/items?id=1 HTTP/1.1\r\nContent-Type: text/plain\r\n\r\n");
		File reqBdy = write(base + "-req.bdy", "hello");
		File rsc = write(base + "-req.rsc", "Class: app.Items\r\nMethod: String post\r\n");
		File log = write(base + ".log", "a <b>\r\n---- EXCEPTION START ----\r\njava.lang.IllegalStateException: x\r\n\tat app.Items.post(Items.java:9)\r\n---- EXCEPTION END   ----");
		// The response files get a later datetime prefix, yet they still join the same item
		// because the pid and hash match; this gives a duration of zero or more.
		Thread.sleep(5);
		String resBase = UniqueDatetime.get() + "-" + pid + "-0000abcd";
		File resHdr = write(resBase + "-500-res.hdr", "HTTP/1.1 500 Internal Server Error\r\nContent-Type: text/plain\r\n\r\n");
		File resBdy = write(resBase + "-res.bdy", "failed");
		// A different process id with no response, which the viewer marks failed with status -1.
		File other = write(UniqueDatetime.get() + "-otherpid-0000beef-req.hdr", "127.0.0.1\r\nGET / HTTP/1.1\r\n\r\n");

		CompletableFuture<LogListItem> done = new CompletableFuture<>();
		// The viewer and its ListView must be built on the JavaFX thread.
		Platform.runLater(() -> {
			try {
				JerseyLogViewer viewer = new JerseyLogViewer();
				viewer.listView = new ListView<>();
				LogListItem item = viewer.update(reqHdr);
				// In progress until the response header arrives.
				assertEquals(0, item.getStatus());
				for (File file : new File[] {reqBdy, rsc, log, resHdr, resBdy}) {
					// Each update returns the existing item instead of adding a new one, because
					// the files share the pid and hash.
					assertSame(item, viewer.update(file));
				}
				assertEquals(500, item.getStatus());
				assertEquals(reqBdy, item.getRequestBodyFile());
				assertEquals(rsc, item.getResourceFile());
				assertEquals(log, item.getLogFile());
				assertEquals(resHdr, item.getResponseHeaderFile());
				assertEquals(resBdy, item.getResponseBodyFile());
				assertTrue(item.getDurationMillis() >= 0);
				assertSame(item, viewer.listView.getSelectionModel().getSelectedItem());
				// Another process's request cannot finish here: failed at once.
				assertEquals(-1, viewer.update(other).getStatus());
				// A deleted request header takes its item out of the list.
				other.delete();
				viewer.update(other);
				// Only the joined request remains after the other item is removed.
				assertEquals(1, viewer.listView.getItems().size());
				done.complete(item);
			} catch (Throwable t) {
				done.completeExceptionally(t);
			}
		});
		// An assertion failure inside runLater surfaces here as an ExecutionException; the
		// 30-second limit stops a hung FX thread from blocking forever.
		LogListItem item = done.get(30, TimeUnit.SECONDS);

		String html = new HtmlUpdateService().getHtml(item);
		assertTrue(html.contains("<span class=\"info\">127.0.0.1"), html);
		assertTrue(html.contains("<span class=\"hljs-keyword\">POST</span> <span class=\"hljs-string\">/app/items?id=1</span>"), html);
		assertTrue(html.contains("hello"), html);
		assertTrue(html.contains("app.Items"), html);
		// The log text is HTML-escaped, CRLF becomes LF, and the exception block from START to END
		// is wrapped as one highlighted span without its marker lines.
		assertTrue(html.contains("a &lt;b&gt;\n<span class=\"hljs-keyword\">java.lang.IllegalStateException: x\n\tat app.Items.post(Items.java:9)</span>"), html);
		assertTrue(html.contains("HTTP/1.1 <span class=\"hljs-number\">500</span> Internal Server Error"), html);
		assertTrue(html.contains("failed"), html);
		assertTrue(html.contains(item.getDurationMillis() + " ms"), html);
	}

	@Test
	public void aClickOnAnElementInsideALinkCarriesTheLinksHref() throws Exception {
		CompletableFuture<String> href = new CompletableFuture<>();
		Platform.runLater(() -> {
			WebViewWrapper wrapper = new WebViewWrapper();
			WebView webView = wrapper.getWebView();
			// The clicked element is the inner b, so this passes only if the event reports the
			// enclosing anchor's href.
			webView.addEventHandler(HyperlinkEvent.CLICK, event -> href.complete(event.getHref()));
			// Added after the wrapper's own listener, so the anchor has its click listener by then.
			webView.getEngine().getLoadWorker().stateProperty().addListener((observable, oldState, newState) -> {
				if (newState == Worker.State.SUCCEEDED) {
					webView.getEngine().executeScript("document.getElementById('inner').click()");
				}
			});
			// The inner element has id "inner", which the load listener clicks once the page has
			// loaded.
			wrapper.loadContent("<a href=\"next.html\"><b id=\"inner\">next</b></a>");
		});
		assertEquals("next.html", href.get(30, TimeUnit.SECONDS));
	}
}
