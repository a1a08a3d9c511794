/*
 * Builds SQL text for SELECT, INSERT, UPDATE, DELETE and MERGE by matching an object's fields to
 * the same-named columns of a table, read through JDBC DatabaseMetaData. getInstance picks a
 * registered subclass whose isAcceptable accepts the metadata, or else a default builder. Each
 * create method first resolves the table name, either given or found from the class hierarchy. It
 * then gathers the class's non-static, non-private field names in lowercase and loads column flags
 * through getColumns. Finally it sorts the matching columns into clause lists and emits the text,
 * with :name parameters, wrapped in a NamedParameterStatement. Names are matched
 * case-insensitively but written in the database's own spelling inside double quotes.
 */
package net.galnelia.util.sql;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnelia.util.sql.h2.H2StatementBuilder;
import net.galnelia.util.sql.hsqldb.HsqldbStatementBuilder;
import net.galnelia.util.sql.mssql.MssqlStatementBuilder;

public abstract class StatementBuilder {

	/**
	 * Returned by getInstance when no registered builder accepts the metadata.
	 */
	private static StatementBuilder defaultBuilder = new DefaultStatementBuilder();
	/**
	 * A HashSet, so the order in which getInstance tries builders is unspecified, and adding the
	 * same instance again changes nothing.
	 */
	private static Set<StatementBuilder> builders = new HashSet<StatementBuilder>();
	static {
		// Runs once when the class is loaded, so the built-in builders are always registered
		// before any getInstance call.
		add(new H2StatementBuilder());
		add(new HsqldbStatementBuilder());
		add(new MssqlStatementBuilder());
	}

	public static void add(StatementBuilder builder) {
		builders.add(builder);
	}

	/**
	 * Returns the first builder in set iteration order whose isAcceptable returns true. A builder
	 * whose check throws has its stack trace printed and is skipped, not treated as a match.
	 */
	public static StatementBuilder getInstance(DatabaseMetaData md) {
		for (StatementBuilder builder : builders) {
			try {
				if (!builder.isAcceptable(md)) {
					continue;
				}
				return builder;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return defaultBuilder;
	}

	public abstract boolean isAcceptable(DatabaseMetaData md) throws Exception;

	/**
	 * cls is used only to find the table name; the field names come from obj's runtime class. With
	 * a null obj, no field names are collected, no column can match, and the result is a bare
	 * SELECT * over the whole table.
	 */
	public NamedParameterStatement createSelectStatement(DatabaseMetaData md,
			Class<?> cls, String tableName, Object obj) throws SQLException {
		if (tableName == null) {
			tableName = getTableName(md, cls);
		}
		// Reached when no table name was given and neither cls nor any superclass has a simple
		// name matching a table.
		if (tableName == null) {
			throw new IllegalArgumentException();
		}
		Set<String> fieldNames = new HashSet<String>();
		if (obj != null) {
			Field[] fields = this.getFields(obj.getClass());
			for (int i = 0; i < fields.length; i++) {
				fieldNames.add(fields[i].getName().toLowerCase());
			}
		}
		List<Column> columns = this.getColumns(md, tableName, fieldNames);
		// Empty when the metadata reports no columns for the name, for example a table not visible
		// to this connection.
		if (columns.size() == 0) {
			throw new IllegalStateException();
		}
		boolean hasRowVersionColumn = false;
		List<Column> whereClauseColumns = new ArrayList<Column>();
		for (Column column : columns) {
			// Every column backed by a field becomes a filter, not only the key columns. An object
			// with fields id and name therefore gives WHERE "id" = :id AND "name" = :name.
			if (!fieldNames.contains(column.name.toLowerCase())) {
				continue;
			}
			if (column.isRowVersion) {
				hasRowVersionColumn = true;
			}
			whereClauseColumns.add(column);
		}

		StringBuilder sb = new StringBuilder();
		sb.append("SELECT * FROM \"").append(tableName).append("\"");
		if (whereClauseColumns.size() >= 1) {
			sb.append(" WHERE ");
			for (int i = 0; i < whereClauseColumns.size(); i++) {
				Column column = whereClauseColumns.get(i);
				// A plain = comparison is never true against NULL. For nullable columns the same
				// parameter is therefore used twice, so a null value matches a NULL column.
				if (column.isNullable) {
					sb.append("(\"")
							.append(column.name)
							.append("\" = :")
							.append(column.name)
							.append(" OR (\"")
							.append(column.name)
							.append("\" IS NULL AND :")
							.append(column.name)
							.append(" IS NULL))");
				} else {
					sb.append('"').append(column.name).append("\" = :").append(column.name);
				}
				if (i + 1 < whereClauseColumns.size()) {
					sb.append(" AND ");
				}
			}
		}

		NamedParameterStatement npst = new NamedParameterStatement(sb.toString());
		// The flag records whether any filtered column is one the database updates itself when the
		// row changes.
		npst.hasRowVersionColumn = hasRowVersionColumn;
		return npst;
	}

	/**
	 * Fields come from cls itself, and only its own declared fields; inherited fields are not
	 * included.
	 */
	public NamedParameterStatement createInsertStatement(DatabaseMetaData md,
			Class<?> cls, String tableName) throws SQLException {
		if (tableName == null) {
			tableName = getTableName(md, cls);
		}
		if (tableName == null) {
			throw new IllegalArgumentException();
		}
		Set<String> fieldNames = new HashSet<String>();
		Field[] fields = this.getFields(cls);
		for (int i = 0; i < fields.length; i++) {
			fieldNames.add(fields[i].getName().toLowerCase());
		}
		List<Column> columns = this.getColumns(md, tableName, fieldNames);
		if (columns.size() == 0) {
			throw new IllegalStateException();
		}
		List<Column> valuesClauseColumns = new ArrayList<Column>();
		for (Column column : columns) {
			// Autoincrement and row-version columns are left out so the database supplies their
			// values.
			if (!fieldNames.contains(column.name.toLowerCase())
					|| column.isAutoincrement || column.isRowVersion) {
				continue;
			}
			valuesClauseColumns.add(column);
		}
		// Thrown when no field matches an insertable column, which would otherwise give an empty
		// column list.
		if (valuesClauseColumns.size() == 0) {
			throw new IllegalArgumentException();
		}

		StringBuilder sb = new StringBuilder();
		sb.append("INSERT INTO \"").append(tableName).append("\"(");
		for (int i = 0; i < valuesClauseColumns.size(); i++) {
			Column column = valuesClauseColumns.get(i);
			sb.append('"').append(column.name).append('"');
			if (i + 1 < valuesClauseColumns.size()) {
				sb.append(", ");
			}
		}
		sb.append(") VALUES(");
		for (int i = 0; i < valuesClauseColumns.size(); i++) {
			Column column = valuesClauseColumns.get(i);
			sb.append(':').append(column.name);
			if (i + 1 < valuesClauseColumns.size()) {
				sb.append(", ");
			}
		}
		sb.append(')');

		return new NamedParameterStatement(sb.toString());
	}

	/**
	 * The SET list takes every field-backed column that is not an identifier, autoincrement or
	 * version column. The WHERE list takes the identifier and version columns. For a table with
	 * primary key id, name and a version column ver, this gives UPDATE "T" SET "name" = :name
	 * WHERE "id" = :id AND "ver" = :ver.
	 */
	public NamedParameterStatement createUpdateStatement(DatabaseMetaData md,
			Class<?> cls, String tableName) throws SQLException {
		if (tableName == null) {
			tableName = getTableName(md, cls);
		}
		if (tableName == null) {
			throw new IllegalArgumentException();
		}
		Set<String> fieldNames = new HashSet<String>();
		Field[] fields = this.getFields(cls);
		for (int i = 0; i < fields.length; i++) {
			fieldNames.add(fields[i].getName().toLowerCase());
		}
		List<Column> columns = this.getColumns(md, tableName, fieldNames);
		if (columns.size() == 0) {
			throw new IllegalStateException();
		}
		boolean hasRowVersionColumn = false;
		List<Column> setClauseColumns = new ArrayList<Column>();
		List<Column> whereClauseColumns = new ArrayList<Column>();
		for (Column column : columns) {
			if (!fieldNames.contains(column.name.toLowerCase())) {
				continue;
			}
			if (column.isRowVersion) {
				hasRowVersionColumn = true;
			}
			if (!column.isRowIdentifier && !column.isAutoincrement && !column.isRowVersion) {
				setClauseColumns.add(column);
			}
			// Columns that neither identify the row nor carry its version take no part in locating
			// it.
			if (!column.isRowIdentifier && !column.isRowVersion) {
				continue;
			}
			whereClauseColumns.add(column);
		}
		if (setClauseColumns.size() == 0) {
			throw new IllegalArgumentException();
		}
		// Thrown when the fields cover no full primary key or unique index and the table has no
		// version column, since the statement could not single out a row.
		if (whereClauseColumns.size() == 0) {
			throw new IllegalArgumentException();
		}

		StringBuilder sb = new StringBuilder();
		sb.append("UPDATE \"").append(tableName).append("\" SET ");
		for (int i = 0; i < setClauseColumns.size(); i++) {
			Column column = setClauseColumns.get(i);
			sb.append('"').append(column.name).append("\" = :").append(column.name);
			if (i + 1 < setClauseColumns.size()) {
				sb.append(", ");
			}
		}
		sb.append(" WHERE ");
		for (int i = 0; i < whereClauseColumns.size(); i++) {
			Column column = whereClauseColumns.get(i);
			if (column.isNullable) {
				sb.append("(\"")
						.append(column.name)
						.append("\" = :")
						.append(column.name)
						.append(" OR (\"")
						.append(column.name)
						.append("\" IS NULL AND :")
						.append(column.name)
						.append(" IS NULL))");
			} else {
				sb.append('"').append(column.name).append("\" = :").append(column.name);
			}
			if (i + 1 < whereClauseColumns.size()) {
				sb.append(" AND ");
			}
		}

		NamedParameterStatement npst = new NamedParameterStatement(sb.toString());
		npst.hasRowVersionColumn = hasRowVersionColumn;
		return npst;
	}

	/**
	 * Filters on the same identifier and version columns as createUpdateStatement, so a row whose
	 * version has changed since it was read is not matched.
	 */
	public NamedParameterStatement createDeleteStatement(DatabaseMetaData md,
			Class<?> cls, String tableName) throws SQLException {
		if (tableName == null) {
			tableName = getTableName(md, cls);
		}
		if (tableName == null) {
			throw new IllegalArgumentException();
		}
		Set<String> fieldNames = new HashSet<String>();
		Field[] fields = this.getFields(cls);
		for (int i = 0; i < fields.length; i++) {
			fieldNames.add(fields[i].getName().toLowerCase());
		}
		List<Column> columns = this.getColumns(md, tableName, fieldNames);
		if (columns.size() == 0) {
			throw new IllegalStateException();
		}
		boolean hasRowVersionColumn = false;
		List<Column> whereClauseColumns = new ArrayList<Column>();
		for (Column column : columns) {
			if (!fieldNames.contains(column.name.toLowerCase())) {
				continue;
			}
			if (column.isRowVersion) {
				hasRowVersionColumn = true;
			}
			if (!column.isRowIdentifier && !column.isRowVersion) {
				continue;
			}
			whereClauseColumns.add(column);
		}
		if (whereClauseColumns.size() == 0) {
			throw new IllegalArgumentException();
		}

		StringBuilder sb = new StringBuilder();
		sb.append("DELETE FROM \"").append(tableName).append("\" WHERE ");
		for (int i = 0; i < whereClauseColumns.size(); i++) {
			Column column = whereClauseColumns.get(i);
			if (column.isNullable) {
				sb.append("(\"")
						.append(column.name)
						.append("\" = :")
						.append(column.name)
						.append(" OR (\"")
						.append(column.name)
						.append("\" IS NULL AND :")
						.append(column.name)
						.append(" IS NULL))");
			} else {
				sb.append('"').append(column.name).append("\" = :").append(column.name);
			}
			if (i + 1 < whereClauseColumns.size()) {
				sb.append(" AND ");
			}
		}

		NamedParameterStatement npst = new NamedParameterStatement(sb.toString());
		npst.hasRowVersionColumn = hasRowVersionColumn;
		return npst;
	}

	/**
	 * Emits a MERGE whose Source derived table holds one row built from the parameters. Target and
	 * Source are joined on the identifier and version columns. A matched row has its non-key,
	 * non-generated columns updated; otherwise a row is inserted with every non-autoincrement,
	 * non-version column, identifiers included.
	 */
	public NamedParameterStatement createMergeStatement(DatabaseMetaData md,
			Class<?> cls, String tableName) throws SQLException {
		if (tableName == null) {
			tableName = getTableName(md, cls);
		}
		if (tableName == null) {
			throw new IllegalArgumentException();
		}
		Set<String> fieldNames = new HashSet<String>();
		Field[] fields = this.getFields(cls);
		for (int i = 0; i < fields.length; i++) {
			fieldNames.add(fields[i].getName().toLowerCase());
		}
		List<Column> columns = this.getColumns(md, tableName, fieldNames);
		if (columns.size() == 0) {
			throw new IllegalStateException();
		}
		List<Column> selectClauseColumns = new ArrayList<Column>();
		List<Column> setClauseColumns = new ArrayList<Column>();
		List<Column> whereClauseColumns = new ArrayList<Column>();
		List<Column> valuesClauseColumns = new ArrayList<Column>();
		for (Column column : columns) {
			if (!fieldNames.contains(column.name.toLowerCase())) {
				continue;
			}
			selectClauseColumns.add(column);
			if (!column.isRowIdentifier && !column.isAutoincrement && !column.isRowVersion) {
				setClauseColumns.add(column);
			}
			if (column.isRowIdentifier || column.isRowVersion) {
				whereClauseColumns.add(column);
			}
			if (!column.isAutoincrement && !column.isRowVersion) {
				valuesClauseColumns.add(column);
			}
		}
		if (selectClauseColumns.size() == 0) {
			throw new IllegalArgumentException();
		}
		if (setClauseColumns.size() == 0) {
			throw new IllegalArgumentException();
		}
		if (whereClauseColumns.size() == 0) {
			throw new IllegalArgumentException();
		}
		if (valuesClauseColumns.size() == 0) {
			throw new IllegalArgumentException();
		}

		StringBuilder sb = new StringBuilder();
		sb.append("MERGE INTO \"").append(tableName).append("\" AS Target \r\n");
		sb.append("USING ( \r\n");
		sb.append("  SELECT \r\n");
		for (int i = 0; i < selectClauseColumns.size(); i++) {
			Column column = selectClauseColumns.get(i);
			// Each select item names the source column after the table column and takes its value
			// from the same-named parameter, so the ON, SET and VALUES clauses can refer to
			// Source."col".
			sb.append("    \"").append(column.name).append("\" = :").append(column.name);
			if (i + 1 < selectClauseColumns.size()) {
				sb.append(", \r\n");
			}
		}
		sb.append("\r\n) AS Source \r\n");
		sb.append("ON (");
		for (int i = 0; i < whereClauseColumns.size(); i++) {
			Column column = whereClauseColumns.get(i);
			sb.append("Target.\"").append(column.name).append("\" = Source.\"")
					.append(column.name).append('"');
			if (i + 1 < whereClauseColumns.size()) {
				sb.append(" AND ");
			}
		}
		sb.append(") \r\n");
		sb.append("WHEN MATCHED THEN \r\n");
		sb.append("UPDATE SET \r\n");
		for (int i = 0; i < setClauseColumns.size(); i++) {
			Column column = setClauseColumns.get(i);
			sb.append("  \"").append(column.name).append("\" = Source.\"").append(column.name).append('"');
			if (i + 1 < setClauseColumns.size()) {
				sb.append(", \r\n");
			}
		}
		sb.append(" \r\n");
		sb.append("WHEN NOT MATCHED THEN \r\n");
		sb.append("INSERT (");
		for (int i = 0; i < valuesClauseColumns.size(); i++) {
			Column column = valuesClauseColumns.get(i);
			sb.append('"').append(column.name).append('"');
			if (i + 1 < valuesClauseColumns.size()) {
				sb.append(", ");
			}
		}
		sb.append(") VALUES ( \r\n");
		for (int i = 0; i < valuesClauseColumns.size(); i++) {
			Column column = valuesClauseColumns.get(i);
			sb.append("  Source.\"").append(column.name).append('"');
			if (i + 1 < valuesClauseColumns.size()) {
				sb.append(", \r\n");
			}
		}
		sb.append(" \r\n");
		sb.append(");\r\n");

		return new NamedParameterStatement(sb.toString());
	}

	/**
	 * Loads every table of type TABLE visible through the metadata, with no catalog or schema
	 * filter, keyed by lowercase name. If two tables differ only in case, the one listed later
	 * wins. It then walks from cls up through its superclasses and returns the first simple name
	 * that matches. For example, class Customer extends Person with only a table PERSON present
	 * resolves to "PERSON".
	 */
	protected String getTableName(DatabaseMetaData md, Class<?> cls)
			throws SQLException {
		Map<String, String> tableNames = new HashMap<String, String>();
		ResultSet rs = null;
		try {
			rs = md.getTables(null, null, null, new String[] { "TABLE" });
			while (rs.next()) {
				String s = rs.getString("TABLE_NAME");
				tableNames.put(s.toLowerCase(), s);
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
		while (cls != null) {
			String s = cls.getSimpleName().toLowerCase();
			if (tableNames.containsKey(s)) {
				return tableNames.get(s);
			}
			cls = cls.getSuperclass();
		}
		return null;
	}

	/**
	 * Returns every column of the table, whether or not a field backs it; the callers do that
	 * filtering. fieldNames only decides which key set can serve as row identifiers. The full
	 * primary key is used when all its columns are fields; otherwise the first unique index, in
	 * metadata order, whose columns are all fields. If neither fits, rowIdentifiers stays null and
	 * no column is an identifier.
	 */
	protected List<Column> getColumns(DatabaseMetaData md, String tableName,
			Set<String> fieldNames) throws SQLException {
		List<Column> columns = new ArrayList<Column>();
		Set<String> primaryKeys = this.getPrimaryKeys(md, tableName);
		Set<String> rowVersionColumns = this.getVersionColumns(md, tableName);
		Set<String> rowIdentifiers = null;
		// Starts false for a table without a primary key, so such tables always go to the
		// unique-index search.
		boolean isContainsAllPrimaryKeys = !primaryKeys.isEmpty();
		// Primary key columns identify rows only when the table has them and every one of them
		// appears among the fields.
		for (String primaryKey : primaryKeys) {
			if (!fieldNames.contains(primaryKey.toLowerCase())) {
				isContainsAllPrimaryKeys = false;
				break;
			}
		}
		if (!isContainsAllPrimaryKeys) {
			// fieldsにPrimaryKeysがすべて存在しない場合は Unique Index列で代用
			Map<String, Set<String>> uniqueIndexes = this.getUniqueIndexes(
					md, tableName);
			for (Map.Entry<String, Set<String>> entry : uniqueIndexes.entrySet()) {
				Set<String> uniqueKeys = entry.getValue();
				boolean isContainsAll = true;
				for (String uniqueKey : uniqueKeys) {
					if (!fieldNames.contains(uniqueKey.toLowerCase())) {
						isContainsAll = false;
						break;
					}
				}
				if (isContainsAll) {
					rowIdentifiers = uniqueKeys;
					break;
				}
			}
		} else {
			rowIdentifiers = primaryKeys;
		}

		ResultSet rs = null;
		try {
			rs = md.getColumns(null, null, tableName, null);
			while (rs.next()) {
				String columnName = rs.getString("COLUMN_NAME");
				String isNullable = rs.getString("IS_NULLABLE");
				String isAutoincrement = rs.getString("IS_AUTOINCREMENT");

				Column column = new Column();
				column.name = columnName;
				// Membership tests here use the exact metadata spelling, while the field checks
				// above compare lowercase names.
				column.isPrimaryKey = primaryKeys.contains(columnName);
				column.isRowIdentifier = (rowIdentifiers != null &&
						rowIdentifiers.contains(columnName));
				// Any value other than "NO", including an unknown answer, counts as autoincrement,
				// so such a column is left out of INSERT and SET lists.
				column.isAutoincrement = !isAutoincrement.equals("NO");
				column.isRowVersion = rowVersionColumns.contains(columnName);
				column.isNullable = !isNullable.equals("NO");
				columns.add(column);
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
		return columns;
	}

	/**
	 * A LinkedHashSet keeps the key columns in the order the metadata returns them.
	 */
	protected Set<String> getPrimaryKeys(DatabaseMetaData md, String tableName)
			throws SQLException {
		Set<String> columns = new LinkedHashSet<String>();
		ResultSet rs = null;
		try {
			rs = md.getPrimaryKeys(null, null, tableName);
			while (rs.next()) {
				String s = rs.getString("COLUMN_NAME");
				columns.add(s);
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
		return columns;
	}

	/**
	 * Groups column names by index name, keeping the order of both. For example, rows (UX1, a),
	 * (UX1, b), (UX2, c) give {UX1=[a, b], UX2=[c]}.
	 */
	protected Map<String, Set<String>> getUniqueIndexes(DatabaseMetaData md,
			String tableName) throws SQLException {
		Map<String, Set<String>> uniqueIndexes = new LinkedHashMap<String, Set<String>>();
		ResultSet rs = null;
		try {
			// The true argument asks for unique indexes only; the checks below still drop any row
			// marked non-unique.
			rs = md.getIndexInfo(null, null, tableName, true, false);
			while (rs.next()) {
				String indexName = rs.getString("INDEX_NAME");
				// Rows without an index name, such as table statistics rows, describe no index
				// column.
				if (indexName == null) {
					continue;
				}
				String columnName = rs.getString("COLUMN_NAME");
				if (columnName == null) {
					continue;
				}
				boolean isUnique = !rs.getBoolean("NON_UNIQUE");
				// wasNull must be read right after getBoolean. An unknown NON_UNIQUE reads as
				// false, which would otherwise pass as unique.
				if (rs.wasNull() || !isUnique) {
					continue;
				}
				Set<String> columnNames = uniqueIndexes.get(indexName);
				if (columnNames == null) {
					columnNames = new LinkedHashSet<String>();
					uniqueIndexes.put(indexName, columnNames);
				}
				columnNames.add(columnName);
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
		return uniqueIndexes;
	}

	/**
	 * Collects the columns the metadata reports as updated automatically whenever any value in a
	 * row changes. These are treated as row-version columns.
	 */
	protected Set<String> getVersionColumns(DatabaseMetaData md,
			String tableName) throws SQLException {
		Set<String> columns = new LinkedHashSet<String>();
		ResultSet rs = null;
		try {
			rs = md.getVersionColumns(null, null, tableName);
			while (rs.next()) {
				String s = rs.getString("COLUMN_NAME");
				columns.add(s);
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
		return columns;
	}

	/**
	 * Only fields declared directly on cls are returned, skipping static and private ones. Public,
	 * protected and package-private instance fields are what the builders map to columns.
	 */
	protected Field[] getFields(Class<?> cls) {
		List<Field> fields = new ArrayList<Field>();
		for (Field field : cls.getDeclaredFields()) {
			int mod = field.getModifiers();
			if (Modifier.isStatic(mod) || Modifier.isPrivate(mod)) {
				continue;
			}
			fields.add(field);
		}
		return fields.toArray(new Field[0]);
	}

	/**
	 * Holds one table column's metadata flags as computed in getColumns; the create methods read
	 * these to choose each column's clauses.
	 */
	protected static class Column {
		public String name;
		public boolean isPrimaryKey;
		/**
		 * True when the column belongs to the primary key or unique index chosen to locate a row.
		 */
		public boolean isRowIdentifier;
		public boolean isAutoincrement;
		/**
		 * True for columns returned by getVersionColumns. These are used only as WHERE and ON
		 * filters, never written.
		 */
		public boolean isRowVersion;
		public boolean isNullable;
	}
}
