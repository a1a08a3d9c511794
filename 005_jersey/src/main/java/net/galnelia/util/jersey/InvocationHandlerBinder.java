/*
 * Registers with HK2 a factory that supplies Jersey's ResourceMethodInvocationHandlerProvider, so
 * resource methods get invocation handlers built around the AspectHandler passed to the
 * constructor.
 */
package net.galnelia.util.jersey;

import net.galnelia.util.jersey.aspect.AspectHandler;

import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.server.spi.internal.ResourceMethodInvocationHandlerProvider;

/**
 * InvocationHandler関連のFactoryのbindクラス
 * 
 */
public class InvocationHandlerBinder extends AbstractBinder {
    private InvocationHandlerProviderFactory factory = null;
    
    public InvocationHandlerBinder(AspectHandler aspectHandler) {
        factory = new InvocationHandlerProviderFactory(aspectHandler);
    }

    @Override
    protected void configure() {
        // Lookups of the provider type are answered by calling the factory's provide() rather than
        // by returning a fixed instance.
        bindFactory(factory).to(ResourceMethodInvocationHandlerProvider.class);
    }
}
