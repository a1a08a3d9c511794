package net.galnelia.util.sql;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

/**
 * Test helpers: a JNDI InitialContextFactory that serves bound objects to new InitialContext(),
 * and recording proxies that stand in for JDBC objects.
 */
public class TestSupport implements InitialContextFactory {
    private static final Map<String, Object> BINDINGS = new ConcurrentHashMap<>();

    /** Makes obj the answer to JNDI lookups of name from new InitialContext(). */
    public static void bind(String name, Object obj) {
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, TestSupport.class.getName());
        BINDINGS.put(name, obj);
    }

    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) {
        return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "lookup":
                        Object obj = BINDINGS.get(String.valueOf(args[0]));
                        if (obj == null) {
                            throw new NameNotFoundException(String.valueOf(args[0]));
                        }
                        return obj;
                    case "close":
                        return null;
                    default:
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    /**
     * A recording proxy of type: each call is added to calls as "name(ParamType,...)" and answered
     * by answer; a null answer for a primitive return type becomes its zero value.
     */
    public static <T> T recorder(Class<T> type, List<String> calls, InvocationHandler answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            StringJoiner signature = new StringJoiner(",", method.getName() + "(", ")");
            for (Class<?> parameterType : method.getParameterTypes()) {
                signature.add(parameterType.getSimpleName());
            }
            calls.add(signature.toString());
            Object result = answer.invoke(proxy, method, args);
            Class<?> r = method.getReturnType();
            if (result != null || !r.isPrimitive() || r == void.class) {
                return result;
            }
            return r == boolean.class ? (Object) false : r == long.class ? (Object) 0L : (Object) 0;
        }));
    }
}
