package net.galnelia.util.jersey;

import com.fasterxml.jackson.databind.ObjectMapper;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

/**
 * JacksonのObjectMapperを提供するクラス
 * 
 */
@Provider
public class JacksonConfig implements ContextResolver<ObjectMapper> {
    /**
     * One mapper for every type and every instance, so Jersey's entity provider, Resource and the
     * parameter converters read and write JSON alike.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    @Override
    public ObjectMapper getContext(Class<?> type) {
        return mapper;
    }
}
