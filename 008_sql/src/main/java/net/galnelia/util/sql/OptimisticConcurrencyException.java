package net.galnelia.util.sql;

/**
 * Thrown when an update or delete that checks a row version matches no row, because another
 * transaction changed or deleted the row first.
 */
public class OptimisticConcurrencyException extends Exception {
	private static final long serialVersionUID = 1L;

	/** The operation that found the row changed. */
	public enum Op {
		Update,
		Delete
	}

	public OptimisticConcurrencyException(Op op) {
		super(op + " failed: the row was changed or deleted by another transaction.");
	}
}
