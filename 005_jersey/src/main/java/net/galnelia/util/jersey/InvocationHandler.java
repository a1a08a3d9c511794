package net.galnelia.util.jersey;

import net.galnelia.util.jersey.aspect.AspectHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Resourceのメソッド呼び出しの前後にAspectHandlerを呼び出すクラス
 * 
 */
public class InvocationHandler implements java.lang.reflect.InvocationHandler {
    private AspectHandler aspectHandler = null;

    public InvocationHandler(AspectHandler aspectHandler) {
        this.aspectHandler = aspectHandler;
    }

    @Override
    public Object invoke(Object target, Method method, Object[] args) throws Throwable {
        // A resource that implements Ignore runs without any aspect call.
        if (target instanceof AspectHandler.Ignore) {
            return method.invoke(target, args);
        }
        aspectHandler.onBeforeExecution(target, method, args);
        Object result = null;
        InvocationTargetException thrown = null;
        try {
            result = method.invoke(target, args);
        } catch (InvocationTargetException e) {
            thrown = e;
        }
        aspectHandler.onAfterExecution(target, method, args);
        if (thrown != null) {
            // The handler gets the resource's own exception; the reflection wrapper is rethrown,
            // so Jersey unwraps and answers it as it would without this handler.
            aspectHandler.onAfterThrowing(target, method, args, thrown.getCause());
            throw thrown;
        }
        aspectHandler.onAfterReturning(target, method, args, result);
        return result;
    }
}
