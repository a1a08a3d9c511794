/*
 * Converts request parameter text to typed values with Jackson, and values back to JSON text.
 * fromString parses the text as JSON into the raw type, or into a collection of the first type
 * argument when the declared type is parameterized. When the JSON base type is String, text that
 * is not already a single JSON string literal is first encoded as one, so plain words are
 * accepted. Parse failures become 400 responses with a plain-text message; serialization failures
 * become 500 responses.
 */
package net.galnelia.util.jersey;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ParamConverter;

/**
 * Jacksonを使ってパラメータとJSON文字列を相互変換するParamConverterです。<br>
 * 
 */
public class JacksonParamConverter<T> implements ParamConverter<T> {
	private ObjectMapper mapper;

	private Class<T> rawType;

	private Type genericType;

	/**
	 * When this is String.class, incoming text goes through normalize before parsing.
	 */
	private Class<?> jsonBaseType;

	public JacksonParamConverter(ObjectMapper mapper, Class<T> rawType, Type genericType, Class<?> jsonBaseType) {
		this.mapper = mapper;
		this.rawType = rawType;
		this.genericType = genericType;
		this.jsonBaseType = jsonBaseType;
	}

	@Override
	public T fromString(String json) {
		// Both a missing parameter and the literal text null give null without calling Jackson.
		if (json == null || json.equals("null")) {
			return null;
		}
		try {
			if (jsonBaseType == String.class) {
				json = normalize(json);
			}
			// A parameterized declared type is read as a collection of its first type argument:
			// for List<Integer>, the text [1,2] yields a list of two Integers.
			if (genericType instanceof ParameterizedType) {
				ParameterizedType pType = (ParameterizedType) genericType;
				Class<? extends Collection<?>> collectionClass = (Class<? extends Collection<?>>) rawType;
				Class<?> elementClass = (Class<?>) pType.getActualTypeArguments()[0];
				CollectionType collectionType = TypeFactory.defaultInstance().constructCollectionType(collectionClass,
						elementClass);
				return mapper.readValue(json, collectionType);
			}
			return mapper.readValue(json, rawType);
		} catch (Exception e) {
			// Any failure in the try block, normalize included, becomes a 400 whose body names the
			// target type and repeats the text as it stood when parsing failed.
			String message = "Invalid parameter as a " + rawType.getSimpleName() + ": " + json;
			Response response = Response.status(Response.Status.BAD_REQUEST).type(MediaType.TEXT_PLAIN_TYPE)
					.entity("400 Bad Request\r\n\r\n" + message).build();
			throw new WebApplicationException(e, response);
		}
	}

	@Override
	public String toString(T object) {
		try {
			return mapper.writeValueAsString(object);
		} catch (Exception e) {
			// The stack trace is printed, and the client gets a 500 with a fixed body.
			e.printStackTrace();
			Response response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.TEXT_PLAIN_TYPE)
					.entity("500 Internal Server Error").build();
			throw new WebApplicationException(e, response);
		}
	}

	// 単一のJSON文字列リテラルでなければJSON文字列に変換する
	private String normalize(String string) throws JsonProcessingException {
		boolean isValid = false;
		// Text counts as valid only when its first token is a string and nothing follows: "abc" in
		// quotes passes, while abc, 123 or "a" 1 do not.
		try {
			JsonParser parser = mapper.getFactory().createParser(string);
			JsonToken firstToken = parser.nextToken();
			if (firstToken == JsonToken.VALUE_STRING) {
				JsonToken secondToken = parser.nextToken();
				if (secondToken == null) {
					isValid = true;
				}
			}
		} catch (JsonParseException e) {
		} catch (IOException e) {
		}
		// Parse errors were swallowed above and leave isValid false; invalid text is then encoded
		// as a JSON string, so abc becomes "abc" and readValue later returns abc.
		if (!isValid) {
			string = mapper.writeValueAsString(string);
		}
		return string;
	}

}
