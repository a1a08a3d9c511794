package net.galnelia.util.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javax.sql.rowset.CachedRowSet;

/**
 * SQL文発行を管理するユーティリティー
 */
public class SqlExecutionUtil {

	/**
	 * {@link Sql} オブジェクトを生成します。
	 * 
	 * @param sql 実行するSQL
	 * @return 生成された {@link Sql} オブジェクト
	 */
	public static Sql createSql(String sql) {
		// With no bind parameters, null is passed as the parameter array.
		return new Sql(sql, null);
	}

	/**
	 * {@link Sql} オブジェクトを生成します。
	 * 
	 * @param sql 実行するSQL
	 * @param parameters SQLにバインドされるパラメータ
	 * @return 生成された {@link Sql} オブジェクト
	 */
	public static Sql createSql(String sql, Object[] parameters) {
		return new Sql(sql, parameters);
	}

	/**
	 * {@link Sql} オブジェクトを生成します。
	 * 
	 * @param statement 名前付きパラメータ形式のSQL文オブジェクト
	 * @return 生成された {@link Sql} オブジェクト
	 */
	public static Sql createSql(NamedParameterStatement statement) {
		return new Sql(statement);
	}

	/**
	 * SQLを呼び出し、JDBCのResultSetを {@link CachedRowSet}へ変換して返します。
	 * 
	 * <p>
	 * <code>dump</code> がnullではなく、 <code>transaction</code> に関連付けられたデータソースにイベントハンドラが登録されていれば、
	 * {@link CachedRowSet}を {@link Sql}にセットし、イベントが発生します。
	 * 
	 * @param transaction {@link Transaction} オブジェクト
	 * @param st {@link Statement} オブジェクト
	 * @param sql クエリ文字列
	 * @param dump {@link Sql}オブジェクト
	 * @return {@link CachedRowSet} オブジェクト
	 * @throws SQLException 例外が発生した場合
	 */
	public static CachedRowSet executeQueryAndPopulate(Transaction transaction, Statement st, String sql, Sql dump) throws SQLException {
		DataSource.Instance datasource = transaction.getDataSource();
		SqlExecutionHandler handler = null;
		CachedRowSet rowSet = null;
		ResultSet rs = null;
		// A null dump turns off all handler events for this call, even when the data source has a
		// handler.
		if (dump != null) {
			handler = datasource.getSqlExecutionHandler();
		}
		try {
			if (handler != null) {
				fireBeforeExecution(handler, transaction, dump);
			}
			rs = st.executeQuery(sql);
			rowSet = datasource.populate(rs);
			if (handler != null) {
				fireAfterReturning(handler, transaction, dump, rowSet);
				fireAfterExecution(handler, transaction, dump);
			}
		}
		catch (Throwable e) {
			// Every fire method swallows its own exceptions, so a failing handler never reaches
			// this catch. Each execution therefore gets exactly one onAfterExecution, after either
			// onAfterReturning or onAfterThrowing.
			if (handler != null) {
				fireAfterThrowing(handler, transaction, dump, e);
				fireAfterExecution(handler, transaction, dump);
			}
			// Throwable can be rethrown from a method that declares only SQLException because e is
			// effectively final and the try block raises only SQLException or unchecked
			// exceptions. Assigning to e would break compilation.
			throw e;
		}
		finally {
			// rs is closed whether or not populate succeeded, so the returned row set must not
			// need it to stay open.
			if (rs != null) {
				rs.close();
			}
		}
		return rowSet;
	}

	/**
	 * SQLを呼び出し、JDBCのResultSetを {@link CachedRowSet}へ変換して返します。SQL文はクエリ文字列を保持した {@link PreparedStatement}
	 * からクエリの情報を取得します。
	 * 
	 * <p>
	 * <code>dump</code> がnullではなく、 <code>transaction</code> に関連付けられたデータソースにイベントハンドラが登録されていれば、
	 * {@link CachedRowSet}を {@link Sql}にセットし、イベントが発生します。
	 * 
	 * @param transaction {@link Transaction} オブジェクト
	 * @param st クエリ文字列を持つ {@link PreparedStatement} オブジェクト
	 * @param dump {@link Sql} オブジェクト
	 * @return {@link CachedRowSet} オブジェクト
	 * @throws SQLException 例外が発生した場合
	 */
	public static CachedRowSet executeQueryAndPopulate(Transaction transaction, PreparedStatement st, Sql dump) throws SQLException {
		DataSource.Instance datasource = transaction.getDataSource();
		SqlExecutionHandler handler = null;
		CachedRowSet rowSet = null;
		ResultSet rs = null;
		if (dump != null) {
			handler = datasource.getSqlExecutionHandler();
		}
		try {
			if (handler != null) {
				fireBeforeExecution(handler, transaction, dump);
			}
			rs = st.executeQuery();
			rowSet = datasource.populate(rs);
			if (handler != null) {
				fireAfterReturning(handler, transaction, dump, rowSet);
				fireAfterExecution(handler, transaction, dump);
			}
		}
		catch (Throwable e) {
			if (handler != null) {
				fireAfterThrowing(handler, transaction, dump, e);
				fireAfterExecution(handler, transaction, dump);
			}
			// The rethrow works the same way as in the Statement variant.
			throw e;
		}
		finally {
			if (rs != null) {
				rs.close();
			}
		}
		return rowSet;
	}

	/**
	 * SQL文を呼び出します。 SQL文はクエリ文字列を持つ {@link PreparedStatement}からクエリの情報を取得します。
	 * 
	 * <p>
	 * <code>transaction</code> に関連したデータソースにハンドラが登録されていれば、イベントが発生します。
	 * 
	 * @param transaction {@link Transaction} オブジェクト
	 * @param st クエリ文字列を保持する{@link PreparedStatement} オブジェクト
	 * @param dump {@link Sql} オブジェクト
	 * @return 実行処理の結果返却値
	 * @throws SQLException SQL実行時に発生してJDBCドライバーがスローする例外
	 */
	public static int executeUpdate(Transaction transaction, PreparedStatement st, Sql dump) throws SQLException {
		DataSource.Instance datasource = transaction.getDataSource();
		SqlExecutionHandler handler = null;
		if (dump != null) {
			handler = datasource.getSqlExecutionHandler();
		}
		try {
			int rowCount;
			if (handler != null) {
				fireBeforeExecution(handler, transaction, dump);
			}
			rowCount = st.executeUpdate();
			if (handler != null) {
				// The update count is wrapped into one-element arrays and goes through the batch
				// overload.
				fireAfterReturning(handler, transaction, dump, rowCount);
				fireAfterExecution(handler, transaction, dump);
			}
			return rowCount;
		}
		catch (Throwable e) {
			if (handler != null) {
				fireAfterThrowing(handler, transaction, dump, e);
				fireAfterExecution(handler, transaction, dump);
			}
			// The rethrow works the same way as in executeQueryAndPopulate.
			throw e;
		}
	}

	/**
	 * SQL文をバッチ処理として呼び出します。 SQL文はクエリ文字列を持つ {@link PreparedStatement}からクエリの情報を取得します。
	 * 
	 * <p>
	 * <code>transaction</code> に関連したデータソースにハンドラが登録されていれば、イベントが発生します。
	 * 
	 * @param transaction {@link Transaction} オブジェクト
	 * @param st クエリ文字列を保持する{@link PreparedStatement} オブジェクト
	 * @param dumps {@link Sql} オブジェクトのリスト
	 * @return SQL文をバッチ実行したときの、各コマンドの更新件数（取得できない場合は-1）。
	 * @throws SQLException SQL実行時に発生してJDBCドライバーがスローする例外
	 */
	public static int[] executeBatch(Transaction transaction, PreparedStatement st, List<Sql> dumps) throws SQLException {
		DataSource.Instance datasource = transaction.getDataSource();
		SqlExecutionHandler handler = null;
		Sql[] dumpArray = null; 
		// A null or empty list turns off events. Otherwise the list is copied to an array once, so
		// every event for this batch sees the same Sql objects.
		if (dumps != null && dumps.size() > 0) {
			handler = datasource.getSqlExecutionHandler();
			dumpArray = dumps.toArray(new Sql[0]);
		}
		try {
			int[] rowCounts;
			if (handler != null) {
				fireBeforeExecution(handler, transaction, dumpArray);
			}
			rowCounts = st.executeBatch();
			if (handler != null) {
				fireAfterReturning(handler, transaction, dumpArray, rowCounts);
				fireAfterExecution(handler, transaction, dumpArray);
			}
			return rowCounts;
		}
		catch (Throwable e) {
			if (handler != null) {
				fireAfterThrowing(handler, transaction, dumpArray, e);
				fireAfterExecution(handler, transaction, dumpArray);
			}
			throw e;
		}
	}

	/**
	 * SQL実行開始のイベントを発生させます。
	 * 
	 * @param handler {@link SqlExecutionHandler} オブジェクト
	 * @param dump {@link Sql} オブジェクト
	 */
	private static void fireBeforeExecution(SqlExecutionHandler handler, Transaction transaction, Sql dump) {
		// A single statement is passed to the handler as a one-element array, the same shape as a
		// batch.
		fireBeforeExecution(handler, transaction, new Sql[] { dump });
	}

	/**
	 * SQL実行開始のイベントを発生させます。
	 * 
	 * @param handler {@link SqlExecutionHandler} オブジェクト
	 * @param dumps {@link Sql} オブジェクトの配列
	 */
	private static void fireBeforeExecution(SqlExecutionHandler handler, Transaction transaction, Sql[] dumps) {
		try {
			handler.onBeforeExecution(transaction, dumps);
		}
		catch (Throwable e) {
			// skip this exception
		}
	}

	/**
	 * SQL実行終了のイベントを発生させます。
	 * 
	 * @param handler {@link SqlExecutionHandler} オブジェクト
	 * @param dump {@link Sql} オブジェクト
	 */
	private static void fireAfterExecution(SqlExecutionHandler handler, Transaction transaction, Sql dump) {
		fireAfterExecution(handler, transaction, new Sql[] { dump });
	}

	/**
	 * SQL実行終了のイベントを発生させます。
	 * 
	 * @param handler {@link SqlExecutionHandler} オブジェクト
	 * @param dumps {@link Sql} オブジェクトの配列
	 */
	private static void fireAfterExecution(SqlExecutionHandler handler, Transaction transaction, Sql[] dumps) {
		try {
			handler.onAfterExecution(transaction, dumps);
		}
		catch (Throwable e) {
			// skip this exception
		}
	}

	/**
	 * SQL正常実行のイベントを発生させます。
	 * 
	 * @param handler {@link SqlExecutionHandler} オブジェクト
	 * @param transaction 該当のトランザクション
	 * @param dump {@link Sql} オブジェクト
	 * @param rowSet {@link CachedRowSet} オブジェクト
	 */
	private static void fireAfterReturning(SqlExecutionHandler handler, Transaction transaction, Sql dump, CachedRowSet rowSet) {
		try {
			// For a query the affected row count is the number of rows in the row set, for example
			// 3 for three fetched rows. If either setter throws, the handler is not notified.
			dump.setResult(rowSet); 
			dump.setAffectedRows(rowSet.size());
			handler.onAfterReturning(transaction, new Sql[] { dump });
		}
		catch (Throwable e) {
			// skip this exception
		}
	}

	/**
	 * SQL正常実行のイベントを発生させます。
	 * 
	 * @param handler {@link SqlExecutionHandler} オブジェクト
	 * @param transaction 該当のトランザクション
	 * @param dump {@link Sql} オブジェクト
	 * @param rowCount 更新件数
	 */
	private static void fireAfterReturning(SqlExecutionHandler handler, Transaction transaction, Sql dump, int rowCount) {
		fireAfterReturning(handler, transaction, new Sql[] { dump }, new int[] { rowCount });
	}

	/**
	 * SQL正常実行のイベントを発生させます。
	 * 
	 * @param handler {@link SqlExecutionHandler} オブジェクト
	 * @param transaction 該当のトランザクション
	 * @param dumps {@link Sql} オブジェクトの配列
	 * @param rowCounts 更新件数の配列
	 */
	private static void fireAfterReturning(SqlExecutionHandler handler, Transaction transaction, Sql[] dumps, int[] rowCounts) {
		try {
			// dumps[i] is paired with rowCounts[i]. If there are more dumps than counts, the index
			// exception is swallowed here and onAfterReturning is not called.
			for (int i = 0; i < dumps.length; i++) {
				dumps[i].setAffectedRows(rowCounts[i]);
			}
			handler.onAfterReturning(transaction, dumps);
		}
		catch (Throwable e1) {
			// skip this exception
		}
	}

	/**
	 * SQL実行失敗のイベントを発生させます。
	 * 
	 * @param handler {@link SqlExecutionHandler} オブジェクト
	 * @param transaction 該当のトランザクション
	 * @param dump {@link Sql} オブジェクト
	 * @param e スローされた例外
	 */
	private static void fireAfterThrowing(SqlExecutionHandler handler, Transaction transaction, Sql dump, Throwable e) {
		fireAfterThrowing(handler, transaction, new Sql[] { dump }, e);
	}

	/**
	 * SQL実行失敗のイベントを発生させます。
	 * 
	 * @param handler {@link SqlExecutionHandler} オブジェクト
	 * @param transaction 該当のトランザクション
	 * @param dumps {@link Sql} オブジェクトの配列
	 * @param e スローされた例外
	 */
	private static void fireAfterThrowing(SqlExecutionHandler handler, Transaction transaction, Sql[] dumps, Throwable e) {
		try {
			handler.onAfterThrowing(transaction, dumps, e);
		}
		catch (Throwable e1) {
			// skip this exception
		}
	}

}
