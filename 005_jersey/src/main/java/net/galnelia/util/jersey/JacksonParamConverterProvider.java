package net.galnelia.util.jersey;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Date;

import javax.ws.rs.ext.ParamConverter;
import javax.ws.rs.ext.ParamConverterProvider;
import javax.ws.rs.ext.Provider;

/**
 * リソースのパラメータをJSONとして読むJacksonParamConverterを提供するクラス
 * 
 */
@Provider
public class JacksonParamConverterProvider implements ParamConverterProvider {

    @Override
    public <T> ParamConverter<T> getConverter(Class<T> rawType, Type genericType, Annotation[] annotations) {
        // Primitives stay with Jersey, which gives 0 or false for a missing value instead of null.
        if (rawType.isPrimitive()) {
            return null;
        }
        return new JacksonParamConverter<T>(new JacksonConfig().getContext(rawType), rawType, genericType,
                jsonBaseType(rawType));
    }

    /**
     * Types that JSON carries as a string (String, Character, enums, Date) are read from a bare
     * value as well as from a quoted one, e.g. abc and "abc" both give abc.
     */
    private static Class<?> jsonBaseType(Class<?> rawType) {
        if (rawType == String.class || rawType == Character.class || rawType.isEnum()
                || Date.class.isAssignableFrom(rawType)) {
            return String.class;
        }
        return Object.class;
    }
}
