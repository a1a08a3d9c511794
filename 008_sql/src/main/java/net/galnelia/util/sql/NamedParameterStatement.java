/*
 * Rewrites SQL written with :name markers into JDBC ? form and records, for each lower-cased name,
 * the 1-based positions that name occupies, so values can be assigned by name. Each setter looks
 * up those positions through getIndexesBy and stores one NamedParameter per position in a
 * position-ordered map, replacing any earlier value there. getParameters hands the entries back in
 * position order, and toString renders them through Sql. Names match case-insensitively. Quoted
 * literals, comments and :: casts are left untouched, and bare ? markers are kept under the name
 * "?".
 */
package net.galnelia.util.sql;

import static net.galnelia.util.sql.NamedParameter.Method.*;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NamedParameterStatement {
	private static final Pattern PARAMETER_PATTERN = Pattern.compile(
			"'(?:''|[^'])*'|--.*?$|\\/\\*.*?\\*\\/|::|:(.+?)\\b|(\\?)",
			Pattern.DOTALL | Pattern.MULTILINE);

	/**
	 * The SQL exactly as passed in, still with its :name markers.
	 */
	private String original;
	/**
	 * The rewritten SQL, with every captured named or bare marker replaced by ?.
	 */
	private String sql;
	/**
	 * Distinct names in order of first appearance, spelled as at that first occurrence.
	 */
	private Set<String> parameterNames = new LinkedHashSet<>();
	/**
	 * Maps each lower-cased name to its ascending 1-based positions in sql.
	 */
	private Map<String, int[]> indexesMap = new LinkedHashMap<>();
	/**
	 * Maps position to bound value; the TreeMap keeps entries sorted by position, and setting a
	 * position again overwrites it.
	 */
	private Map<Integer, NamedParameter> parameters = new TreeMap<>();
	boolean hasRowVersionColumn;

	public NamedParameterStatement(String sql) {
		this.original = sql;

		List<String> names = new ArrayList<String>();
		StringBuffer sb = new StringBuffer();
		Matcher m = PARAMETER_PATTERN.matcher(sql);
		// Only matches with a captured group call appendReplacement. Skipped literals and comments
		// are still copied later as gap text, because appendReplacement and appendTail emit
		// everything since the last replacement.
		while (m.find()) {
			if (m.group(1) != null) {
				names.add(m.group(1));
				m.appendReplacement(sb, "?");
			} else if (m.group(2) != null) {
				// A bare ? is recorded under the name "?", so all positional markers share one
				// entry and one setter call fills them all.
				names.add(m.group(2));
				m.appendReplacement(sb, "?");
			}
		}
		m.appendTail(sb);
		this.sql = sb.toString();
		Map<String, List<Integer>> map = new HashMap<>();
		// Positions count from 1, as in JDBC. For "a = :id and b = :Name or c = :ID", names is
		// [id, Name, ID], which gives id -> [1, 3], name -> [2] and parameterNames {id, Name}.
		for (int i = 0; i < names.size(); i++) {
			String name = names.get(i);
			List<Integer> indexes = map.get(name.toLowerCase());
			if (indexes == null) {
				indexes = new ArrayList<>();
				map.put(name.toLowerCase(), indexes);
			}
			indexes.add(i + 1);

			// parameterNames keeps each name as first written; the maps use the lower-cased form.
			if (indexes.size() == 1) {
				parameterNames.add(name);
			}
		}

		// Copies each list into an int array in parameterNames order, so indexesMap also iterates
		// in first-appearance order.
		for (String name : parameterNames) {
			List<Integer> list = map.get(name.toLowerCase());
			int[] indexes = new int[list.size()];
			for (int i = 0; i < indexes.length; i++) {
				indexes[i] = list.get(i);
			}
			indexesMap.put(name.toLowerCase(), indexes);
		}
	}

	public String getOriginalSql() {
		return this.original;
	}

	public String getSql() {
		return this.sql;
	}

	public Set<String> getParameterNames() {
		// Returns the field itself, so changes the caller makes to the set alter this statement.
		return this.parameterNames;
	}

	/**
	 * Looks the name up case-insensitively. An unknown name throws IllegalArgumentException
	 * without a message, and a null name fails in toLowerCase with NullPointerException.
	 */
	public int[] getIndexesBy(String parameterName) {
		int[] indexes = indexesMap.get(parameterName.toLowerCase());
		if (indexes == null) {
			throw new IllegalArgumentException();
		}
		return indexes;
	}

	/**
	 * Removes bound values only; the parsed SQL and name positions stay, so the same statement can
	 * be rebound.
	 */
	public void clearParameters() {
		parameters.clear();
	}

	/**
	 * Positions never set are absent, so the array can be shorter than the number of markers,
	 * while keeping ascending position order.
	 */
	public NamedParameter[] getParameters() {
		return parameters.values().toArray(new NamedParameter[0]);
	}

	/**
	 * Every setter follows this shape. An unknown name throws before anything is stored; otherwise
	 * each position of the name gets its own NamedParameter with the method tag, position, the
	 * name as the caller spelled it, and the value.
	 */
	public void setArray(String parameterName, Array x) {
		for (int index : getIndexesBy(parameterName)) {
			parameters.put(index,
					new NamedParameter(SET_ARRAY, index, parameterName, x));
		}
	}

	public void setAsciiStream(String parameterName, InputStream x) {
		for (int index : getIndexesBy(parameterName)) {
			parameters.put(index,
					new NamedParameter(SET_ASCII_STREAM, index, parameterName, x));
		}
	}

	/**
	 * The length overloads build the same entry and then attach the length; the int and long
	 * variants differ only in the type passed to setLength.
	 */
	public void setAsciiStream(String parameterName, InputStream x, int length) {
		for (int index : getIndexesBy(parameterName)) {
			NamedParameter param = new NamedParameter(SET_ASCII_STREAM, index, parameterName, x);
			param.setLength(length);
			parameters.put(index, param);
		}
	}

	public void setAsciiStream(String parameterName, InputStream x, long length) {
		for (int index : getIndexesBy(parameterName)) {
			NamedParameter param = new NamedParameter(SET_ASCII_STREAM, index, parameterName, x);
			param.setLength(length);
			parameters.put(index, param);
		}
	}

	public void setBigDecimal(String parameterName, BigDecimal x) {
		for (int index : getIndexesBy(parameterName)) {
			parameters.put(index,
					new NamedParameter(SET_BIG_DECIMAL, index, parameterName, x));
		}
	}

	public void setBinaryStream(String parameterName, InputStream x) {
		for (int index : getIndexesBy(parameterName)) {
			parameters.put(index,
					new NamedParameter(SET_BINARY_STREAM, index, parameterName, x));
		}
	}

	public void setBinaryStream(String parameterName, InputStream x, int length) {
		for (int index : getIndexesBy(parameterName)) {
			NamedParameter param =
					new NamedParameter(SET_BINARY_STREAM, index, parameterName, x);
			param.setLength(length);
			parameters.put(index, param);
		}
	}

	public void setBinaryStream(String parameterName, InputStream x, long length) {
		for (int index : getIndexesBy(parameterName)) {
			NamedParameter param =
					new NamedParameter(SET_BINARY_STREAM, index, parameterName, x);
			param.setLength(length);
			parameters.put(index, param);
		}
	}

	public void setBlob(String parameterName, Blob x) {
		for (int index : getIndexesBy(parameterName)) {
			parameters.put(index,
					new NamedParameter(SET_BLOB, index, parameterName, x));
		}
	}

	public void setBlob(String parameterName, InputStream x) {
		for (int index : getIndexesBy(parameterName)) {
			parameters.put(index,
					new NamedParameter(SET_BLOB, index, parameterName, x));
		}
	}

	public void setBlob(String parameterName, InputStream x, long length) {
		for (int index : getIndexesBy(parameterName)) {
			NamedParameter param =
					new NamedParameter(SET_BLOB, index, parameterName, x);
			param.setLength(length);
			parameters.put(index, param);
		}
	}

	public void setBoolean(String parameterName, boolean x) {
		for (int index : getIndexesBy(parameterName)) {
			parameters.put(index,
					new NamedParameter(SET_BOOLEAN, index, parameterName, x));
		}
	}

	public void setByte(String parameterName, byte x) {
		for (int index : getIndexesBy(parameterName)) {
			parameters.put(index,
					new NamedParameter(SET_BYTE, index, parameterName, x));
		}
	}

	public void setBytes(String parameterName, byte[] x) {
		for (int index : getIndexesBy(parameterName)) {
			parameters.put(index,
					new NamedParameter(SET_BYTES, index, parameterName, x));
		}
	}

	public void setCharacterStream(String parameterName, Reader x) {
		for (int index : getIndexesBy(parameterName)) {
			parameters.put(index,
					new NamedParameter(SET_CHARACTER_STREAM, index, parameterName, x));
		}
	}

	public void setCharacterStream(String parameterName, Reader x, int length) {
		for (int index : getIndexesBy(parameterName)) {
			NamedParameter param =
					new NamedParameter(SET_CHARACTER_STREAM, index, parameterName, x);
			param.setLength(length);
			parameters.put(index, param);
		}
	}

	public void setCharacterStream(String parameterName, Reader x, long length) {
		for (int index : getIndexesBy(parameterName)) {
			NamedParameter param =
					new NamedParameter(SET_CHARACTER_STREAM, index, parameterName, x);
			param.setLength(length);
			parameters.put(index, param);
		}
	}

	public void setClob(String parameterName, Clob x) {
		for (int index : getIndexesBy(parameterName)) {
			parameters.put(index,
					new NamedParameter(SET_CLOB, index, parameterName, x));
		}
	}

	public void setClob(String parameterName, Reader x) {
		for (int index : getIndexesBy(parameterName)) {
			parameters.put(index,
					new NamedParameter(SET_CLOB, index, parameterName, x));
		}
	}

	public void setClob(String parameterName, Reader x, long length) {
		for (int index : getIndexesBy(parameterName)) {
			NamedParameter param =
					new NamedParameter(SET_CLOB, index, parameterName, x);
			param.setLength(length);
			parameters.put(index, param);
		}
	}

	public void setDate(String parameterName, Date x) {
		for (int index : getIndexesBy(parameterName)) {
			parameters.put(index,
					new NamedParameter(SET_DATE, index, parameterName, x));
		}
	}

	/**
	 * The calendar is attached to each position's entry after construction, alongside the date
	 * value.
	 */
	public void setDate(String parameterName, Date x, Calendar calendar) {
		for (int index : getIndexesBy(parameterName)) {
			NamedParameter param =
					new NamedParameter(SET_DATE, index, parameterName, x);
			param.setCalendar(calendar);
			parameters.put(index, param);
		}
	}

	public void setDouble(String parameterName, double x) {
		for (int index : getIndexesBy(parameterName)) {
			parameters.put(index,
					new NamedParameter(SET_DOUBLE, index, parameterName, x));
		}
	}

	public void setFloat(String parameterName, float x) {
		for (int index : getIndexesBy(parameterName)) {
			parameters.put(index,
					new NamedParameter(SET_FLOAT, index, parameterName, x));
		}
	}

	public void setInt(String parameterName, int x) {
		for (int index : getIndexesBy(parameterName)) {
			parameters.put(index,
					new NamedParameter(SET_INT, index, parameterName, x));
		}
	}

	public void setLong(String parameterName, long x) {
		for (int index : getIndexesBy(parameterName)) {
			parameters.put(index,
					new NamedParameter(SET_LONG, index, parameterName, x));
		}
	}

	public void setNCharacterStream(String parameterName, Reader x) {
		for (int index : getIndexesBy(parameterName)) {
			parameters.put(index,
					new NamedParameter(SET_NCHARACTER_STREAM, index, parameterName, x));
		}
	}

	public void setNCharacterStream(String parameterName, Reader x, long length) {
		for (int index : getIndexesBy(parameterName)) {
			NamedParameter param =
					new NamedParameter(SET_NCHARACTER_STREAM, index, parameterName, x);
			param.setLength(length);
			parameters.put(index, param);
		}
	}

	public void setNClob(String parameterName, NClob x) {
		for (int index : getIndexesBy(parameterName)) {
			parameters.put(index,
					new NamedParameter(SET_NCLOB, index, parameterName, x));
		}
	}

	public void setNClob(String parameterName, Reader x) {
		for (int index : getIndexesBy(parameterName)) {
			parameters.put(index,
					new NamedParameter(SET_NCLOB, index, parameterName, x));
		}
	}

	public void setNClob(String parameterName, Reader x, long length) {
		for (int index : getIndexesBy(parameterName)) {
			NamedParameter param =
					new NamedParameter(SET_NCLOB, index, parameterName, x);
			param.setLength(length);
			parameters.put(index, param);
		}
	}

	public void setNString(String parameterName, String x) {
		for (int index : getIndexesBy(parameterName)) {
			parameters.put(index,
					new NamedParameter(SET_NSTRING, index, parameterName, x));
		}
	}

	/**
	 * The stored value is null; the SQL type code kept on the entry is what describes the null.
	 */
	public void setNull(String parameterName, int sqlType) {
		for (int index : getIndexesBy(parameterName)) {
			NamedParameter param =
					new NamedParameter(SET_NULL, index, parameterName, null);
			param.setType(sqlType);
			parameters.put(index, param);
		}
	}

	/**
	 * Like the two-argument form, but it also keeps the type name on each entry.
	 */
	public void setNull(String parameterName, int sqlType, String typeName) {
		for (int index : getIndexesBy(parameterName)) {
			NamedParameter param =
					new NamedParameter(SET_NULL, index, parameterName, null);
			param.setType(sqlType);
			param.setTypeName(typeName);
			parameters.put(index, param);
		}
	}

	public void setObject(String parameterName, Object x) {
		for (int index : getIndexesBy(parameterName)) {
			parameters.put(index,
					new NamedParameter(SET_OBJECT, index, parameterName, x));
		}
	}

	public void setObject(String parameterName, Object x, int targetSqlType) {
		for (int index : getIndexesBy(parameterName)) {
			NamedParameter param =
					new NamedParameter(SET_OBJECT, index, parameterName, x);
			param.setType(targetSqlType);
			parameters.put(index, param);
		}
	}

	/**
	 * scaleOrLength is kept in the entry's length slot, the same one the stream and reader
	 * overloads use.
	 */
	public void setObject(String parameterName, Object x, int targetSqlType, int scaleOrLength) {
		for (int index : getIndexesBy(parameterName)) {
			NamedParameter param =
					new NamedParameter(SET_OBJECT, index, parameterName, x);
			param.setType(targetSqlType);
			param.setLength(scaleOrLength);
			parameters.put(index, param);
		}
	}

	public void setRef(String parameterName, Ref x) {
		for (int index : getIndexesBy(parameterName)) {
			parameters.put(index,
					new NamedParameter(SET_REF, index, parameterName, x));
		}
	}

	public void setRowId(String parameterName, RowId x) {
		for (int index : getIndexesBy(parameterName)) {
			parameters.put(index,
					new NamedParameter(SET_ROWID, index, parameterName, x));
		}
	}

	public void setShort(String parameterName, short x) {
		for (int index : getIndexesBy(parameterName)) {
			parameters.put(index,
					new NamedParameter(SET_SHORT, index, parameterName, x));
		}
	}

	public void setSQLXML(String parameterName, SQLXML x) {
		for (int index : getIndexesBy(parameterName)) {
			parameters.put(index,
					new NamedParameter(SET_SQLXML, index, parameterName, x));
		}
	}

	public void setString(String parameterName, String x) {
		for (int index : getIndexesBy(parameterName)) {
			parameters.put(index,
					new NamedParameter(SET_STRING, index, parameterName, x));
		}
	}

	public void setTime(String parameterName, Time x) {
		for (int index : getIndexesBy(parameterName)) {
			parameters.put(index,
					new NamedParameter(SET_TIME, index, parameterName, x));
		}
	}

	public void setTime(String parameterName, Time x, Calendar calendar) {
		for (int index : getIndexesBy(parameterName)) {
			NamedParameter param =
					new NamedParameter(SET_TIME, index, parameterName, x);
			param.setCalendar(calendar);
			parameters.put(index, param);
		}
	}

	public void setTimestamp(String parameterName, Timestamp x) {
		for (int index : getIndexesBy(parameterName)) {
			parameters.put(index,
					new NamedParameter(SET_TIMESTAMP, index, parameterName, x));
		}
	}

	public void setTimestamp(String parameterName, Timestamp x, Calendar calendar) {
		for (int index : getIndexesBy(parameterName)) {
			NamedParameter param =
					new NamedParameter(SET_TIMESTAMP, index, parameterName, x);
			param.setCalendar(calendar);
			parameters.put(index, param);
		}
	}

	public void setURL(String parameterName, URL x) {
		for (int index : getIndexesBy(parameterName)) {
			parameters.put(index,
					new NamedParameter(SET_URL, index, parameterName, x));
		}
	}

	@Override
	public String toString() {
		// Sql substitutes the bound values into the ? form and joins lines; positions without a
		// value are shown as ?.
		return new Sql(this).dump();
	}
}
