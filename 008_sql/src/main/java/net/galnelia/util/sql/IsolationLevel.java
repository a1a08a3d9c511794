package net.galnelia.util.sql;

import java.sql.Connection;

/**
 * The transaction isolation levels a Transaction can be begun with. getValue is the matching
 * java.sql.Connection.TRANSACTION_* constant.
 */
public enum IsolationLevel {
	/** No transaction: the connection stays in auto-commit and its level is left as it is. */
	None(Connection.TRANSACTION_NONE),
	ReadUncommitted(Connection.TRANSACTION_READ_UNCOMMITTED),
	ReadCommitted(Connection.TRANSACTION_READ_COMMITTED),
	RepeatableRead(Connection.TRANSACTION_REPEATABLE_READ),
	Serializable(Connection.TRANSACTION_SERIALIZABLE);

	private final int value;

	private IsolationLevel(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}
}
