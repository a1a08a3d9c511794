/*
 * Builds an HSQLDB MERGE statement that upserts one object of a given class, with named parameters
 * bound by column name. isAcceptable picks this builder from the product name.
 * createMergeStatement matches table columns to the class's fields by lowercase name and sorts
 * each into source, update, match and insert lists. It refuses any empty list it needs, then
 * writes the USING, ON, WHEN MATCHED and WHEN NOT MATCHED parts in that order.
 */
package net.galnelia.util.sql.hsqldb;

import java.lang.reflect.Field;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.galnelia.util.sql.NamedParameterStatement;
import net.galnelia.util.sql.StatementBuilder;

public class HsqldbStatementBuilder extends StatementBuilder {

	@Override
	public boolean isAcceptable(DatabaseMetaData md) throws SQLException {
		String productName = md.getDatabaseProductName();
		// A null product name is rejected, and any name containing "HSQL" is accepted.
		if (productName != null && productName.contains("HSQL")) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public NamedParameterStatement createMergeStatement(
			DatabaseMetaData md, Class<?> cls, String tableName)
			throws SQLException {
		if (tableName == null) {
			tableName = getTableName(md, cls);
		}
		if (tableName == null) {
			throw new IllegalArgumentException();
		}
		Set<String> fieldNames = new HashSet<String>();
		Field[] fields = getFields(cls);
		for(int i = 0; i < fields.length; i++) {
			fieldNames.add(fields[i].getName().toLowerCase());
		}
		List<Column> columns = getColumns(md, tableName, fieldNames);
		if(columns.size() == 0){
			throw new IllegalStateException();
		}
		
		// Source holds every matched column, so each named parameter appears once, in the VALUES
		// row, and the later parts refer to it as Source."col".
		List <Column> sourceClauseColumns = new ArrayList<Column>();
		List<Column> setClauseColumns = new ArrayList<Column>();
		List<Column> whereClauseColumns = new ArrayList<Column>();
		List<Column> valuesClauseColumns = new ArrayList<Column>();
		
		for(Column column : columns) {
			if (!(fieldNames.contains(column.name.toLowerCase()))){
				// Skip unspecified column
				continue;
			}
			sourceClauseColumns.add(column);
			// Keys, autoincrement and row version columns are never overwritten by the update.
			if (!column.isRowIdentifier &&
				!column.isAutoincrement &&
				!column.isRowVersion){
				setClauseColumns.add(column);
			}
			
			// A row version column joins the ON condition, so the update only matches a row whose
			// stored version equals the bound one, and any other case goes to WHEN NOT MATCHED.
			if (column.isRowIdentifier || column.isRowVersion){
				whereClauseColumns.add(column);
			}
			if (!column.isAutoincrement && !column.isRowVersion){
				valuesClauseColumns.add(column);
			}
		}
		
		// A table whose matched columns are all keys, autoincrement or version has nothing to
		// update, so it is refused.
		if (setClauseColumns.size() == 0) {
			throw new IllegalArgumentException();
		}
		if (whereClauseColumns.size() == 0) {
			throw new IllegalArgumentException();
		}
		if (valuesClauseColumns.size() == 0) {
			throw new IllegalArgumentException();
		}
		
		// Example: id (row identifier), ver (row version) and name give Source ("id", "ver",
		// "name"), ON id and ver, UPDATE SET "name" and INSERT ("id", "name").
		StringBuilder sb = new StringBuilder();
		sb.append("MERGE INTO \"");
		sb.append(tableName);
		sb.append("\" AS Target \r\n");
		
		sb.append("USING (VALUES( \r\n");
		for(int i = 0; i < sourceClauseColumns.size(); i++) {
			Column column = sourceClauseColumns.get(i);
			sb.append("  :");
			sb.append(column.name);
			if (i + 1 < sourceClauseColumns.size()) {
				sb.append(", \r\n");
			}
		}
		sb.append("\r\n)) AS Source (");
		
		for(int i = 0; i < sourceClauseColumns.size(); i++) {
			Column column = sourceClauseColumns.get(i);
			sb.append('"');
			sb.append(column.name);
			sb.append('"');
			if (i + 1 < sourceClauseColumns.size()) {
				sb.append(", ");
			}
		}
		sb.append(") \r\n");
		sb.append("ON (");
		for(int i = 0; i < whereClauseColumns.size(); i++) {
			Column column = whereClauseColumns.get(i);
			sb.append("Target.\"");
			sb.append(column.name);
			sb.append("\" = Source.\"");
			sb.append(column.name);
			sb.append('"');
			if (i + 1 < whereClauseColumns.size()) {
				sb.append(" AND ");
			}
		}
		
		sb.append(") \r\n");
		sb.append("WHEN MATCHED THEN \r\n");
		sb.append("UPDATE SET \r\n");
		for(int i = 0; i < setClauseColumns.size(); i++) {
			Column column = setClauseColumns.get(i);
			sb.append("  \"");
			sb.append(column.name);
			sb.append("\" = Source.\"");
			sb.append(column.name);
			sb.append('"');
			if (i + 1 < setClauseColumns.size()) {
				sb.append(", \r\n");
			}
		}
		sb.append(" \r\n");
		
		sb.append("WHEN NOT MATCHED THEN \r\n");
		sb.append("INSERT (");
		for(int i = 0; i < valuesClauseColumns.size(); i++) {
			Column column = valuesClauseColumns.get(i);
			sb.append('"');
			sb.append(column.name);
			sb.append('"');
			if (i + 1 < valuesClauseColumns.size()) {
				sb.append(", ");
			}
		}
		sb.append(") VALUES ( \r\n");
		for(int i = 0; i < valuesClauseColumns.size(); i++) {
			Column column = valuesClauseColumns.get(i);
			sb.append("  Source.\"");
			sb.append(column.name);
			sb.append('"');
			if (i + 1 < valuesClauseColumns.size()) {
				sb.append(", \r\n");
			}
		}
		sb.append(" \r\n");
		sb.append(")\r\n");
		return new NamedParameterStatement(sb.toString());
	}

}
