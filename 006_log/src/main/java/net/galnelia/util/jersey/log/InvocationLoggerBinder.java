/*
 * Registers InvocationLoggerProvider as Jersey's resource-method invocation handler provider, so
 * resource method calls go through InvocationLogger.
 */
package net.galnelia.util.jersey.log;

import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.server.spi.internal.ResourceMethodInvocationHandlerProvider;

public class InvocationLoggerBinder extends AbstractBinder {

	@Override
	protected void configure() {
		bind(InvocationLoggerProvider.class).to(ResourceMethodInvocationHandlerProvider.class);
	}
}
