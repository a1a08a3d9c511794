/*
 * Holds one SQL statement with its positional values and produces a readable copy in which each ?
 * is replaced by the literal form of its value. Values come either as an array or from a
 * NamedParameterStatement, whose unset positions are filled with a marker that renders back as ?.
 * replaceParameterWithValue computes the substituted text once and caches it, and dump and
 * toString build on it by joining lines. The result row set and affected-row count are plain
 * holders filled through protected setters.
 */
package net.galnelia.util.sql;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.rowset.CachedRowSet;

public class Sql {
	/**
	 * Marks a position with no bound value; convert renders it back as a bare ?.
	 */
	private static class EmptyParameter {
	};

	private static final EmptyParameter EMPTY = new EmptyParameter();
	/**
	 * Skips literals and comments like the named-parameter pattern, but captures only a bare ?, so
	 * markers inside strings or comments are left alone.
	 */
	private static final Pattern PARAMETER_PATTERN = Pattern.compile(
			"'(?:''|[^'])*'|--.*?$|\\/\\*.*?\\*\\/|(\\?)",
			Pattern.DOTALL | Pattern.MULTILINE);

	private String original;
	private Object[] parameters;
	/**
	 * Cached substituted text; it stays null until replaceParameterWithValue runs, unless no
	 * parameters were given.
	 */
	private String sql;
	private CachedRowSet result;
	/**
	 * Stays -1 until setAffectedRows is called.
	 */
	private int affectedRows = -1;

	protected Sql(String sql) {
		this(sql, new Object[0]);
	}

	protected Sql(String sql, Object[] parameters) {
		this.original = sql;
		this.parameters = parameters;

		if (this.parameters == null) {
			this.parameters = new Object[0];
		}
		// With no values there is nothing to substitute, so the cache is primed with the original
		// text.
		if (this.parameters.length == 0) {
			this.sql = sql;
		}
	}

	protected Sql(NamedParameterStatement statement) {
		this.original = statement.getSql();

		int maxIndex = 0;
		Map<Integer, Object> map = new HashMap<>();
		for (NamedParameter np : statement.getParameters()) {
			if (np.getIndex() > maxIndex) {
				maxIndex = np.getIndex();
			}
			map.put(np.getIndex(), np.getValue());
		}

		// The array is sized by the highest bound position. With three markers and only position 1
		// bound, it has one element, and substitution runs out of values and leaves the other two
		// as ?.
		this.parameters = new Object[maxIndex];
		for (int i = 1; i <= maxIndex; i++) {
			if (map.containsKey(i)) {
				this.parameters[i - 1] = map.get(i);
			} else {
				this.parameters[i - 1] = EMPTY;
			}
		}
	}

	protected void setResult(CachedRowSet rowSet) {
		this.result = rowSet;
	}

	public CachedRowSet getResult() {
		return result;
	}

	protected void setAffectedRows(int rows) {
		this.affectedRows = rows;
	}

	public int getAffectedRows() {
		return affectedRows;
	}

	public String getOriginalSql() {
		return this.original;
	}

	public String replaceParameterWithValue() {
		if (sql != null) {
			return sql;
		}
		try {
			int i = 0;
			StringBuffer sb = new StringBuffer();
			Matcher m = PARAMETER_PATTERN.matcher(this.original);
			// Values are consumed in order, one per ? outside literals and comments, and once they
			// run out the marker stays. For "a = ? and b = ?" with {"x'y", 5}, the result is a =
			// ('x''y') and b = (5).
			while (m.find()) {
				if (m.group(1) != null) {
					String value;
					if (i < parameters.length) {
						value = Sql.convert(parameters[i++]);
					} else {
						value = "?";
					}
					if (!"?".equals(value)) {
						value = "(" + value + ")";
					}
					// quoteReplacement stops $ and \ in a value from being read as group
					// references.
					m.appendReplacement(sb, Matcher.quoteReplacement(value));
				}
			}
			m.appendTail(sb);
			sql = sb.toString();
		} catch (Throwable e) {
			sql = original;
		}
		return sql;
	}

	public String dump() {
		// Trims each line and joins the lines with single spaces, so "select *\n  from t" becomes
		// "select * from t".
		StringBuilder sb = new StringBuilder();
		BufferedReader r = null;
		try {
			String sql = this.replaceParameterWithValue();
			r = new BufferedReader(new StringReader(sql));
			String line;
			while ((line = r.readLine()) != null) {
				sb.append(' ');
				sb.append(line.trim());
			}
		} catch (IOException e) {
			// reading from a StringReader does not fail
		}
		// Drops the space added before the first line; an empty statement gives an empty string.
		if (sb.length() >= 1) {
			sb.deleteCharAt(0);
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return dump();
	}

	protected static String convert(Object parameter) {
		// Null becomes an unquoted null, and strings get embedded quotes doubled.
		if (parameter == null) {
			return "null";
		}
		if (parameter instanceof String) {
			String s = (String) parameter;
			return '\'' + s.replaceAll("'", "''") + '\'';
		}
		if (parameter instanceof Number) {
			return parameter.toString();
		}
		// java.sql.Date, Time and Timestamp are subclasses of java.util.Date, so they must be
		// tested before the java.util.Date branch, or they would all be printed as date-times.
		if (parameter instanceof java.sql.Date) {
			String s  = DateTimeFormatter.ISO_LOCAL_DATE.format(
					((java.sql.Date) parameter).toLocalDate());
			return '\'' + s + '\'';
		}
		if (parameter instanceof java.sql.Time) {
			String s = DateTimeFormatter.ISO_LOCAL_TIME.format(
					((java.sql.Time) parameter).toLocalTime());
			return '\'' + s + '\'';
		}
		if (parameter instanceof java.sql.Timestamp) {
			String s = DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(
					((java.sql.Timestamp) parameter).toLocalDateTime());
			// The ISO T separator between date and time is replaced by a space.
			return '\'' + s.replace('T', ' ') + '\'';
		}
		if (parameter instanceof java.util.Date) {
			// Plain java.util.Date values are rendered in the JVM's default time zone.
			LocalDateTime ldt = LocalDateTime.ofInstant(
					((java.util.Date) parameter).toInstant(),
					ZoneId.systemDefault());
			String s = DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(ldt);
			return '\'' + s.replace('T', ' ') + '\'';
		}
		if (parameter instanceof LocalDate) {
			String s = DateTimeFormatter.ISO_LOCAL_DATE.format(
					(LocalDate) parameter);
			return '\'' + s + '\'';
		}
		if (parameter instanceof LocalTime) {
			String s = DateTimeFormatter.ISO_LOCAL_TIME.format(
					(LocalTime) parameter);
			return '\'' + s + '\'';
		}
		if (parameter instanceof LocalDateTime) {
			String s = DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(
					(LocalDateTime) parameter);
			return '\'' + s.replace('T', ' ') + '\'';
		}
		if (parameter instanceof OffsetTime) {
			String s = DateTimeFormatter.ISO_OFFSET_TIME.format(
					(OffsetTime) parameter);
			return '\'' + s + '\'';
		}
		if (parameter instanceof OffsetDateTime) {
			String s = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(
					(OffsetDateTime) parameter);
			return '\'' + s.replace('T', ' ') + '\'';
		}
		if (parameter instanceof EmptyParameter) {
			return "?";
		}
		// Any other type is quoted through toString, with embedded quotes doubled, as for strings.
		String s = parameter.toString();
		return '\'' + s.replaceAll("'", "''") + '\'';
	}
}
