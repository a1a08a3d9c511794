package net.galnelia.util.rest.client;

import java.util.Collections;
import java.util.Iterator;

public class JsonObjectIterable<E> implements Iterable<E> {
	/** イテレータ */
	private JsonObjectIterator<E> iterator;
	/**
	 * コンストラクタ。
	 *
	 * @param iterator イテレータ
	 */
	public JsonObjectIterable(JsonObjectIterator<E> iterator) {
		this.iterator = iterator;
	}
	/**
	 * 保持するJSONオブジェクトの件数を取得します。
	 * @return JSONオブジェクトの件数
	 */
	public int size() {
		// A null iterator counts as zero objects.
		if (iterator == null) {
			return 0;
		}
		return iterator.size();
	}

	/**
	 * iteratorを取得します。
	 * @return iterator
	 */
	@Override
	public Iterator<E> iterator() {
		// Every call returns the same iterator, so all loops share one position and cannot
		// restart. A null iterator iterates as zero objects, as size() counts it.
		if (iterator == null) {
			return Collections.emptyIterator();
		}
		return this.iterator;
	}

}
