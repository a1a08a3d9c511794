package net.galnelia.util.sql;

import java.io.Serializable;

/**
 * Names a table for the ORM calls that take an object. The name field is private, so it is never
 * taken for a column.
 */
public class Table implements Serializable {
	private static final long serialVersionUID = 1L;

	private String tableName;

	public Table(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return this.tableName;
	}
}
