/*
 * Reads a request parameter as JSON through the given ObjectMapper into either the raw type or a
 * collection built from the generic type. A parse failure becomes a 400 response. toString writes
 * the value back as JSON and gives null if that fails.
 */
package net.galnelia.util.jersey;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ParamConverter;

public class JacksonParamConverter<T> implements ParamConverter<T> {
    private ObjectMapper mapper;
    private Class<T> rawType;
    private Type genericType;

    /**
     *
     * @param mapper jackson object mapper
     * @param rawType the type of the target object
     * @param genericType the generic type of the target object
     */
    public JacksonParamConverter(ObjectMapper mapper, Class<T> rawType, Type genericType) {
        this.mapper = mapper;
        this.rawType = rawType;
        this.genericType = genericType;
    }

    @Override
    public T fromString(String value) {
        try {
            if (genericType instanceof ParameterizedType) {
                ParameterizedType pType = (ParameterizedType) genericType;
                @SuppressWarnings("unchecked")
                Class<? extends Collection<?>> collectionClass = (Class<? extends Collection<?>>) rawType;
                Class<?> elementClass = (Class<?>) pType.getActualTypeArguments()[0];

                // For List<Long> and the text "[1,2]", this yields a list of two Longs.
                CollectionType collectionType = TypeFactory.defaultInstance().constructCollectionType(collectionClass, elementClass);
                return mapper.readValue(value, collectionType);
            } else {
                // Non-generic targets are read straight into rawType, so a bean parameter takes a
                // JSON object.
                return mapper.readValue(value, rawType);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The request's parameter is wrong, so it is answered with 400.
            Response response = Response.status(Response.Status.BAD_REQUEST).entity("Invalid parameter: " + value + " (" + e.getMessage() + ")").build();
            throw new WebApplicationException(response);
        }
    }

    @Override
    public String toString(T value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        // Reached only after a serialization failure, so callers receive null rather than an
        // exception.
        return null;
    }

}
