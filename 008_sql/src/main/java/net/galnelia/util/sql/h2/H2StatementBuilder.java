/*
 * Builds an H2 MERGE ... KEY statement that upserts one object of a given class, with named
 * parameters bound by column name. isAcceptable picks this builder from the product name;
 * createMergeStatement resolves the table, matches its columns to the class's fields by lowercase
 * name, splits them into key and value lists and writes the SQL.
 */
package net.galnelia.util.sql.h2;

import java.lang.reflect.Field;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.galnelia.util.sql.NamedParameterStatement;
import net.galnelia.util.sql.StatementBuilder;

public class H2StatementBuilder extends StatementBuilder {

	@Override
	public boolean isAcceptable(DatabaseMetaData md) throws SQLException {
		// A null product name counts as not H2, and any name containing "H2" is accepted.
		String productName = md.getDatabaseProductName();
		if (productName != null && productName.contains("H2")) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public NamedParameterStatement createMergeStatement(
			DatabaseMetaData md, Class<?> cls, String tableName)
			throws SQLException{
		// An explicit table name wins, and only a null one is looked up from the class.
		if (tableName == null) {
			tableName = getTableName(md, cls);
		}
		if (tableName == null) {
			throw new IllegalArgumentException();
		}
		Set<String> fieldNames = new HashSet<String>();
		Field[] fields = getFields(cls);
		for(int i = 0; i < fields.length; i++) {
			// Field names are lowercased here and column names on comparison, so a field "userId"
			// matches a column "USERID".
			fieldNames.add(fields[i].getName().toLowerCase());
		}
		List<Column> columns = getColumns(md, tableName, fieldNames);
		if(columns.size() == 0){
			throw new IllegalStateException();
		}
		
		List<Column> whereClauseColumns = new ArrayList<Column>();
		List<Column> valuesClauseColumns = new ArrayList<Column>();
		
		for(Column column : columns) {
			// Columns with no matching field are skipped, as in the base and HSQLDB builders.
			if (!fieldNames.contains(column.name.toLowerCase())) {
				continue;
			}
			// A column can land in both lists; a row identifier gets a value even when it is
			// autoincrement, as H2 takes the KEY columns from the column list.
			if (column.isRowIdentifier) {
				whereClauseColumns.add(column);
			}
			if (!column.isAutoincrement || column.isRowIdentifier) {
				valuesClauseColumns.add(column);
			}
		}
		
		// Without a row identifier there is nothing to put in KEY, so the statement is refused.
		if (whereClauseColumns.size() == 0) {
			throw new IllegalArgumentException();
		}
		if (valuesClauseColumns.size() == 0) {
			throw new IllegalArgumentException();
		}
		
		// Example: id (row identifier, autoincrement) and name give MERGE INTO "T" ("id", "name")
		// KEY ("id") VALUES (:id, :name).
		StringBuilder sb = new StringBuilder();
		sb.append("MERGE INTO \"");
		sb.append(tableName);
		sb.append("\" (");
		for(int i = 0; i < valuesClauseColumns.size(); i++) {
			Column column = valuesClauseColumns.get(i);
			sb.append('"');
			sb.append(column.name);
			sb.append('"');
			if (i + 1 < valuesClauseColumns.size()) {
				sb.append(", ");
			}
		}
		sb.append(") KEY (");
		for(int i = 0; i < whereClauseColumns.size(); i++) {
			Column column = whereClauseColumns.get(i);
			sb.append('"');
			sb.append(column.name);
			sb.append('"');
			if (i + 1 < whereClauseColumns.size()) {
				sb.append(", ");
			}
		}
		sb.append(") VALUES (");
		for(int i = 0; i < valuesClauseColumns.size(); i++) {
			Column column = valuesClauseColumns.get(i);
			// Parameters take the column name as reported, unquoted, so the caller binds with that
			// spelling.
			sb.append(':');
			sb.append(column.name);
			if (i + 1 < valuesClauseColumns.size()) {
				sb.append(", ");
			}
		}
		sb.append(')');
		return new NamedParameterStatement(sb.toString());
	}
}
