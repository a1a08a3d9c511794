/*
 * A plain holder with one public field, hljs, and nothing else.
 */
package net.galnelia.util.jersey.log.viewer;

public class Self {
	public Object hljs;

	public Self() {
	}
}
