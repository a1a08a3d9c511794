package net.galnelia.util.sql.mssql;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import net.galnelia.util.sql.StatementBuilder;

/**
 * Microsoft SQL Server. The base builder's MERGE is already T-SQL, so only the check is added.
 */
public class MssqlStatementBuilder extends StatementBuilder {

	@Override
	public boolean isAcceptable(DatabaseMetaData md) throws SQLException {
		String productName = md.getDatabaseProductName();
		// Case-sensitive substring test on the product name; a null name is rejected.
		return productName != null && productName.contains("Microsoft SQL Server");
	}
}
