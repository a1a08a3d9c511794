/*
 * Callbacks that receive a transaction and its Sql statements before execution, after execution,
 * on return, and on a throw.
 */
package net.galnelia.util.sql;

public interface SqlExecutionHandler {
  void onBeforeExecution(Transaction transaction, Sql[] statements);
  void onAfterExecution(Transaction transaction, Sql[] statements);
  void onAfterReturning(Transaction transaction, Sql[] statements);
  void onAfterThrowing(Transaction transaction, Sql[] statements, Throwable th);
}
