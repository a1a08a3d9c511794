package net.galnelia.util.sql;

import java.sql.DatabaseMetaData;

/**
 * The builder StatementBuilder.getInstance falls back to when no registered builder accepts the
 * database. It accepts every database and uses the base builder's statements.
 */
public class DefaultStatementBuilder extends StatementBuilder {

	@Override
	public boolean isAcceptable(DatabaseMetaData md) {
		return true;
	}
}
