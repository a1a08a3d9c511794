package net.galnelia.util.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import javax.sql.RowSet;
import javax.sql.rowset.CachedRowSet;

import net.galnelia.util.concurrent.Monitor;

/** データベーストランザクションの管理者です。
 *
 */
public class Transaction implements AutoCloseable {

	/**
	 * This counter is shared by every Transaction and starts at 1. getAndIncrement is atomic, so
	 * constructors running on different threads still receive distinct ids.
	 */
	private static AtomicLong nextId = new AtomicLong(1);
	/** トランザクション識別子 */
	private long id;

	/** トランザクション対象データベースへの接続情報 */
	private DataSource.Instance datasource;
	/** トランザクションの分離レベル */
	private IsolationLevel isolationLevel;
	/** トランザクション終了済みか */
	private boolean isCommitted=false;

	/** トランザクション対象の RDBMS データベースへの接続 */
	private Connection cn;

    /** SQL のデバッガー指定です。 */
    private SqlExecutionHandler sqlExecutionHandler;

	/** Notifiers of updates made outside auto-commit, held back until commit makes the rows visible. */
	private Set<Object> notifiers = new LinkedHashSet<>();

	/**
	 * Takes one connection from the data source and owns it until close. The isolation level
	 * decides whether this object controls commit and rollback or leaves them to the connection.
	 */
	Transaction(
		DataSource.Instance datasource,
		IsolationLevel isolationLevel,
		SqlExecutionHandler sqlExecutionHandler
	) throws SQLException {
		this.datasource = datasource;
		this.isolationLevel = isolationLevel;
		this.cn = datasource.getConnection();
        this.sqlExecutionHandler = sqlExecutionHandler;

		// A driver that refuses the level or the auto-commit change leaves no Transaction to
		// close, so the connection is closed here.
		try {
			// A null isolation level leaves the pooled connection's isolation and auto-commit
			// untouched. As a result, commit throws IllegalStateException and close skips the
			// rollback.
			if(isolationLevel!=null) {
				// The current level is read first, so setTransactionIsolation is only called when it
				// differs from the requested value. None sets no level, as databases refuse it.
				if(isolationLevel!=IsolationLevel.None && cn.getTransactionIsolation()!=isolationLevel.getValue()) {
					cn.setTransactionIsolation(isolationLevel.getValue());
				}
				// IsolationLevel.None leaves auto-commit as it is, so each statement may commit on its
				// own. Every other level turns auto-commit off, so changes wait for commit or are
				// rolled back in close.
				if(isolationLevel!=IsolationLevel.None && cn.getAutoCommit()) {
					cn.setAutoCommit(false);
				}
		        // Only transactions created with a non-null isolation level receive an id. With a null
		        // level the id stays 0, so ids from 1 upward identify only managed transactions.
		        this.id = nextId.getAndIncrement();
			}
		}
		catch(SQLException e) {
			this.cn.close();
			throw e;
		}

	}

	/** このトランザクションの識別子を参照します。
	 * @return	識別子です。
	 */
	public long getId() {
		return id;
	}

	/** このトランザクションの対象となっているデータソースを参照します。
	 * @return	データソースです。
	 */
	public DataSource.Instance getDataSource() {
		return this.datasource;
	}

	/** プールされている接続をクローズします。
	 * コミットされていない変更はロールバックされます。
	 */
	@Override
	public void close() throws SQLException {
		// This guard makes close safe to call more than once. A second call, or a call after the
		// connection was closed elsewhere, does nothing.
		if(this.cn!=null && !this.cn.isClosed()) {
			// Every execute, select, insert, update, delete and merge call clears isCommitted. Any
			// statement run after the last commit, even a plain SELECT, therefore causes a
			// rollback here. With a null isolation level no rollback is tried.
			if(this.isolationLevel!=null && !this.isCommitted) {
				// Under IsolationLevel.None the connection stays in auto-commit mode, and JDBC
				// rollback throws in that mode. The exception is swallowed so the connection is
				// still closed below.
				try {
					this.cn.rollback();
				}
				catch(SQLException err) {
					// パススルー
				}

			}
			this.cn.close();
		}
	}

	public void commit() throws SQLException {
		// Without an isolation level this class never set the connection's commit mode, so an
		// explicit commit is rejected.
		if(this.isolationLevel==null) {
			throw new IllegalStateException();
		}
		this.cn.commit();
		// The flag is set only after the driver commit returns. If commit throws, the flag stays
		// false and close rolls back.
		this.isCommitted = true;
		for(Object notifier : this.notifiers) {
			DataSource.getMonitor().notifyAll(notifier);
		}
		this.notifiers.clear();
	}

	/** SELECT クエリを実行します。
	 * <p>
	 * 返されるレコードセットは {@link CachedRowSet} 型のバッファ済みレコードセットです。
	 * </p>
	 * @param sql SQL
	 * @return	クエリの結果です。
     * @throws SQLException SQL 例外です。
	 */
	public RowSet executeQuery(final String sql) throws SQLException {
		// Even a read-only query clears the flag, so close rolls back after any statement that
		// follows a commit.
		this.isCommitted = false;

		CachedRowSet rowSet = null;
		Statement st = null;
		try {
			st = this.cn.createStatement();

			// The Sql dump is built only when a handler is set; otherwise null is passed on and
			// nothing is recorded.
			Sql dump = (this.sqlExecutionHandler!=null) ? SqlExecutionUtil.createSql(sql) : null;

			rowSet = SqlExecutionUtil.executeQueryAndPopulate(this, st, sql, dump);
		}
		finally {
			// The statement is closed even when execution throws. The returned CachedRowSet is
			// already filled and does not need the statement afterwards.
			if(st!=null) st.close();
		}
		return rowSet;
	}

	/** SELECT クエリを実行します。
	 * <p>
	 * 返されるレコードセットは {@link CachedRowSet} 型のバッファ済みレコードセットです。
	 * </p>
	 * @param sql SQL
	 * @return	クエリの結果です。
     * @throws SQLException SQL 例外です。
	 */
	public RowSet executeQuery(final String sql, final Object... parameters) throws SQLException {
		this.isCommitted = false;

		CachedRowSet rowSet = null;
		PreparedStatement st = null;
		try {
			st = this.cn.prepareStatement(sql);
			// A null array binds nothing. JDBC indexes start at 1: for {"a", 5}, "a" goes to the
			// first ? and 5 to the second.
			if(parameters!=null) {
				int i=0;
				for(Object parameter : parameters) {
					st.setObject(++i, parameter);
				}
			}
			Sql dump = (this.sqlExecutionHandler!=null) ? SqlExecutionUtil.createSql(sql, parameters) : null;
			rowSet = SqlExecutionUtil.executeQueryAndPopulate(this, st, dump);
		}
		finally {
			if(st!=null) st.close();
		}
		return rowSet;
	}

	/** SELECT クエリを実行します。
	 * <p>
	 * 返されるレコードセットは {@link CachedRowSet} 型のバッファ済みレコードセットです。
	 * </p>
	 * @param sql SQL
	 * @return	クエリの結果です。
     * @throws SQLException SQL 例外です。
	 */
	public RowSet executeQuery(final String sql, final Collection<?> parameters) throws SQLException {
		// A null collection throws NullPointerException here; it does not mean "no parameters".
		// Pass (Object[])null to the array overload for that.
		return this.executeQuery(sql, parameters.toArray());
	}

	/** 名前付きパラメーターをもつ SELECT クエリを実行します。
	 * @param statement 名前付きパラメーターをもつ SQL
	 * @return	クエリの結果です。
     * @throws SQLException SQL 例外です。
	 */
	public RowSet executeQuery(final NamedParameterStatement statement) throws SQLException {
		this.isCommitted = false;

		RowSet rowSet = null;
		PreparedStatement st = null;
		try {
			st = this.cn.prepareStatement(statement.getSql());
			for(NamedParameter parameter : statement.getParameters()) {
				parameter.applyTo(st);
			}
			Sql dump = (this.sqlExecutionHandler!=null) ? SqlExecutionUtil.createSql(statement) : null;
			rowSet = SqlExecutionUtil.executeQueryAndPopulate(this, st, dump);
		}
		finally {
			if(st!=null) st.close();
		}
		return rowSet;
	}

	/** 更新系の SQL を実行します。
	 * @param sql SQL
	 * @return	更新されたレコード数です。
     * @throws SQLException SQL 例外です。
	 */
	public int executeUpdate(final String sql) throws SQLException {
		// The table name found in the SQL becomes the notifier, so an update that changes rows
		// wakes threads waiting on that table. If none is found the notifier is null and no
		// notification is sent.
		String notifier = DataSource.findTableName(sql);
		return this.executeUpdate(notifier, sql);
	}

	/** 更新系の SQL を実行します。
	 * @param sql SQL
	 * @return	更新されたレコード数です。
     * @throws SQLException SQL 例外です。
	 */
	public int executeUpdate(final String sql, final Object... parameters) throws SQLException {
		String notifier = DataSource.findTableName(sql);
		return this.executeUpdate(notifier, sql, parameters);
	}

	/** 更新系の SQL を実行します。
	 * @param sql SQL
	 * @return	更新されたレコード数です。
     * @throws SQLException SQL 例外です。
	 */
	public int executeUpdate(final String sql, final Collection<?> parameters) throws SQLException {
		return this.executeUpdate(sql, parameters.toArray());
	}

	/** 名前付きパラメーターをもつ更新系の SQL を実行します。
	 * @param statement 名前付きパラメーターをもつ SQL
	 * @return	更新されたレコード数です。
     * @throws SQLException SQL 例外です。
	 */
	public int executeUpdate(final NamedParameterStatement statement) throws SQLException {
		// This overload has no notifier and derives no table name, so it never notifies waiters.
		// Use the overload that takes a notifier for that.
		this.isCommitted = false;

		PreparedStatement st = null;
		try {
			st = this.cn.prepareStatement(statement.getSql());
			for(NamedParameter parameter : statement.getParameters()) {
				parameter.applyTo(st);
			}
			Sql dump = (this.sqlExecutionHandler!=null) ? SqlExecutionUtil.createSql(statement) : null;
			return SqlExecutionUtil.executeUpdate(this, st, dump);
		}
		finally {
			if(st!=null) st.close();
		}
	}

	/** 更新系の SQL を実行します。
	 * @param notifier 通知対象
	 * @param sql SQL
	 * @return	更新されたレコード数です。
     * @throws SQLException SQL 例外です。
	 */
	public int executeUpdate(final Object notifier, final String sql) throws SQLException {
		// The cast passes null as the parameter array itself rather than as one null parameter, so
		// no parameters are bound.
		return this.executeUpdate(notifier, sql, (Object[])null);
	}

	/** 更新系の SQL を実行し、レコードが更新された場合は通知対象に通知します。
	 * @return	更新されたレコード数です。
     * @throws SQLException SQL 例外です。
	 */
	public int executeUpdate(final Object notifier, final String sql, final Object... parameters) throws SQLException {
		this.isCommitted = false;

		PreparedStatement st = null;
		try {
			st = this.cn.prepareStatement(sql);
			if(parameters!=null) {
				int i=0;
				for(Object parameter : parameters) {
					st.setObject(++i, parameter);
				}
			}
			Sql dump = (this.sqlExecutionHandler!=null) ? SqlExecutionUtil.createSql(sql, parameters) : null;
			int rowCount = SqlExecutionUtil.executeUpdate(this, st, dump);
			// A notification is sent only when at least one row changed and a notifier exists.
			// Updates that affect zero rows wake nobody. Outside auto-commit other connections see
			// the rows only after commit, so the notification waits for it.
			if(rowCount>0 && notifier!=null) {
				if(this.cn.getAutoCommit()) {
					DataSource.getMonitor().notifyAll(notifier);
				}
				else {
					this.notifiers.add(notifier);
				}
			}
			return rowCount;
		}
		finally {
			if(st!=null) st.close();
		}
	}

	/** 更新系の SQL を実行し、レコードが更新された場合は通知対象に通知します。
	 * @param sql SQL
	 * @return	更新されたレコード数です。
     * @throws SQLException SQL 例外です。
	 */
	public int executeUpdate(final Object notifier, final String sql, final Collection<?> parameters) throws SQLException {
		return this.executeUpdate(notifier, sql, parameters.toArray());
	}

	/** 名前付きパラメーターをもつ更新系の SQL を実行し、レコードが更新された場合は通知対象に通知します。
	 * @param statement 名前付きパラメーターをもつ SQL
	 * @return	更新されたレコード数です。
     * @throws SQLException SQL 例外です。
	 */
	public int executeUpdate(final Object notifier, final NamedParameterStatement statement) throws SQLException {
		this.isCommitted = false;

		PreparedStatement st = null;
		try {
			st = this.cn.prepareStatement(statement.getSql());

			for(NamedParameter parameter : statement.getParameters()) {
				parameter.applyTo(st);
			}

			Sql dump = (this.sqlExecutionHandler!=null) ? SqlExecutionUtil.createSql(statement) : null;
			int rowCount = SqlExecutionUtil.executeUpdate(this, st, dump);

			if(rowCount>0 && notifier!=null) {
				if(this.cn.getAutoCommit()) {
					DataSource.getMonitor().notifyAll(notifier);
				}
				else {
					this.notifiers.add(notifier);
				}
			}
			return rowCount;
		}
		finally {
			if(st!=null) st.close();
		}
	}

	public RowSet executeQueryWaitForRows(final long timeoutMilliSeconds, final String sql, final Object... parameters) throws SQLException, TimeoutException, InterruptedException {
		Monitor.MultipleObjects waiters = null;
		// The table name found in the SQL selects what to wait on. If none is found, waiters stays
		// null and the query runs only once, with no waiting.
		String tableName = DataSource.findTableName(sql);
		if(tableName!=null) {
			waiters = DataSource.newMultipleObjects(timeoutMilliSeconds, tableName);
		}

		return this.executeQueryWaitForRows(waiters, sql, parameters);
	}

	public RowSet executeQueryWaitForRows(final long timeoutMilliSeconds, final String sql, final Collection<?> parameters) throws SQLException, TimeoutException, InterruptedException {
		return this.executeQueryWaitForRows(timeoutMilliSeconds, sql, parameters.toArray());
	}

	public RowSet executeQueryWaitForRows(final long timeoutMilliSeconds, final NamedParameterStatement statement) throws SQLException, TimeoutException, InterruptedException {
		Monitor.MultipleObjects waiters = null;
		String tableName = DataSource.findTableName(statement.getSql());
		if(tableName!=null) {
			waiters = DataSource.newMultipleObjects(timeoutMilliSeconds, tableName);
		}

		return this.executeQueryWaitForRows(waiters, statement);
	}

	/** クエリを実行し、実行結果が空でない場合は返します。
	 * 実行結果が空の場合、 waiters.waitForMultipleObjects() を実行して次の通知があるまで待機します。
	 * <p>
	 * 返されるレコードセットは {@link CachedRowSet} 型のバッファ済みレコードセットです。
	 * </p>
	 * @param waiters
	 * @param sql SQL
	 * @param parameters
	 * @return	クエリの結果です。
     * @throws SQLException SQL 例外です。
	 * @throws TimeoutException
	 * @throws InterruptedException
	 */
	public RowSet executeQueryWaitForRows(final Monitor.MultipleObjects waiters, final String sql, final Object... parameters) throws SQLException, TimeoutException, InterruptedException {
		this.isCommitted = false;

		CachedRowSet rowSet = null;
		PreparedStatement st = null;
		try {
			st = this.cn.prepareStatement(sql);
			if(parameters!=null) {
				int i=0;
				for(Object parameter : parameters) {
					st.setObject(++i, parameter);
				}
			}
			Sql dump = (this.sqlExecutionHandler!=null) ? SqlExecutionUtil.createSql(sql, parameters) : null;

			// The same prepared statement, with parameters bound once, is re-executed after each
			// wake-up until a row appears or the wait returns null.
			do {
				rowSet = SqlExecutionUtil.executeQueryAndPopulate(this, st, dump);
				if(rowSet.next()) {
					// next() moved the cursor onto the first row to test for emptiness.
					// beforeFirst puts it back, so the caller's first next() returns that row.
					rowSet.beforeFirst();
					break;
				}
				// A null rowSet means "still empty". If the loop ends because
				// waitForMultipleObjects returned null, the TimeoutException below is thrown.
				rowSet = null;
			} while(waiters!=null && waiters.waitForMultipleObjects()!=null);
		}
		finally {
			if(st!=null) st.close();
		}

		// This is also reached when waiters is null and the first result is empty: the query runs
		// once and an empty result throws immediately.
		if(rowSet==null) {
			throw new TimeoutException();
		}

		return rowSet;
	}

	/** クエリを実行し、実行結果が空でない場合は返します。
	 * 実行結果が空の場合、 waiters.waitForMultipleObjects() を実行して次の通知があるまで待機します。
	 * <p>
	 * 返されるレコードセットは {@link CachedRowSet} 型のバッファ済みレコードセットです。
	 * </p>
	 * @param waiters
	 * @param sql
	 * @param parameters
	 * @return	クエリの結果です。
     * @throws SQLException SQL 例外です。
	 * @throws TimeoutException
	 * @throws InterruptedException
	 */
	public RowSet executeQueryWaitForRows(final Monitor.MultipleObjects waiters, final String sql, final Collection<?> parameters) throws SQLException, TimeoutException, InterruptedException {
		return this.executeQueryWaitForRows(waiters, sql, parameters.toArray());
	}

	/** 名前付きパラメーターをもつクエリを実行し、実行結果が空でない場合は返します。
	 * 実行結果が空の場合、 waiters.waitForMultipleObjects() を実行して次の通知があるまで待機します。
	 * <p>
	 * 返されるレコードセットは {@link CachedRowSet} 型のバッファ済みレコードセットです。
	 * </p>
	 * @param waiters
	 * @return	クエリの結果です。
     * @throws SQLException SQL 例外です。
	 */
	public RowSet executeQueryWaitForRows(final Monitor.MultipleObjects waiters, final NamedParameterStatement statement) throws SQLException, TimeoutException, InterruptedException {
		this.isCommitted = false;

		CachedRowSet rowSet = null;
		PreparedStatement st = null;
		try {
			st = this.cn.prepareStatement(statement.getSql());
			for(NamedParameter parameter : statement.getParameters()) {
				parameter.applyTo(st);
			}
			Sql dump = (this.sqlExecutionHandler!=null) ? SqlExecutionUtil.createSql(statement) : null;

			do {
				rowSet = SqlExecutionUtil.executeQueryAndPopulate(this, st, dump);
				if(rowSet.next()) {
					rowSet.beforeFirst();
					break;
				}
				rowSet = null;
			} while(waiters!=null && waiters.waitForMultipleObjects()!=null);
		}
		finally {
			if(st!=null) st.close();
		}

		if(rowSet==null) {
			throw new TimeoutException();
		}
		return rowSet;
	}

	/** SELECT クエリを実行し、最初のレコードの最初の列の値を返します。
	 * @param sql SQL
	 * @return	値です。レコードがない場合や値が NULL の場合は null です。
     * @throws SQLException SQL 例外です。
	 */
	public <T> T executeScalar(final String sql) throws SQLException {
		this.isCommitted = false;

		Object value = null;
		Statement st = null;
		ResultSet rs = null;
		try {
			st = this.cn.createStatement();
			Sql dump = (this.sqlExecutionHandler!=null) ? SqlExecutionUtil.createSql(sql) : null;
			rs = SqlExecutionUtil.executeQueryAndPopulate(this, st, sql, dump);
			// Only the first column of the first row is read and further rows are ignored. An
			// empty result and an SQL NULL both return null, so callers cannot tell them apart.
			if(rs.next()) {
				value = rs.getObject(1);
				if(rs.wasNull()) {
					value = null;
				}
			}
		}
		finally {
			if(rs!=null) rs.close();
			if(st!=null) st.close();
		}
		// This unchecked cast does no check at run time. A mismatched T surfaces as a
		// ClassCastException where the caller assigns the result.
		@SuppressWarnings("unchecked")
		T result = (T)value;
		return result;
	}

	public <T> T executeScalar(final String sql, final Object... parameters) throws SQLException {
		this.isCommitted = false;

		Object value = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			st = this.cn.prepareStatement(sql);
			if(parameters!=null) {
				int i=0;
				for(Object parameter : parameters) {
					st.setObject(++i, parameter);
				}
			}
			Sql dump = (this.sqlExecutionHandler!=null) ? SqlExecutionUtil.createSql(sql, parameters) : null;
			rs = SqlExecutionUtil.executeQueryAndPopulate(this, st, dump);
			if(rs.next()) {
				value = rs.getObject(1);
				if(rs.wasNull()) {
					value = null;
				}
			}
		}
		finally {
			if(rs!=null) rs.close();
			if(st!=null) st.close();
		}
		@SuppressWarnings("unchecked")
		T result = (T)value;
		return result;
	}

	public <T> T executeScalar(final String sql, final Collection<?> parameters) throws SQLException {
		return this.executeScalar(sql, parameters.toArray());
	}

	public <T> T executeScalar(final NamedParameterStatement statement) throws SQLException {
		this.isCommitted = false;

		Object value = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			st = this.cn.prepareStatement(statement.getSql());
			for(NamedParameter parameter : statement.getParameters()) {
				parameter.applyTo(st);
			}
			Sql dump = (this.sqlExecutionHandler!=null) ? SqlExecutionUtil.createSql(statement) : null;
			rs = SqlExecutionUtil.executeQueryAndPopulate(this, st, dump);
			if(rs.next()) {
				value = rs.getObject(1);
				if(rs.wasNull()) {
					value = null;
				}
			}
		}
		finally {
			if(rs!=null) rs.close();
			if(st!=null) st.close();
		}
		@SuppressWarnings("unchecked")
		T result = (T)value;
		return result;
	}

	public <T> T select(String columnName, Object obj) throws SQLException, IllegalArgumentException, IllegalAccessException {
		// The table is chosen from obj, so null is rejected before any query runs.
		if(obj==null) {
			throw new IllegalArgumentException();
		}
		this.isCommitted = false;
		ResultSet rs = null;
		try {
            String tableName;
            // A Table instance supplies its own table name. Any other object's table name is
            // derived from its class.
            if(obj instanceof Table) {
                tableName =((Table)obj).getTableName();
            }
            else {
                tableName = ORMapper.getTableName(this.cn, obj.getClass());
            }
			rs = ORMapper.select(this, this.cn, tableName, obj);
			if(rs.next()) {
				// The column is read by name from the first row only. The method returns null both
				// when no row matches and when the value is SQL NULL.
				Object value = rs.getObject(columnName);
				if(!rs.wasNull()) {
					@SuppressWarnings("unchecked")
					T result = (T)value;
					return result;
				}
			}
			return null;
		}
		finally {
			if(rs!=null) {
				// The statement is fetched before rs.close, because JDBC getStatement throws on a
				// closed result set. Closing rs alone would leave the statement ORMapper created
				// open.
				Statement st = rs.getStatement();
				rs.close();
				if(st!=null) st.close();
			}
		}
	}

    /** ORMapper を使用して SELECT 結果を参照します。
     * @param obj 例
     * @return オブジェクトです。
     * @throws SQLException SQL 例外です。
     * @throws ParseException 変換エラーです。
     * @throws ReflectiveOperationException リフレクションエラーです。
     */
    @SuppressWarnings("unchecked")
    public <T> T select(Object obj) throws SQLException, ParseException, ReflectiveOperationException {
        // A null obj throws NullPointerException. Anonymous subclasses, such as an instance built
        // with an initializer block, are unwrapped to their first named superclass, so mapping
        // targets that class.
        Class<?> cls = obj.getClass();
        while(cls.isAnonymousClass()) {
            cls = cls.getSuperclass();
        }
        Class<T> returnClass = (Class<T>)cls;
        return select(returnClass, obj);
    }

    /** ORMapper を使用して SELECT 結果を参照します。
     * @param returnClass 戻り値の型です。
     * @return オブジェクトです。
     * @throws SQLException SQL 例外です。
     * @throws ParseException 変換エラーです。
     * @throws ReflectiveOperationException リフレクションエラーです。
     */
    public <T> T select(Class<T> returnClass) throws SQLException, ParseException, ReflectiveOperationException {
        this.isCommitted = false;
        ResultSet rs = null;
        try {
            rs = ORMapper.select(this, this.cn, returnClass);
            if(rs.next()) {
                return new ORMapper(rs).get(returnClass);
            }
            return null;
        }
        finally {
            if(rs!=null) {
                Statement st = rs.getStatement();
                rs.close();
                if(st!=null) st.close();
            }
        }
    }

    /** ORMapper を使用して SELECT 結果を参照します。
     * @param returnClass 戻り値の型です。
     * @param obj 例
     * @return オブジェクトです。
     * @throws SQLException SQL 例外です。
     * @throws ParseException 変換エラーです。
     * @throws ReflectiveOperationException リフレクションエラーです。
     */
    public <T> T select(Class<T> returnClass, Object obj) throws SQLException, ParseException, ReflectiveOperationException {
        this.isCommitted = false;
        ResultSet rs = null;
        try {
            String tableName;
            // A Table argument overrides the name derived from returnClass, so rows of that table
            // are mapped into returnClass.
            if(obj instanceof Table) {
                tableName =((Table)obj).getTableName();
            }
            else {
                tableName = ORMapper.getTableName(this.cn, returnClass);
            }
            rs = ORMapper.select(this, this.cn, tableName, obj);
            if(rs.next()) {
                return new ORMapper(rs).get(returnClass);
            }
            return null;
        }
        finally {
            if(rs!=null) {
                Statement st = rs.getStatement();
                rs.close();
                if(st!=null) st.close();
            }
        }
    }

	/** SELECT クエリを実行します。
	 * <p>
	 * 最初のレコードを returnClass のオブジェクトとして返します。
	 * </p>
	 * @param sql SQL
	 * @return	クエリの結果です。
     * @throws SQLException SQL 例外です。
     * @throws ParseException 変換エラーです。
     * @throws ReflectiveOperationException リフレクションエラーです。
	 */
	public <T> T select(Class<T> returnClass, final String sql) throws SQLException, ParseException, ReflectiveOperationException {
		this.isCommitted = false;

		Statement st = null;
		ResultSet rs = null;
		try {
			st = this.cn.createStatement();
			Sql dump = (this.sqlExecutionHandler!=null) ? SqlExecutionUtil.createSql(sql) : null;
			rs = SqlExecutionUtil.executeQueryAndPopulate(this, st, sql, dump);
			// Only the first row is mapped. Later rows are ignored, and null means no row was
			// returned.
			if(rs.next()) {
				return new ORMapper(rs).get(returnClass);
			}
			return null;
		}
		finally {
			if(rs!=null) rs.close();
			if(st!=null) st.close();
		}
	}

	/** SELECT クエリを実行します。
	 * <p>
	 * 最初のレコードを returnClass のオブジェクトとして返します。
	 * </p>
	 * @param sql SQL
	 * @return	クエリの結果です。
     * @throws SQLException SQL 例外です。
     * @throws ParseException 変換エラーです。
     * @throws ReflectiveOperationException リフレクションエラーです。
	 */
	public <T> T select(Class<T> returnClass, final String sql, final Object... parameters) throws SQLException, ParseException, ReflectiveOperationException {
		this.isCommitted = false;

		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			st = this.cn.prepareStatement(sql);
			if(parameters!=null) {
				int i=0;
				for(Object parameter : parameters) {
					st.setObject(++i, parameter);
				}
			}
			Sql dump = (this.sqlExecutionHandler!=null) ? SqlExecutionUtil.createSql(sql, parameters) : null;
			rs = SqlExecutionUtil.executeQueryAndPopulate(this, st, dump);
			if(rs.next()) {
				return new ORMapper(rs).get(returnClass);
			}
			return null;
		}
		finally {
			if(rs!=null) rs.close();
			if(st!=null) st.close();
		}
	}

	/** SELECT クエリを実行します。
	 * <p>
	 * 最初のレコードを returnClass のオブジェクトとして返します。
	 * </p>
	 * @param sql SQL
	 * @return	クエリの結果です。
     * @throws SQLException SQL 例外です。
     * @throws ParseException 変換エラーです。
     * @throws ReflectiveOperationException リフレクションエラーです。
	 */
	public <T> T select(Class<T> returnClass, final String sql, final Collection<?> parameters) throws SQLException, ParseException, ReflectiveOperationException {
		return this.select(returnClass, sql, parameters.toArray());
	}

	/** 名前付きパラメーターの SELECT クエリを実行します。
	 * <p>
	 * 最初のレコードを returnClass のオブジェクトとして返します。
	 * </p>
	 * @return	クエリの結果です。
     * @throws SQLException SQL 例外です。
     * @throws ParseException 変換エラーです。
     * @throws ReflectiveOperationException リフレクションエラーです。
	 */
	public <T> T select(Class<T> returnClass, final NamedParameterStatement statement) throws SQLException, ParseException, ReflectiveOperationException {
		this.isCommitted = false;

		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			st = this.cn.prepareStatement(statement.getSql());
			for(NamedParameter parameter : statement.getParameters()) {
				parameter.applyTo(st);
			}
			Sql dump = (this.sqlExecutionHandler!=null) ? SqlExecutionUtil.createSql(statement) : null;
			rs = SqlExecutionUtil.executeQueryAndPopulate(this, st, dump);
			if(rs.next()) {
				return new ORMapper(rs).get(returnClass);
			}
			return null;
		}
		finally {
			if(rs!=null) rs.close();
			if(st!=null) st.close();
	    }
	}

	public <T> List<T> selectAsList(Class<T> returnClass) throws SQLException, ParseException, ReflectiveOperationException {
		// The cast to Object selects the (Class, Object) overload with a null example object
		// rather than the SQL-string overload. The table name then comes from returnClass.
		return this.selectAsList(returnClass, (Object)null);
	}

    public <T> List<T> selectAsList(Object obj) throws SQLException, ParseException, ReflectiveOperationException {
        // Anonymous subclasses are unwrapped here in the same way as in select(Object), so the
        // list element type is the named superclass.
        Class<?> cls = obj.getClass();
        while(cls.isAnonymousClass()) {
            cls = cls.getSuperclass();
        }
        @SuppressWarnings("unchecked")
        Class<T> returnClass = (Class<T>)cls;
        return this.selectAsList(returnClass, obj);
    }

    public <T> List<T> selectAsList(Class<T> returnClass, Object obj) throws SQLException, ParseException, ReflectiveOperationException {
        this.isCommitted = false;
        ResultSet rs = null;
        try {
            String tableName;
            if(obj instanceof Table) {
                tableName =((Table)obj).getTableName();
            }
            else {
                tableName = ORMapper.getTableName(this.cn, returnClass);
            }
            rs = ORMapper.select(this, this.cn, tableName, obj);
            return new ORMapper(rs).getList(returnClass);
        }
        finally {
            if(rs!=null) {
                Statement st = rs.getStatement();
                rs.close();
                if(st!=null) st.close();
            }
        }
    }

	/** SELECT クエリを実行します。
	 * <p>
	 * 全レコードを returnClass のオブジェクト一覧として返します。
	 * </p>
	 * @param sql SQL
	 * @return	クエリの結果です。
     * @throws SQLException SQL 例外です。
     * @throws ParseException 変換エラーです。
     * @throws ReflectiveOperationException リフレクションエラーです。
	 */
	public <T> List<T> selectAsList(Class<T> returnClass, final String sql) throws SQLException, ParseException, ReflectiveOperationException {
		this.isCommitted = false;

		Statement st = null;
		ResultSet rs = null;
		try {
			st = this.cn.createStatement();
			Sql dump = (this.sqlExecutionHandler!=null) ? SqlExecutionUtil.createSql(sql) : null;
			rs = SqlExecutionUtil.executeQueryAndPopulate(this, st, sql, dump);
			// All rows are mapped into the list before the finally block closes the result set.
			return new ORMapper(rs).getList(returnClass);
		}
		finally {
			if(rs!=null) rs.close();
			if(st!=null) st.close();
		}
	}

	/** SELECT クエリを実行します。
	 * <p>
	 * 全レコードを returnClass のオブジェクト一覧として返します。
	 * </p>
	 * @param sql SQL
	 * @return	クエリの結果です。
     * @throws SQLException SQL 例外です。
     * @throws ParseException 変換エラーです。
     * @throws ReflectiveOperationException リフレクションエラーです。
	 */
	public <T> List<T> selectAsList(Class<T> returnClass, final String sql, final Object... parameters) throws SQLException, ParseException, ReflectiveOperationException {
		this.isCommitted = false;

		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			st = this.cn.prepareStatement(sql);
			if(parameters!=null) {
				int i=0;
				for(Object parameter : parameters) {
					st.setObject(++i, parameter);
				}
			}
			Sql dump = (this.sqlExecutionHandler!=null) ? SqlExecutionUtil.createSql(sql, parameters) : null;
			rs = SqlExecutionUtil.executeQueryAndPopulate(this, st, dump);
			return new ORMapper(rs).getList(returnClass);
		}
		finally {
			if(rs!=null) rs.close();
			if(st!=null) st.close();
		}
	}

	/** SELECT クエリを実行します。
	 * <p>
	 * 全レコードを returnClass のオブジェクト一覧として返します。
	 * </p>
	 * @param sql SQL
	 * @return	クエリの結果です。
     * @throws SQLException SQL 例外です。
     * @throws ParseException 変換エラーです。
     * @throws ReflectiveOperationException リフレクションエラーです。
	 */
	public <T> List<T> selectAsList(Class<T> returnClass, final String sql, final Collection<?> parameters) throws SQLException, ParseException, ReflectiveOperationException {
		return this.selectAsList(returnClass, sql, parameters.toArray());
	}

	/** 名前付きパラメーターの SELECT クエリを実行します。
	 * <p>
	 * 全レコードを returnClass のオブジェクト一覧として返します。
	 * </p>
	 * @return	クエリの結果です。
     * @throws SQLException SQL 例外です。
     * @throws ParseException 変換エラーです。
     * @throws ReflectiveOperationException リフレクションエラーです。
	 */
	public <T> List<T> selectAsList(Class<T> returnClass, final NamedParameterStatement statement) throws SQLException, ParseException, ReflectiveOperationException {
		this.isCommitted = false;

		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			st = this.cn.prepareStatement(statement.getSql());
			for(NamedParameter parameter : statement.getParameters()) {
				parameter.applyTo(st);
			}
			Sql dump = (this.sqlExecutionHandler!=null) ? SqlExecutionUtil.createSql(statement) : null;
			rs = SqlExecutionUtil.executeQueryAndPopulate(this, st, dump);
			return new ORMapper(rs).getList(returnClass);
		}
		finally {
			if(rs!=null) rs.close();
			if(st!=null) st.close();
	    }
	}

	/** レコードを作成します。
	 * @param obj オブジェクトです。
	 * @return 作成したレコード数です。
	 * @throws IllegalAccessException リフレクションエラーです。
	 * @throws SQLException SQL エラーです。
	 */
	public int insert(Object obj) throws SQLException, IllegalAccessException {
		// The single-object form wraps obj in a one-element array and returns that element's
		// count.
		int[] r = this.insert(new Object[] { obj });
		return r[0];
	}

	/** レコードを作成します。
	 * @param objects オブジェクト一覧です。
	 * @return 作成したレコード数一覧です。
	 * @throws IllegalAccessException リフレクションエラーです。
	 * @throws SQLException SQL エラーです。
	 */
	public int[] insert(Collection<?> objects) throws SQLException, IllegalAccessException {
		return this.insert(objects.toArray());
	}

	/** レコードを作成します。
	 * @param objects オブジェクト一覧です。
	 * @return 作成したレコード数一覧です。
	 * @throws IllegalAccessException リフレクションエラーです。
	 * @throws SQLException SQL エラーです。
	 */
	public int[] insert(Object... objects) throws SQLException, IllegalAccessException {
		this.isCommitted = false;
		// ORMapper builds and runs the statements on this connection. Unlike executeUpdate with a
		// notifier, no monitor notification is sent from here.
		return ORMapper.insert(this, this.cn, objects);
	}

	/** レコードを更新します。
	 * @param obj オブジェクトです。
	 * @return 更新したレコード数です。
	 * @throws IllegalAccessException リフレクションエラーです。
	 * @throws SQLException SQL エラーです。
	 * @throws OptimisticConcurrencyException 事前条件を満たしていないレコードが含まれていた場合にスローされます。
	 * <p>
	 * {@link Column#isPrecondition()} が true となっているカラムの値が、
	 * データベースのレコード値と異なるレコードがあった場合にスローされます。
	 * </p>
	 */
	public int update(Object obj) throws OptimisticConcurrencyException, SQLException, IllegalAccessException {
		int[] r = this.update(new Object[] { obj });
		return r[0];
	}

	/** レコードを更新します。
	 * @param objects オブジェクト一覧です。
	 * @return 更新したレコード数一覧です。
	 * @throws IllegalAccessException リフレクションエラーです。
	 * @throws SQLException SQL エラーです。
	 * @throws OptimisticConcurrencyException 事前条件を満たしていないレコードが含まれていた場合にスローされます。
	 * <p>
	 * {@link Column#isPrecondition()} が true となっているカラムの値が、
	 * データベースのレコード値と異なるレコードがあった場合にスローされます。
	 * </p>
	 */
	public int[] update(Collection<?> objects) throws OptimisticConcurrencyException, SQLException, IllegalAccessException {
		return this.update(objects.toArray());
	}

	/** レコードを更新します。
	 * @param objects オブジェクト一覧です。
	 * @return 更新したレコード数一覧です。
	 * @throws IllegalAccessException リフレクションエラーです。
	 * @throws SQLException SQL エラーです。
	 * @throws OptimisticConcurrencyException 事前条件を満たしていないレコードが含まれていた場合にスローされます。
	 * <p>
	 * {@link Column#isPrecondition()} が true となっているカラムの値が、
	 * データベースのレコード値と異なるレコードがあった場合にスローされます。
	 * </p>
	 */
	public int[] update(Object... objects) throws OptimisticConcurrencyException, SQLException, IllegalAccessException {
		this.isCommitted = false;

		// Objects whose precondition columns no longer match the database make ORMapper throw
		// OptimisticConcurrencyException. The flag is already cleared at that point, so close
		// rolls back.
		return ORMapper.update(this, this.cn, objects);
	}

	/** レコードを削除します。
	 * @param obj オブジェクトです。
	 * @return 削除したレコード数です。
	 * @throws IllegalAccessException リフレクションエラーです。
	 * @throws SQLException SQL エラーです。
	 * @throws OptimisticConcurrencyException 事前条件を満たしていないレコードが含まれていた場合にスローされます。
	 * <p>
	 * {@link Column#isPrecondition()} が true となっているカラムの値が、
	 * データベースのレコード値と異なるレコードがあった場合にスローされます。
	 * </p>
	 */
	public int delete(Object obj) throws OptimisticConcurrencyException, SQLException, IllegalAccessException {
		int[] r = this.delete(new Object[] { obj });
		return r[0];
	}

	/** レコードを削除します。
	 * @param objects オブジェクト一覧です。
	 * @return 削除したレコード数一覧です。
	 * @throws IllegalAccessException リフレクションエラーです。
	 * @throws SQLException SQL エラーです。
	 * @throws OptimisticConcurrencyException 事前条件を満たしていないレコードが含まれていた場合にスローされます。
	 * <p>
	 * {@link Column#isPrecondition()} が true となっているカラムの値が、
	 * データベースのレコード値と異なるレコードがあった場合にスローされます。
	 * </p>
	 */
	public int[] delete(Collection<?> objects) throws OptimisticConcurrencyException, SQLException, IllegalAccessException {
		return this.delete(objects.toArray());
	}

	/** レコードを削除します。
	 * @param objects オブジェクト一覧です。
	 * @return 削除したレコード数一覧です。
	 * @throws IllegalAccessException リフレクションエラーです。
	 * @throws SQLException SQL エラーです。
	 * @throws OptimisticConcurrencyException 事前条件を満たしていないレコードが含まれていた場合にスローされます。
	 * <p>
	 * {@link Column#isPrecondition()} が true となっているカラムの値が、
	 * データベースのレコード値と異なるレコードがあった場合にスローされます。
	 * </p>
	 */
	public int[] delete(Object... objects) throws OptimisticConcurrencyException, SQLException, IllegalAccessException {
		this.isCommitted = false;
		return ORMapper.delete(this, this.cn, objects);
	}

	/** レコードを反映します。
	 * <p>
	 * {@link State#ADDED 新規} に分類されるオブジェクトはレコードが作成されます。<br>
	 * {@link State#UPDATED 更新済み} に分類されるオブジェクトはレコードが更新されます。<br>
	 * {@link State#DELETED 削除予定} に分類されるオブジェクトはレコードが削除されます。<br>
	 * </p>
	 * @param obj オブジェクトです。
	 * @return 反映したレコード数です。
	 * @throws IllegalAccessException リフレクションエラーです。
	 * @throws SQLException SQL エラーです。
	 * @throws OptimisticConcurrencyException 事前条件を満たしていないレコードが含まれていた場合にスローされます。
	 * <p>
	 * {@link Column#isPrecondition()} が true となっているカラムの値が、
	 * データベースのレコード値と異なるレコードがあった場合にスローされます。
	 * </p>
	 */
	public int merge(Object obj) throws OptimisticConcurrencyException, SQLException, IllegalAccessException {
		int[] r = this.merge(new Object[] { obj });
		return r[0];
	}

	/** レコードを反映します。
	 * <p>
	 * {@link State#ADDED 新規} に分類されるオブジェクトはレコードが作成されます。<br>
	 * {@link State#UPDATED 更新済み} に分類されるオブジェクトはレコードが更新されます。<br>
	 * {@link State#DELETED 削除予定} に分類されるオブジェクトはレコードが削除されます。<br>
	 * </p>
	 * @param objects オブジェクト一覧です。
	 * @return 反映したレコード数一覧です。
	 * @throws IllegalAccessException リフレクションエラーです。
	 * @throws SQLException SQL エラーです。
	 * @throws OptimisticConcurrencyException 事前条件を満たしていないレコードが含まれていた場合にスローされます。
	 * <p>
	 * {@link Column#isPrecondition()} が true となっているカラムの値が、
	 * データベースのレコード値と異なるレコードがあった場合にスローされます。
	 * </p>
	 */
	public int[] merge(Collection<?> objects) throws OptimisticConcurrencyException, SQLException, IllegalAccessException {
		return this.merge(objects.toArray());
	}

	/** レコードを反映します。
	 * <p>
	 * {@link State#ADDED 新規} に分類されるオブジェクトはレコードが作成されます。<br>
	 * {@link State#UPDATED 更新済み} に分類されるオブジェクトはレコードが更新されます。<br>
	 * {@link State#DELETED 削除予定} に分類されるオブジェクトはレコードが削除されます。<br>
	 * </p>
	 * @param objects オブジェクト一覧です。
	 * @return 反映したレコード数一覧です。
	 * @throws IllegalAccessException リフレクションエラーです。
	 * @throws SQLException SQL エラーです。
	 * @throws OptimisticConcurrencyException 事前条件を満たしていないレコードが含まれていた場合にスローされます。
	 * <p>
	 * {@link Column#isPrecondition()} が true となっているカラムの値が、
	 * データベースのレコード値と異なるレコードがあった場合にスローされます。
	 * </p>
	 */
	public int[] merge(Object... objects) throws OptimisticConcurrencyException, SQLException, IllegalAccessException {
		this.isCommitted = false;

		// Each object's state decides whether it is inserted, updated or deleted. The result array
		// holds one count per object.
		return ORMapper.merge(this, this.cn, objects);
	}

}
