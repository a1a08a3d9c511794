/*
 * Jersey provider that returns a new InvocationHandler for a resource method, with every handler
 * sharing the one AspectHandler passed in.
 */
package net.galnelia.util.jersey;

import net.galnelia.util.jersey.aspect.AspectHandler;

import org.glassfish.jersey.server.model.Invocable;
import org.glassfish.jersey.server.spi.internal.ResourceMethodInvocationHandlerProvider;

public class InvocationHandlerProvider implements ResourceMethodInvocationHandlerProvider{
    private AspectHandler aspectHandler = null;
    
    public InvocationHandlerProvider(AspectHandler aspectHandler) {
        this.aspectHandler = aspectHandler;
    }
    @Override
    public java.lang.reflect.InvocationHandler create(Invocable method) {
        // The Invocable is not consulted, so every resource method gets the same kind of handler.
        return new InvocationHandler(aspectHandler);
    }
    
}
