/*
 * Wraps a CharSequence; toString gives its text, or an empty string when it is null.
 */
package net.galnelia.util.jersey;

public class RawString {
	private CharSequence s;

	public RawString(CharSequence s) {
		this.s = s;
	}

	public CharSequence getCharSequence() {
		return s;
	}

	@Override
	public String toString() {
		if (s == null) {
			return "";
		} else {
			return s.toString();
		}
	}
}
