/*
 * Wraps one iterator for use in for-each loops; every loop shares that single iterator instance.
 */
package net.galnelia.util.sql;

import java.util.Iterator;

public class ObjectIterable<E> implements Iterable<E> {
	private ObjectIterator<E> iterator;

	public ObjectIterable(ObjectIterator<E> iterator) {
		this.iterator = iterator;
	}

	@Override
	public Iterator<E> iterator() {
		return iterator;
	}

}
