/*
 * HK2 factory that builds a new InvocationHandlerProvider around the same AspectHandler each time
 * provide() is called.
 */
package net.galnelia.util.jersey;

import net.galnelia.util.jersey.aspect.AspectHandler;

import org.glassfish.hk2.api.Factory;

public class InvocationHandlerProviderFactory implements Factory<InvocationHandlerProvider>{
    private AspectHandler aspectHandler = null;
    
    public InvocationHandlerProviderFactory(AspectHandler aspectHandler) {
        this.aspectHandler = aspectHandler;
    }
    @Override
    public InvocationHandlerProvider provide() {
        return new InvocationHandlerProvider(aspectHandler);
    }

    /**
     * Nothing is released here; the provider holds only a reference to the shared AspectHandler.
     */
    @Override
    public void dispose(InvocationHandlerProvider instance) {
    }

}
