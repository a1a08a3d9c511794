package net.galnelia.util.rest.client;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * JSON配列(または単一のJSONオブジェクト)をオブジェクトとして順に返すイテレータ.
 *
 * @param <T> オブジェクトの型
 */
public class JsonObjectIterator<T> implements Iterator<T> {

    /** 読み込んだオブジェクト. */
    private List<T> items;

    /** 読み込んだオブジェクトのイテレータ. */
    private Iterator<T> iterator;

    /**
     * コンストラクター
     *
     * @param clazz     オブジェクトの型
     * @param mapper    Jsonデシリアライザ
     * @param parser    パーサー
     * @throws IOException JSONの読み込みに失敗した。
     */
    public JsonObjectIterator(Class<?> clazz, ObjectMapper mapper,
        JsonParser parser) throws IOException {
        this(clazz, mapper, parser, -1);
    }

    /**
     * コンストラクター
     *
     * @param clazz     オブジェクトの型
     * @param mapper    Jsonデシリアライザ
     * @param parser    パーサー
     * @param rowCount  行数(不明な場合は負の値)
     * @throws IOException JSONの読み込みに失敗した。
     */
    @SuppressWarnings("unchecked")
    public JsonObjectIterator(Class<?> clazz, ObjectMapper mapper,
        JsonParser parser, int rowCount) throws IOException {
        // Every item is read here, because the caller closes the response before the iterator is
        // used.
        items = rowCount > 0 ? new ArrayList<>(rowCount) : new ArrayList<>();
        JsonToken token = parser.nextToken();
        if (token == JsonToken.START_ARRAY) {
            while ((token = parser.nextToken()) != null
                && token != JsonToken.END_ARRAY) {
                items.add((T) mapper.readValue(parser, clazz));
            }
        } else if (token != null) {
            // A single value that is not an array is read as the only item.
            items.add((T) mapper.readValue(parser, clazz));
        }
        iterator = items.iterator();
    }

    /**
     * 保持するオブジェクトの件数を取得する.
     *
     * @return オブジェクトの件数
     */
    public int size() {
        return items.size();
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public T next() {
        return iterator.next();
    }
}
