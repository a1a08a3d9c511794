package net.galnelia.util.sql;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Reads a result set lazily, one row per next(), mapping each row as ORMapper.getList does: a
 * scalar class reads column 1, any other class is filled by field name, ignoring case. It stops
 * working once the result set's connection is closed.
 */
public class ObjectIterator<T> implements Iterator<T> {
	private Class<T> returnClass;
	private ResultSet rs;
	private boolean scalar;
	private Map<String, Field> fields;
	private String[] columnNames;
	/** Whether rs stands on a row that next() has not returned yet. */
	private Boolean hasRow;

	public ObjectIterator(Class<T> returnClass, ResultSet rs) throws SQLException {
		this.returnClass = returnClass;
		this.rs = rs;
		this.scalar = ORMapper.isScalar(returnClass);
		if (!this.scalar) {
			this.fields = ORMapper.getFields(returnClass);
			this.columnNames = ORMapper.getColumnNames(rs.getMetaData());
		}
	}

	@Override
	public boolean hasNext() {
		if (this.hasRow == null) {
			try {
				this.hasRow = this.rs.next();
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
		}
		return this.hasRow;
	}

	@Override
	public T next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		this.hasRow = null;
		try {
			if (this.scalar) {
				@SuppressWarnings("unchecked")
				T value = (T) ORMapper.getValue(this.rs, 1, this.returnClass);
				// As in getList, NULL gives null even for a primitive class.
				return this.rs.wasNull() ? null : value;
			}
			T obj = ORMapper.createInstance(this.returnClass);
			for (int i = 1; i < this.columnNames.length; i++) {
				Field field = this.fields.get(this.columnNames[i].toLowerCase());
				if (field != null) {
					field.set(obj, ORMapper.getValue(this.rs, i, field));
				}
			}
			return obj;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
