package net.galnelia.util.jersey.log.viewer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {

	private static final Pattern VERSION = Pattern.compile("(\\d+)\\.(\\d+)(?:\\.(\\d+))?");

	/**
	 * Returns {major, minor, patch} of the module's version, which Maven writes into
	 * "version.properties" beside this class. A missing patch number is 0. Returns null when the
	 * version is unknown.
	 */
	public static int[] getApplicationVersion() {
		try (InputStream in = Util.class.getResourceAsStream("version.properties")) {
			if (in == null) {
				return null;
			}
			Properties properties = new Properties();
			properties.load(in);
			Matcher m = VERSION.matcher(properties.getProperty("version", ""));
			if (!m.lookingAt()) {
				return null;
			}
			return new int[] {
				Integer.parseInt(m.group(1)),
				Integer.parseInt(m.group(2)),
				m.group(3) != null ? Integer.parseInt(m.group(3)) : 0
			};
		} catch (IOException e) {
			return null;
		}
	}
}
