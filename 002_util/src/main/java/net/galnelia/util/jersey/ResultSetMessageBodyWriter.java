/*
 * Serializes a JDBC ResultSet returned by a JAX-RS resource into the response body. The body is
 * JSON text, or, when the request carries an X-DirectSQLite header with any value, a binary stream
 * built with BytePacker. writeTo picks the format and adds X-RowCount and X-ColumnCount headers
 * before any body byte is written. It then hands off to writeJson or writeFastPack and afterwards
 * closes the result set, its statement and its connection, so the writer owns those resources once
 * a resource method returns a ResultSet. getRowCount rewinds the cursor, so both writers start
 * before the first row.
 */
package net.galnelia.util.jersey;

import com.fasterxml.jackson.databind.util.ISO8601Utils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Date;
import java.util.TimeZone;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import net.galnelia.util.jersey.fastpack.BytePacker;

@Provider
@Produces(MediaType.APPLICATION_JSON)
public class ResultSetMessageBodyWriter implements MessageBodyWriter<Object> {

	/**
	 * Injected by JAX-RS for the current request and used only to test for X-DirectSQLite; when it
	 * is null the JSON format is chosen.
	 */
	@Context
	private HttpHeaders requestHeaders;

	@Override
	public long getSize(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return -1; // length not known in advance
	}

	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return ResultSet.class.isAssignableFrom(type);
	}

	@Override
	public void writeTo(Object obj, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream out) throws IOException, WebApplicationException {
		ResultSet rs = (ResultSet)obj;
		boolean isDirectSQLite = requestHeaders != null && requestHeaders.getHeaderString("X-DirectSQLite") != null;
		// Counting needs a scrollable cursor; on a forward-only result set getRowCount returns -1
		// and no X-RowCount header is sent.
		int rowCount = getRowCount(rs);
		if (rowCount >= 0) {
			httpHeaders.add("X-RowCount", rowCount);
		}
		Statement st = null;
		Connection cn = null;
		try {
			// The statement and connection are fetched before anything can close the result set,
			// because getStatement() on a closed result set throws. The finally block closes all
			// three, also when writing fails.
			st = rs.getStatement();
			if (st != null) {
				cn = st.getConnection();
			}
			// Headers are set before either writer runs, because JAX-RS lets httpHeaders change
			// only until the first body byte is written.
			int columnCount = rs.getMetaData().getColumnCount();
			httpHeaders.add("X-ColumnCount", columnCount);
			if (isDirectSQLite) {
				httpHeaders.putSingle(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_OCTET_STREAM);
				writeFastPack(out, rs);
			}
			else {
				writeJson(out, rs);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new WebApplicationException(e);
		} finally {
			try {
				rs.close();
				if (st != null) {
					st.close();
				}
				if (cn != null) {
					cn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	private void writeJson(OutputStream out, ResultSet rs) throws IOException, SQLException {
		ResultSetMetaData meta = rs.getMetaData();
		int columnCount = meta.getColumnCount();
		// The arrays have one slot more than the column count, so JDBC's 1-based column numbers
		// index them directly; slot 0 stays unused.
		String[] columnNames = new String[columnCount + 1];
		int[] columnTypes = new int[columnCount + 1];
		for (int i = 1; i <= columnCount; i++) {
			columnNames[i] = meta.getColumnLabel(i);
			columnTypes[i] = meta.getColumnType(i);
		}
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
		writer.write("[\n");
		boolean isNotFirst = false;
		// Rows are joined by a comma and newline between "[\n" and "\n]", so an empty result set
		// still yields a valid empty JSON array.
		while (rs.next()) {
			if (isNotFirst) {
				writer.write(",\n");
			}
			else {
				isNotFirst = true;
			}
			writer.write("{ ");
			for (int i = 1; i <= columnCount; i++) {
				writer.write('\"'); 
				writeJsonEscaped(writer, columnNames[i]);
				// Every value, booleans and dates included, is written inside quotes, for example
				// { "id":"1", "ok":"true" }. Only SQL NULL is written unquoted, as null.
				writer.write("\":");
				String s;
				switch (columnTypes[i]) {
				case Types.BIT:
				case Types.BOOLEAN:
					s = rs.getBoolean(i)? "true" : "false";
					break;
				case Types.DATE:
				case Types.TIME:
				case Types.TIMESTAMP:
					// DATE, TIME and TIMESTAMP are all read as timestamps and written as ISO 8601
					// with milliseconds in the server's default time zone.
					Date date = rs.getTimestamp(i);
					s = (date != null ? ISO8601Utils.format(date, true, TimeZone.getDefault()) : null);
					break;
				default:
					s = rs.getString(i);
					break;
				}
				// wasNull reports on the getter just called, so a NULL boolean is written as null
				// instead of the false that getBoolean returns.
				if (rs.wasNull()) {
					writer.write("null");
				}
				else {
					writer.write("\"");
					writeJsonEscaped(writer, s);
					writer.write("\"");
				}
				if (i + 1 <= columnCount) {
					writer.write(", ");
				}
			}
			writer.write(" }");
		}
		writer.write("\n]");
		// Closing flushes the buffered text and closes the response stream beneath it.
		writer.close();
	}

	// Writes the text as the body of a JSON string literal, escaping quotes, backslashes and control characters.
	private static void writeJsonEscaped(BufferedWriter writer, String s) throws IOException {
		// A newline, 0x0A, becomes a backslash, u and 000a, in lower-case hex from %04x;
		// characters from 0x20 up, non-ASCII included, pass through and the UTF-8 writer encodes
		// them.
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\"' || c == '\\') {
				writer.write('\\');
				writer.write(c);
			}
			else if (c < 0x20) {
				writer.write(String.format("\\u%04x", (int)c));
			}
			else {
				writer.write(c);
			}
		}
	}
	
	private void writeFastPack(OutputStream out, ResultSet rs) throws IOException, SQLException {
		final int
			STRING  = 0x53, // 'S'
			LONG    = 0x4C, // 'L'
			DOUBLE  = 0x44; // 'D'
		ResultSetMetaData meta = rs.getMetaData();
		int columnCount = meta.getColumnCount();
		String[] columnNames = new String[columnCount + 1];
		int[] columnTypes = new int[columnCount + 1];
		for (int i = 1; i <= columnCount; i++) {
			columnNames[i] = meta.getColumnLabel(i);
			int columnType = meta.getColumnType(i);
			// Maps JDBC types onto four groups, boolean, long, double and timestamp; any other
			// type keeps its code and is sent as a string.
			switch (columnType) {
			case Types.BIT:
			case Types.BOOLEAN:
				columnTypes[i] = Types.BOOLEAN;
				break;
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
			case Types.BIGINT:
				columnTypes[i] = Types.BIGINT;
				break;
			case Types.REAL:
			case Types.FLOAT:
			case Types.DOUBLE:
				columnTypes[i] = Types.DOUBLE;
				break;
			case Types.DECIMAL:
			case Types.NUMERIC:
				// A whole-number decimal of up to 18 digits always fits a signed 64-bit long,
				// whose limit is about 9.22e18: NUMERIC(10,0) becomes a long, while NUMERIC(20,0)
				// and NUMERIC(10,2) become doubles.
				if (meta.getScale(i) == 0) {
					if (meta.getPrecision(i) <= 18) {
						columnTypes[i] = Types.BIGINT;
					}
					else {
						columnTypes[i] = Types.DOUBLE;
						
					}
				}
				else {
					columnTypes[i] = Types.DOUBLE;
				}
				break;
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
				columnTypes[i] = Types.TIMESTAMP;
				break;
				
			default:
				columnTypes[i] = columnType;
				break;
			}
		}
		BytePacker packer = new BytePacker(out);
		// The header holds the column count, then each column's label and type tag; booleans and
		// timestamps share the long tag.
		packer.writeLong(columnCount); // columns
		for (int i = 1; i <= columnCount; i++) {
			packer.writeString(columnNames[i]);
			switch (columnTypes[i]) {
			case Types.BIGINT:
				packer.writeLong(LONG);
				break;
			case Types.DOUBLE:
				packer.writeLong(DOUBLE);
				break;
				
			case Types.BOOLEAN:
			case Types.TIMESTAMP:
				packer.writeLong(LONG);
				break;
				
			default:
				packer.writeLong(STRING);
				break;
			}
		}
		// Rows follow in column order with no row count or end marker, and each SQL NULL is
		// written with writeNull.
		while (rs.next()) {
			for (int i = 1; i <= columnCount; i++) {
				switch (columnTypes[i]) {
				case Types.BIGINT:
					long l = rs.getLong(i);
					if (rs.wasNull()) {
						packer.writeNull();
					}
					else {
						packer.writeLong(l);
					}
					break;
				case Types.DOUBLE:
					double d = rs.getDouble(i);
					if (rs.wasNull()) {
						packer.writeNull();
					}
					else {
						packer.writeDouble(d);
					}
					break;
				case Types.BOOLEAN:
					boolean b = rs.getBoolean(i);
					if (rs.wasNull()) {
						packer.writeNull();
					}
					else {
						// Booleans are sent as 1 or 0 and timestamps as epoch milliseconds,
						// matching the long tag in the header.
						l = b ? 1 : 0;
						packer.writeLong(l);
					}
					break;
				case Types.TIMESTAMP:
					Date dt = rs.getTimestamp(i);
					if (rs.wasNull()) {
						packer.writeNull();
					}
					else {
						l = dt.getTime();
						packer.writeLong(l);
					}
					break;
					
				default:
					String s = rs.getString(i);
					if (rs.wasNull()) {
						packer.writeNull();
					}
					else {
						packer.writeString(s);
					}
					break;
				}
			}
		}
		out.close();
	}
	private static int getRowCount(ResultSet rs) {
		int rowCount = -1;
		try {
			// On an empty result last() finds no row and getRow() gives 0, so the count is 0.
			rs.last();
			rowCount = rs.getRow();
			rs.beforeFirst();
		} catch (SQLException e) {
		}
		return rowCount;
	}
}
