/*
 * A pass-through ParamConverter for String that returns its input unchanged in both directions,
 * shared through INSTANCE.
 */
package net.galnelia.util.jersey;

import javax.ws.rs.ext.ParamConverter;

public class StringParamConverter implements ParamConverter<String> {
	public static StringParamConverter INSTANCE = new StringParamConverter();
	
	@Override
	public String fromString(String value) {
		return value;
	}

	@Override
	public String toString(String value) {
		return value;
	}
}
