/*
 * Loads the bundled highlight.js into HighlightEngine and checks that it lists languages, resolves
 * aliases, highlights by a case-insensitive name, and gives null for an unknown language.
 */
package net.galnelia.util.jersey.log.viewer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * highlight.js from lib/highlight.js (written by the build) in the "nashorn" engine.
 */
public class HighlightEngineTest {

	@Test
	public void listsHttpAndHighlightsARequest() throws Exception {
		HighlightEngine engine = new HighlightEngine();
		assertTrue(Arrays.asList(engine.listLanguages()).contains("http"));
		// "https" is the only alias of http, so the highlight call below resolves through an
		// alias.
		assertArrayEquals(new String[] {"https"}, engine.getAliases("http"));

		// Names are matched case-insensitively, aliases included.
		String html = engine.highlight("HTTPS", "POST /api/items?id=1 HTTP/1.1\nContent-Type: application/json");
		assertTrue(html.contains("<span class=\"hljs-keyword\">POST</span>"), html);
		assertTrue(html.contains("<span class=\"hljs-attribute\">Content-Type</span>"), html);

		// An unknown language gives null rather than an exception or unhighlighted text.
		assertNull(engine.highlight("no-such-language", "x"));
	}
}
