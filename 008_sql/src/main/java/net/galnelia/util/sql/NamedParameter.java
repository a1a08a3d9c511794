/*
 * Holds one value bound to a PreparedStatement position, together with the setter that binds it
 * and the optional length, calendar, SQL type and type name. These extras choose between that
 * setter's overloads. applyTo casts the value to the setter's parameter type and calls the
 * matching overload in a single switch.
 */
package net.galnelia.util.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * One value set on a NamedParameterStatement position, with the PreparedStatement setter that
 * applies it and the optional length, calendar, SQL type and type name.
 */
public class NamedParameter {

	/** The PreparedStatement setter a parameter is applied with. */
	public enum Method {
		SET_ARRAY,
		SET_ASCII_STREAM,
		SET_BIG_DECIMAL,
		SET_BINARY_STREAM,
		SET_BLOB,
		SET_BOOLEAN,
		SET_BYTE,
		SET_BYTES,
		SET_CHARACTER_STREAM,
		SET_CLOB,
		SET_DATE,
		SET_DOUBLE,
		SET_FLOAT,
		SET_INT,
		SET_LONG,
		SET_NCHARACTER_STREAM,
		SET_NCLOB,
		SET_NSTRING,
		SET_NULL,
		SET_OBJECT,
		SET_REF,
		SET_ROWID,
		SET_SHORT,
		SET_SQLXML,
		SET_STRING,
		SET_TIME,
		SET_TIMESTAMP,
		SET_URL
	}

	/**
	 * Selects the branch in applyTo. The value must have the type that branch casts to, or applyTo
	 * throws ClassCastException.
	 */
	private Method method;
	/**
	 * Passed unchanged as the JDBC parameter index, which counts from 1.
	 */
	private int index;
	private String name;
	/**
	 * Primitive setters such as SET_INT unbox the value, so it must not be null there; SQL NULL
	 * goes through SET_NULL.
	 */
	private Object value;
	/**
	 * int and long lengths are kept apart, because drivers support different overloads. At most
	 * one of them is set.
	 */
	private Integer intLength;
	private Long longLength;
	/**
	 * Read only by SET_DATE, SET_TIME and SET_TIMESTAMP, to pick the overload that takes a
	 * calendar.
	 */
	private Calendar calendar;
	/**
	 * A java.sql.Types code. SET_NULL unboxes it, so that setter needs it set; SET_OBJECT uses it
	 * only when it is present.
	 */
	private Integer type;
	private String typeName;

	public NamedParameter(Method method, int index, String name, Object value) {
		this.method = method;
		this.index = index;
		this.name = name;
		this.value = value;
	}

	/**
	 * The last setLength call wins: setLength(10L) followed by setLength(5) leaves intLength 5 and
	 * longLength null.
	 */
	public void setLength(int length) {
		this.intLength = length;
		this.longLength = null;
	}

	public void setLength(long length) {
		this.longLength = length;
		this.intLength = null;
	}

	public void setCalendar(Calendar calendar) {
		this.calendar = calendar;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public int getIndex() {
		return this.index;
	}

	public Object getValue() {
		return this.value;
	}

	/**
	 * Calls the setter named by the method at this index, with the length, calendar, type or
	 * type name when one was set.
	 */
	public void applyTo(PreparedStatement st) throws SQLException {
		switch (this.method) {
		case SET_ARRAY:
			st.setArray(index, (Array) value);
			break;
		case SET_ASCII_STREAM:
			// The int length is tried first, then the long one; with neither set, the overload
			// without a length is used.
			if (intLength != null) {
				st.setAsciiStream(index, (InputStream) value, intLength);
			} else if (longLength != null) {
				st.setAsciiStream(index, (InputStream) value, longLength);
			} else {
				st.setAsciiStream(index, (InputStream) value);
			}
			break;
		case SET_BIG_DECIMAL:
			st.setBigDecimal(index, (BigDecimal) value);
			break;
		case SET_BINARY_STREAM:
			if (intLength != null) {
				st.setBinaryStream(index, (InputStream) value, intLength);
			} else if (longLength != null) {
				st.setBinaryStream(index, (InputStream) value, longLength);
			} else {
				st.setBinaryStream(index, (InputStream) value);
			}
			break;
		case SET_BLOB:
			// Accepts an InputStream or a Blob. The stream overload takes only a long length, so
			// getLength widens an int length, for example 10 to 10L.
			if (value instanceof InputStream) {
				if (getLength() != null) {
					st.setBlob(index, (InputStream) value, getLength());
				} else {
					st.setBlob(index, (InputStream) value);
				}
			} else {
				st.setBlob(index, (Blob) value);
			}
			break;
		case SET_BOOLEAN:
			st.setBoolean(index, (Boolean) value);
			break;
		case SET_BYTE:
			st.setByte(index, (Byte) value);
			break;
		case SET_BYTES:
			st.setBytes(index, (byte[]) value);
			break;
		case SET_CHARACTER_STREAM:
			if (intLength != null) {
				st.setCharacterStream(index, (Reader) value, intLength);
			} else if (longLength != null) {
				st.setCharacterStream(index, (Reader) value, longLength);
			} else {
				st.setCharacterStream(index, (Reader) value);
			}
			break;
		case SET_CLOB:
			if (value instanceof Reader) {
				if (getLength() != null) {
					st.setClob(index, (Reader) value, getLength());
				} else {
					st.setClob(index, (Reader) value);
				}
			} else {
				st.setClob(index, (Clob) value);
			}
			break;
		case SET_DATE:
			if (calendar != null) {
				st.setDate(index, (Date) value, calendar);
			} else {
				st.setDate(index, (Date) value);
			}
			break;
		case SET_DOUBLE:
			st.setDouble(index, (Double) value);
			break;
		case SET_FLOAT:
			st.setFloat(index, (Float) value);
			break;
		case SET_INT:
			st.setInt(index, (Integer) value);
			break;
		case SET_LONG:
			st.setLong(index, (Long) value);
			break;
		case SET_NCHARACTER_STREAM:
			// setNCharacterStream has only a long-length overload, so either form of length goes
			// through getLength.
			if (getLength() != null) {
				st.setNCharacterStream(index, (Reader) value, getLength());
			} else {
				st.setNCharacterStream(index, (Reader) value);
			}
			break;
		case SET_NCLOB:
			if (value instanceof Reader) {
				if (getLength() != null) {
					st.setNClob(index, (Reader) value, getLength());
				} else {
					st.setNClob(index, (Reader) value);
				}
			} else {
				st.setNClob(index, (NClob) value);
			}
			break;
		case SET_NSTRING:
			st.setNString(index, (String) value);
			break;
		case SET_NULL:
			// type is unboxed in both branches; the type name adds the overload that takes it.
			if (typeName != null) {
				st.setNull(index, type, typeName);
			} else {
				st.setNull(index, type);
			}
			break;
		case SET_OBJECT:
			// A length without a type is ignored. A long length is narrowed with intValue, so a
			// value above Integer.MAX_VALUE wraps around.
			if (type != null && getLength() != null) {
				// The length holds the scaleOrLength of setObject.
				st.setObject(index, value, type, getLength().intValue());
			} else if (type != null) {
				st.setObject(index, value, type);
			} else {
				st.setObject(index, value);
			}
			break;
		case SET_REF:
			st.setRef(index, (Ref) value);
			break;
		case SET_ROWID:
			st.setRowId(index, (RowId) value);
			break;
		case SET_SHORT:
			st.setShort(index, (Short) value);
			break;
		case SET_SQLXML:
			st.setSQLXML(index, (SQLXML) value);
			break;
		case SET_STRING:
			st.setString(index, (String) value);
			break;
		case SET_TIME:
			if (calendar != null) {
				st.setTime(index, (Time) value, calendar);
			} else {
				st.setTime(index, (Time) value);
			}
			break;
		case SET_TIMESTAMP:
			if (calendar != null) {
				st.setTimestamp(index, (Timestamp) value, calendar);
			} else {
				st.setTimestamp(index, (Timestamp) value);
			}
			break;
		case SET_URL:
			st.setURL(index, (URL) value);
			break;
		}
	}

	/**
	 * The length as a long, whichever form was set, for the setters that only take a long.
	 */
	private Long getLength() {
		// An int length of 7 gives 7L, and a long length is returned as it is. With neither set
		// the result is null, and callers then use the overload without a length.
		return (intLength != null) ? Long.valueOf(intLength) : longLength;
	}
}
