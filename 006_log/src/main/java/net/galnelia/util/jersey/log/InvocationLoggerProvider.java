/*
 * Gives Jersey a new InvocationLogger for each resource method it sets up; the Invocable argument
 * is not used.
 */
package net.galnelia.util.jersey.log;

import java.lang.reflect.InvocationHandler;

import org.glassfish.jersey.server.model.Invocable;
import org.glassfish.jersey.server.spi.internal.ResourceMethodInvocationHandlerProvider;

public class InvocationLoggerProvider implements ResourceMethodInvocationHandlerProvider {

	public InvocationHandler create(Invocable method) {
		return new InvocationLogger();
	}
}
