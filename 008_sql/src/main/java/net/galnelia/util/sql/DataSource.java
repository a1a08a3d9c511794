/*
 * Puts three kinds of connection source behind one set of query, update and object-mapping calls:
 * a JDBC Driver found by URL, a plain javax.sql.DataSource, or a ConnectionPool built over a
 * ConnectionPoolDataSource. An Instance holds exactly one such source, and the static methods
 * forward to a single default Instance, so one of the initialize overloads must run before any
 * other static call. Each query, update, scalar and select call on an Instance opens its own
 * Transaction, delegates to the method of the same name there, and closes it; insert, update,
 * delete and merge also commit. A static Monitor is shared by all instances, and the
 * package-private findTableName pulls an upper-cased table name out of SQL text.
 */
package net.galnelia.util.sql;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetFactory;
import javax.sql.rowset.RowSetProvider;

import net.galnelia.util.concurrent.Monitor;
import net.galnelia.util.concurrent.Monitor.MultipleObjects;

/**
 * このクラスは複数のJDBCドライバをラッピングし、インターフェースを統一します。
 *
 */
public class DataSource {

	/**
	 * Bit flag for the options argument of getConnection; flags are ORed together, and 0 (what the
	 * no-argument getConnection passes) turns every option off.
	 */
	public static final int OPTION_MSSQL_SET_NOCOUNT_ON = 0x00000001;

	/**
	 * The lazy group runs up to the first whitespace, "(" or the end of the input. The first keyword
	 * anywhere in the text wins, so a subquery or a comma list is returned as written, for example
	 * "a," from "FROM a, b".
	 */
	private static Pattern TABLE_NAME = Pattern.compile("(?:FROM|INTO|UPDATE)\\s+(.+?)(?:$|\\s|\\()", Pattern.CASE_INSENSITIVE);
	
	/**
	 * One monitor for the whole class, shared by every Instance; getMonitor hands this same object
	 * to other classes in the package, and newMultipleObjects and notifyAll forward to it.
	 */
	private static final Monitor monitor = new Monitor();

	/**
	 * Target of every static forwarding method below; it stays null until an initialize overload
	 * succeeds, so a static call made before that fails with a NullPointerException.
	 */
	private static Instance defaultInstance;

	/**
	 * Uses the fixed name "jdbc/datasource", which has no "jdbc:" prefix, so Instance resolves it
	 * through JNDI rather than DriverManager.
	 */
	public static synchronized void initialize() throws NamingException, SQLException {
		DataSource.initialize("jdbc/datasource");
	}

	/**
	 * Forwards with null credentials; a null username or password is left out of the driver
	 * properties or makes the DataSource path call its no-argument getConnection.
	 */
	public static void initialize(String jndiNameOrJdbcUrl) throws NamingException, SQLException {
		DataSource.initialize(jndiNameOrJdbcUrl, null, null);
	}

	/**
	 * The string goes to the Instance constructor, which treats it as a JDBC URL when it starts
	 * with "jdbc:" in any letter case and as a JNDI name otherwise.
	 */
	public static void initialize(String jndiNameOrJdbcUrl, String username, String password) throws NamingException, SQLException {
		// The previous default is closed once its replacement is built, so a failed initialize
		// keeps it. Instance.close releases only a connection pool, so Driver- and
		// DataSource-backed instances lose nothing here.
		Instance instance = new Instance(jndiNameOrJdbcUrl, username, password);
		if (DataSource.defaultInstance != null) {
			DataSource.defaultInstance.close();
		}
		DataSource.defaultInstance = instance;
	}

	/**
	 * Driver-based setup whose Properties go to the driver unchanged; same swap order as the
	 * overload above, so the old default is closed only after the new Instance is built.
	 */
	public static void initialize(String jdbcUrl, Properties info) throws SQLException {
		Instance instance = new Instance(jdbcUrl, info);
		if (DataSource.defaultInstance != null) {
			DataSource.defaultInstance.close();
		}
		DataSource.defaultInstance = instance;
	}

	/**
	 * Forwards with null credentials, so connections come from the DataSource's no-argument
	 * getConnection unless the object is also a ConnectionPoolDataSource.
	 */
	public static void initialize(javax.sql.DataSource datasource) throws SQLException {
		DataSource.initialize(datasource, null, null);
	}

	/**
	 * An object that also implements ConnectionPoolDataSource ends up pooled, because the Instance
	 * constructor checks that interface first.
	 */
	public static void initialize(javax.sql.DataSource datasource, String username, String password) throws SQLException {
		Instance instance = new Instance(datasource, username, password);
		if (DataSource.defaultInstance != null) {
			DataSource.defaultInstance.close();
		}
		DataSource.defaultInstance = instance;
	}

	/**
	 * Forwards with null credentials to the pooled overload below.
	 */
	public static void initialize(ConnectionPoolDataSource datasource) throws SQLException {
		DataSource.initialize(datasource, null, null);
	}

	/**
	 * Builds a ConnectionPool over the given source; same replace-then-close order as the other
	 * initialize overloads.
	 */
	public static void initialize(ConnectionPoolDataSource datasource, String username, String password) throws SQLException {
		Instance instance = new Instance(datasource, username, password);
		if (DataSource.defaultInstance != null) {
			DataSource.defaultInstance.close();
		}
		DataSource.defaultInstance = instance;
	}

	/**
	 * Package-private accessor for the shared static monitor.
	 */
	static Monitor getMonitor() {
		return monitor;
	}

	/**
	 * Sets the handler on the current default Instance only; a later initialize builds a new
	 * Instance without it, so the handler has to be set again after re-initializing.
	 */
	public static void setSqlExecutionHandler(SqlExecutionHandler sqlExecutionHandler) {
		DataSource.defaultInstance.setSqlExecutionHandler(sqlExecutionHandler);
	}

	public static SqlExecutionHandler getSqlExecutionHandler() {
		return DataSource.defaultInstance.getSqlExecutionHandler();
	}

	/**
	 * The default Instance begins the transaction at ReadCommitted and hands it the current
	 * SqlExecutionHandler.
	 */
	public static Transaction beginTransaction() throws SQLException {
		return DataSource.defaultInstance.beginTransaction();
	}

	public static Transaction beginTransaction(IsolationLevel level) throws SQLException {
		return DataSource.defaultInstance.beginTransaction(level);
	}

	/**
	 * Passes 0 for options, so no setup statement runs on the new connection.
	 */
	public static Connection getConnection() throws SQLException {
		return DataSource.defaultInstance.getConnection(0);
	}

	public static Connection getConnection(int options) throws SQLException {
		return DataSource.defaultInstance.getConnection(options);
	}

	/**
	 * Copies the rows into a CachedRowSet built by the default Instance's factory; a null
	 * ResultSet gives null.
	 */
	public static CachedRowSet populate(ResultSet rs) throws SQLException {
		return DataSource.defaultInstance.populate(rs);
	}

	/**
	 * The query, update, wait and scalar forwarders below each run in a Transaction that the
	 * default Instance opens and closes for that single call.
	 */
	public static ResultSet executeQuery(String sql) throws SQLException, IOException {
		return DataSource.defaultInstance.executeQuery(sql);
	}

	public static ResultSet executeQuery(String sql, Object... parameters) throws SQLException, IOException {
		return DataSource.defaultInstance.executeQuery(sql, parameters);
	}

	public static ResultSet executeQuery(String sql, Collection<?> parameters) throws SQLException, IOException {
		return DataSource.defaultInstance.executeQuery(sql, parameters);
	}

	public static ResultSet executeQuery(NamedParameterStatement statement) throws SQLException, IOException {
		return DataSource.defaultInstance.executeQuery(statement);
	}


	public static int executeUpdate(String sql) throws SQLException, IOException {
		return DataSource.defaultInstance.executeUpdate(sql);
	}

	public static int executeUpdate(String sql, Object... parameters) throws SQLException, IOException {
		return DataSource.defaultInstance.executeUpdate(sql, parameters);
	}

	public static int executeUpdate(String sql, Collection<?> parameters) throws SQLException, IOException {
		return DataSource.defaultInstance.executeUpdate(sql, parameters);
	}

	public static int executeUpdate(NamedParameterStatement statement) throws SQLException, IOException {
		return DataSource.defaultInstance.executeUpdate(statement);
	}

	/**
	 * The notifier is handed through to Transaction.executeUpdate together with the SQL and
	 * parameters.
	 */
	public static int executeUpdate(Object notifier, String sql, Object... parameters) throws SQLException, IOException {
		return DataSource.defaultInstance.executeUpdate(notifier, sql, parameters);
	}

	public static int executeUpdate(Object notifier, String sql, Collection<?> parameters) throws SQLException, IOException {
		return DataSource.defaultInstance.executeUpdate(notifier, sql, parameters);
	}

	public static int executeUpdate(Object notifier, NamedParameterStatement statement) throws SQLException, IOException {
		return DataSource.defaultInstance.executeUpdate(notifier, statement);
	}

	/**
	 * Takes a timeout, or in the overloads below a MultipleObjects made by newMultipleObjects, and
	 * hands it to Transaction.executeQueryWaitForRows.
	 */
	public static ResultSet executeQueryWaitForRows(long timeout, String sql, Object... parameters) throws SQLException, TimeoutException, InterruptedException, IOException {
		return DataSource.defaultInstance.executeQueryWaitForRows(timeout, sql, parameters);
	}

	public static ResultSet executeQueryWaitForRows(long timeout, String sql, Collection<?> parameters) throws SQLException, TimeoutException, InterruptedException, IOException {
		return DataSource.defaultInstance.executeQueryWaitForRows(timeout, sql, parameters);
	}

	public static ResultSet executeQueryWaitForRows(long timeout, NamedParameterStatement statement) throws SQLException, TimeoutException, InterruptedException, IOException {
		return DataSource.defaultInstance.executeQueryWaitForRows(timeout, statement);
	}

	public static ResultSet executeQueryWaitForRows(MultipleObjects waiters, String sql, Object... parameters) throws SQLException, TimeoutException, InterruptedException, IOException {
		return DataSource.defaultInstance.executeQueryWaitForRows(waiters, sql, parameters);
	}

	public static ResultSet executeQueryWaitForRows(MultipleObjects waiters, String sql, Collection<?> parameters) throws SQLException, TimeoutException, InterruptedException, IOException {
		return DataSource.defaultInstance.executeQueryWaitForRows(waiters, sql, parameters);
	}

	public static ResultSet executeQueryWaitForRows(MultipleObjects waiters, NamedParameterStatement statement) throws SQLException, TimeoutException, InterruptedException, IOException {
		return DataSource.defaultInstance.executeQueryWaitForRows(waiters, statement);
	}


	/**
	 * The result type T is inferred at the call site and is not checked here; a mismatch shows up
	 * as a ClassCastException where the caller assigns the value.
	 */
	public static <T> T executeScalar(String sql) throws SQLException, IOException {
		return DataSource.defaultInstance.executeScalar(sql);
	}

	public static <T> T executeScalar(String sql, Object... parameters) throws SQLException, IOException {
		return DataSource.defaultInstance.executeScalar(sql, parameters);
	}

	public static <T> T executeScalar(String sql, Collection<?> parameters) throws SQLException, IOException {
		return DataSource.defaultInstance.executeScalar(sql, parameters);
	}

	public static <T> T executeScalar(NamedParameterStatement statement) throws SQLException, IOException {
		return DataSource.defaultInstance.executeScalar(statement);
	}


	/**
	 * A CachedRowSet is returned early because it holds its rows in memory and has no statement or
	 * connection behind it for this method to release.
	 */
	public static void close(ResultSet rs) throws SQLException {
		if (rs instanceof CachedRowSet) {
			return;
		}
		// The statement and connection are fetched before anything is closed, because JDBC methods
		// on a closed ResultSet or Statement throw SQLException. A ResultSet with no statement
		// closes only itself.
		Statement st = null;
		if (rs != null) st = rs.getStatement();
		Connection cn = null;
		if (st != null) cn = st.getConnection();
		// Closes in reverse order of creation, ResultSet, then Statement, then Connection; the
		// isClosed checks skip resources that are already closed.
		if (rs != null && !rs.isClosed()) rs.close();
		if (st != null && !st.isClosed()) st.close();
		if (cn != null && !cn.isClosed()) cn.close();
	}




	/**
	 * The select and selectAsList forwarders below each map rows onto objects inside a Transaction
	 * opened and closed for that single call.
	 */
	public static <T> T select(String columnName, Object obj) throws SQLException, IllegalArgumentException, IllegalAccessException {
		return DataSource.defaultInstance.select(columnName, obj);
	}

	public static <T> T select(Object obj) throws SQLException, ParseException, ReflectiveOperationException {
		return DataSource.defaultInstance.select(obj);
	}

	public static <T> T select(Class<T> returnClass) throws SQLException, ParseException, ReflectiveOperationException {
		return DataSource.defaultInstance.select(returnClass);
	}

	public static <T> T select(Class<T> returnClass, Object obj) throws SQLException, ParseException, ReflectiveOperationException {
		return DataSource.defaultInstance.select(returnClass, obj);
	}

	public static <T> T select(Class<T> returnClass, String sql) throws SQLException, ParseException, ReflectiveOperationException {
		return DataSource.defaultInstance.select(returnClass, sql);
	}

	public static <T> T select(Class<T> returnClass, String sql, Object... parameters) throws SQLException, ParseException, ReflectiveOperationException {
		return DataSource.defaultInstance.select(returnClass, sql, parameters);
	}

	public static <T> T select(Class<T> returnClass, String sql, Collection<?> parameters) throws SQLException, ParseException, ReflectiveOperationException {
		return DataSource.defaultInstance.select(returnClass, sql, parameters);
	}

	public static <T> T select(Class<T> returnClass, NamedParameterStatement statement) throws SQLException, ParseException, ReflectiveOperationException {
		return DataSource.defaultInstance.select(returnClass, statement);
	}




	/**
	 * Returns a List built by Transaction.selectAsList.
	 */
	public static <T> List<T> selectAsList(Class<T> returnClass) throws SQLException, ParseException, ReflectiveOperationException {
		return DataSource.defaultInstance.selectAsList(returnClass);
	}

	public static <T> List<T> selectAsList(Object obj) throws SQLException, ParseException, ReflectiveOperationException {
		return DataSource.defaultInstance.selectAsList(obj);
	}

	public static <T> List<T> selectAsList(Class<T> returnClass, Object obj) throws SQLException, ParseException, ReflectiveOperationException {
		return DataSource.defaultInstance.selectAsList(returnClass, obj);
	}

	public static <T> List<T> selectAsList(Class<T> returnClass, String sql) throws SQLException, ParseException, ReflectiveOperationException {
		return DataSource.defaultInstance.selectAsList(returnClass, sql);
	}

	public static <T> List<T> selectAsList(Class<T> returnClass, String sql, Object... parameters) throws SQLException, ParseException, ReflectiveOperationException {
		return DataSource.defaultInstance.selectAsList(returnClass, sql, parameters);
	}

	public static <T> List<T> selectAsList(Class<T> returnClass, String sql, Collection<?> parameters) throws SQLException, ParseException, ReflectiveOperationException {
		return DataSource.defaultInstance.selectAsList(returnClass, sql, parameters);
	}

	public static <T> List<T> selectAsList(Class<T> returnClass, NamedParameterStatement statement) throws SQLException, ParseException, ReflectiveOperationException {
		return DataSource.defaultInstance.selectAsList(returnClass, statement);
	}





	/**
	 * For a single object the default Instance wraps it in a one-element array and returns the
	 * first count of the batch result.
	 */
	public static int insert(Object obj) throws SQLException, IllegalAccessException {
		return DataSource.defaultInstance.insert(obj);
	}

	public static int[] insert(Object... objects) throws SQLException, IllegalAccessException {
		return DataSource.defaultInstance.insert(objects);
	}

	/**
	 * The collection becomes an array before forwarding, so a null collection throws
	 * NullPointerException here.
	 */
	public static int[] insert(Collection<?> objects) throws SQLException, IllegalAccessException {
		return DataSource.defaultInstance.insert(objects.toArray());
	}

	/**
	 * The update, delete and merge forwarders each run their batch in one ReadUncommitted
	 * Transaction and commit it; they declare OptimisticConcurrencyException, which insert does
	 * not.
	 */
	public static int update(Object obj) throws OptimisticConcurrencyException, SQLException, IllegalAccessException {
		return DataSource.defaultInstance.update(obj);
	}

	public static int[] update(Object... objects) throws OptimisticConcurrencyException, SQLException, IllegalAccessException {
		return DataSource.defaultInstance.update(objects);
	}

	public static int[] update(Collection<?> objects) throws OptimisticConcurrencyException, SQLException, IllegalAccessException {
		return DataSource.defaultInstance.update(objects);
	}

	public static int delete(Object obj) throws OptimisticConcurrencyException, SQLException, IllegalAccessException {
		return DataSource.defaultInstance.delete(obj);
	}

	public static int[] delete(Object... objects) throws OptimisticConcurrencyException, SQLException, IllegalAccessException {
		return DataSource.defaultInstance.delete(objects);
	}

	public static int[] delete(Collection<?> objects) throws OptimisticConcurrencyException, SQLException, IllegalAccessException {
		return DataSource.defaultInstance.delete(objects);
	}

	public static int merge(Object obj) throws OptimisticConcurrencyException, SQLException, IllegalAccessException {
		return DataSource.defaultInstance.merge(obj);
	}

	public static int[] merge(Object... objects) throws OptimisticConcurrencyException, SQLException, IllegalAccessException {
		return DataSource.defaultInstance.merge(objects);
	}

	public static int[] merge(Collection<?> objects) throws OptimisticConcurrencyException, SQLException, IllegalAccessException {
		return DataSource.defaultInstance.merge(objects);
	}


	/**
	 * The collection overload below converts to an array first; both build the MultipleObjects on
	 * the shared static monitor.
	 */
	public static MultipleObjects newMultipleObjects(long timeout, Object... objects) {
		return DataSource.monitor.newMultipleObjects(timeout, objects);
	}

	public static MultipleObjects newMultipleObjects(long timeout, Collection<?> objects) {
		return DataSource.monitor.newMultipleObjects(timeout, objects.toArray());
	}

	/**
	 * A static overload taking one argument, separate from Object.notifyAll(); it forwards the
	 * object to the shared monitor.
	 */
	public static void notifyAll(Object object) {
		DataSource.monitor.notifyAll(object);
	}

	/**
	 * Returns null when none of FROM, INTO or UPDATE occurs. Example: "SELECT * FROM dbo.[Users]
	 * WHERE x=1" captures "dbo.[Users]", the schema is cut at the last dot to "[Users]", the
	 * brackets are removed to "Users", and the result is "USERS".
	 */
	static String findTableName(String sql) {
		String tableName = null;
		Matcher matcher = TABLE_NAME.matcher(sql);
		// find() is used rather than matches(), so the keyword can be anywhere in the text, as in
		// "INSERT INTO t(col)", which captures "t".
		if (matcher.find()) {
			tableName = matcher.group(1);
			// Only the part after the last dot is kept; a dot in final position, as in "a.",
			// leaves the text unchanged because nothing would follow it.
			int pos = tableName.lastIndexOf('.');
			if (0 <= pos && pos < tableName.length() - 1) {
				tableName = tableName.substring(pos + 1);
			}
			// The length check keeps a lone '"' from being treated as both the opening and the
			// closing quote; quotes are removed before brackets, and each is removed at most once.
			if (tableName.length() >= 2 && (tableName.startsWith("\"") && tableName.endsWith("\""))) {
				tableName = tableName.substring(1, tableName.length() - 1);
			}
			if (tableName.length() >= 2 && (tableName.startsWith("[") && tableName.endsWith("]"))) {
				tableName = tableName.substring(1, tableName.length() - 1);
			}
			// Upper-casing makes the result the same however the table name was cased in the SQL.
			tableName = tableName.toUpperCase();
		}
		return tableName;
	}

	/**
	 * Holds one connection source and opens a new Transaction for each operation; several
	 * Instances can coexist, while DataSource's static methods use only the default one.
	 */
	public static class Instance {

		/**
		 * Exactly one of pool, datasource, or driver with url is set by each constructor;
		 * getConnection also checks them in that order.
		 */
		private ConnectionPool pool;
		private javax.sql.DataSource datasource;
		private String username;
		private String password;
		private Driver driver;
		private String url;
		private Properties info;
		/**
		 * Built lazily on the first populate call; volatile together with the second null check
		 * under the lock means one factory per instance, seen fully built by every thread.
		 */
		private volatile RowSetFactory rowSetFactory;
		/**
		 * The current value is passed to each Transaction as it is begun, so setting it changes
		 * only transactions begun afterwards.
		 */
		private SqlExecutionHandler sqlExecutionHandler;

		public Instance(String jndiNameOrJdbcUrl) throws NamingException, SQLException {
			this(jndiNameOrJdbcUrl, null, null);
		}

		/**
		 * IllegalArgumentException on a null string; DriverManager.getDriver throws SQLException
		 * when no registered driver accepts the URL, and lookup throws NamingException for an
		 * unknown JNDI name.
		 */
		public Instance(String jndiNameOrJdbcUrl, String username, String password) throws NamingException, SQLException {
			if (jndiNameOrJdbcUrl == null) throw new IllegalArgumentException();

			// The prefix test is case-insensitive, so "JDBC:..." also takes the driver path.
			if (jndiNameOrJdbcUrl.toLowerCase().startsWith("jdbc:")) {
				this.url = jndiNameOrJdbcUrl;
				this.driver = DriverManager.getDriver(this.url);
				this.info = new Properties();
				// Credentials become the standard JDBC "user" and "password" properties; a null
				// value is simply left out, and the username and password fields stay null on this
				// path.
				if (username != null) {
					this.info.put("user", username);
				}
				if (password != null) {
					this.info.put("password", password);
				}
			}
			else {
				String name = jndiNameOrJdbcUrl;

				// The looked-up object is tested for DataSource first, but inside that branch
				// ConnectionPoolDataSource still wins, so an object implementing both is pooled,
				// just as in the DataSource constructor below.
				InitialContext context = new InitialContext();
				Object datasource = context.lookup(name);
				// A ConnectionPoolDataSource that is not also a DataSource reaches the else-if
				// below; an object that is neither gets IllegalStateException naming the JNDI
				// resource.
				if (datasource instanceof javax.sql.DataSource) {
					if (datasource instanceof ConnectionPoolDataSource) {
						this.pool = new ConnectionPool((ConnectionPoolDataSource)datasource, username, password);
					}
					else {
						this.datasource = (javax.sql.DataSource)datasource;
					}
				}
				else if (datasource instanceof ConnectionPoolDataSource) {
					this.pool = new ConnectionPool((ConnectionPoolDataSource)datasource, username, password);
				}
				else {
					throw new IllegalStateException("JNDI Resource '" + name + "' must implement the javax.sql.DataSource interface or the javax.sql.ConnectionPoolDataSource interface.");
				}

				// Stored in both cases, but getConnection reads these fields only for a plain
				// DataSource; the pool received them when it was constructed.
				this.username = username;
				this.password = password;
			}
		}

		/**
		 * The URL must not be null; the driver is resolved once here, not on each connect.
		 */
		public Instance(String jdbcUrl, Properties info) throws SQLException {
			if (jdbcUrl == null) throw new IllegalArgumentException();

			this.url = jdbcUrl;
			this.driver = DriverManager.getDriver(this.url);
			// The caller's Properties object is kept as is, so entries added to it later are seen
			// by later connects; null becomes an empty set.
			this.info = (info != null ? info : new Properties());
		}

		public Instance(javax.sql.DataSource datasource) throws SQLException {
			this(datasource, null, null);
		}

		public Instance(javax.sql.DataSource datasource, String username, String password) throws SQLException {
			// An object implementing both interfaces is pooled.
			if (datasource instanceof ConnectionPoolDataSource) {
				this.pool = new ConnectionPool((ConnectionPoolDataSource)datasource, username, password);
			}
			else {
				this.datasource = datasource;
			}
			this.username = username;
			this.password = password;
		}

		public Instance(ConnectionPoolDataSource datasource) throws SQLException {
			this(datasource, null, null);
		}

		/**
		 * No null check here; the ConnectionPool is created eagerly, so any exception from its
		 * constructor propagates out of this one.
		 */
		public Instance(ConnectionPoolDataSource datasource, String username, String password) throws SQLException {
			this.pool = new ConnectionPool(datasource, username, password);
			this.username = username;
			this.password = password;
		}

		/**
		 * Plain field assignment with no lock; the handler is read by beginTransaction.
		 */
		public void setSqlExecutionHandler(SqlExecutionHandler sqlExecutionHandler) {
			this.sqlExecutionHandler = sqlExecutionHandler;
		}

		public SqlExecutionHandler getSqlExecutionHandler() {
			return this.sqlExecutionHandler;
		}

		/**
		 * ReadCommitted is the level used by this public overload; the internal calls below pass
		 * null instead.
		 */
		public Transaction beginTransaction() throws SQLException {
			return new Transaction(this, IsolationLevel.ReadCommitted, this.sqlExecutionHandler);
		}

		public Transaction beginTransaction(IsolationLevel level) throws SQLException {
			return new Transaction(this, level, this.sqlExecutionHandler);
		}

		public Connection getConnection() throws SQLException {
			return this.getConnection(0);
		}

		/**
		 * Connections come from the pool, then from the DataSource, then from the driver,
		 * whichever field was set. The caller owns the returned connection and must close it.
		 */
		public Connection getConnection(int options) throws SQLException {
			Connection cn;
			if (this.pool != null) {
				cn = this.pool.getConnection();
			}
			else if (this.datasource != null) {
				// Credentials are passed only if at least one was given; otherwise the
				// DataSource's own configuration applies through the no-argument getConnection.
				if (this.username != null || this.password != null) {
					cn = this.datasource.getConnection(this.username, this.password);
				}
				else {
					cn = this.datasource.getConnection();
				}
			}
			else if (this.driver != null && this.url != null) {
				cn = this.driver.connect(this.url, info);
			}
			else {
				throw new IllegalStateException("The DataSource has not been initialized.");
			}
			// With options 1 (OPTION_MSSQL_SET_NOCOUNT_ON), "SET NOCOUNT ON" runs on the new
			// connection before it is returned; any other bit pattern without bit 0 skips it.
			if ((options & OPTION_MSSQL_SET_NOCOUNT_ON) != 0) {
				try (Statement st = cn.createStatement()) {
					st.execute("SET NOCOUNT ON");
				}
				catch (SQLException e) {
					// A connection whose setup failed is closed before the exception is rethrown,
					// so the caller never receives it and it is not left open.
					cn.close();
					throw e;
				}
			}
			return cn;
		}

		/**
		 * Closes only the pool; DataSource- and Driver-backed instances keep working after close,
		 * while a pooled instance's later use depends on ConnectionPool.
		 */
		public void close() {
			if (this.pool != null) {
				this.pool.close();
			}
		}

		/**
		 * Returns null for a null input; otherwise every row is copied into memory, so the result
		 * stays readable after the source ResultSet and its connection are closed.
		 */
		public CachedRowSet populate(ResultSet rs) throws SQLException {
			if (rs == null) return null;
			// The unlocked first check lets later calls skip the lock once the factory exists.
			if (this.rowSetFactory == null) {
				synchronized (this) {
					if (this.rowSetFactory == null) {
						this.rowSetFactory = RowSetProvider.newFactory();
					}
				}
			}
			// Each call creates a fresh CachedRowSet; the factory is the only part shared between
			// calls.
			CachedRowSet rowSet = this.rowSetFactory.createCachedRowSet();
			rowSet.populate(rs);
			return rowSet;
		}

		/**
		 * Each read method here opens its Transaction with a null isolation level instead of
		 * ReadCommitted, and try-with-resources closes it when the delegated call returns or
		 * throws.
		 */
		public ResultSet executeQuery(String sql) throws SQLException, IOException {
			try (
				Transaction transaction = this.beginTransaction(null);
			) {
				return transaction.executeQuery(sql);
			}
		}

		public ResultSet executeQuery(String sql, Object... parameters) throws SQLException, IOException {
			try (
				Transaction transaction = this.beginTransaction(null);
			) {
				return transaction.executeQuery(sql, parameters);
			}
		}

		/**
		 * Collection overloads convert to an array and reuse the varargs overload; a null
		 * collection throws NullPointerException.
		 */
		public ResultSet executeQuery(String sql, Collection<?> parameters) throws SQLException, IOException {
			return this.executeQuery(sql, parameters.toArray());
		}

		public ResultSet executeQuery(NamedParameterStatement statement) throws SQLException, IOException {
			try (
				Transaction transaction = this.beginTransaction(null);
			) {
				return transaction.executeQuery(statement);
			}
		}

		public int executeUpdate(String sql) throws SQLException, IOException {
			try (
				Transaction transaction = this.beginTransaction(null);
			) {
				return transaction.executeUpdate(sql);
			}
		}

		public int executeUpdate(String sql, Object... parameters) throws SQLException, IOException {
			try (
				Transaction transaction = this.beginTransaction(null);
			) {
				return transaction.executeUpdate(sql, parameters);
			}
		}

		public int executeUpdate(String sql, Collection<?> parameters) throws SQLException, IOException {
			return this.executeUpdate(sql, parameters.toArray());
		}

		public int executeUpdate(NamedParameterStatement statement) throws SQLException, IOException {
			try (
				Transaction transaction = this.beginTransaction(null);
			) {
				return transaction.executeUpdate(statement);
			}
		}

		/**
		 * The notifier goes to the Transaction together with the SQL; no commit is called here,
		 * unlike insert, update, delete and merge.
		 */
		public int executeUpdate(Object notifier, String sql, Object... parameters) throws SQLException, IOException {
			try (
				Transaction transaction = this.beginTransaction(null);
			) {
				return transaction.executeUpdate(notifier, sql, parameters);
			}
		}

		public int executeUpdate(Object notifier, String sql, Collection<?> parameters) throws SQLException, IOException {
			return this.executeUpdate(notifier, sql, parameters.toArray());
		}

		public int executeUpdate(Object notifier, NamedParameterStatement statement) throws SQLException, IOException {
			try (
				Transaction transaction = this.beginTransaction(null);
			) {
				return transaction.executeUpdate(notifier, statement);
			}
		}

		/**
		 * Runs in a Transaction opened with a null level; timeout is passed through unchanged.
		 */
		public ResultSet executeQueryWaitForRows(long timeout, String sql, Object... parameters) throws SQLException, TimeoutException, InterruptedException, IOException {
			try (
				Transaction transaction = this.beginTransaction(null);
			) {
				return transaction.executeQueryWaitForRows(timeout, sql, parameters);
			}
		}

		public ResultSet executeQueryWaitForRows(long timeout, String sql, Collection<?> parameters) throws SQLException, TimeoutException, InterruptedException, IOException {
			return this.executeQueryWaitForRows(timeout, sql, parameters.toArray());
		}

		public ResultSet executeQueryWaitForRows(long timeout, NamedParameterStatement statement) throws SQLException, TimeoutException, InterruptedException, IOException {
			try (
				Transaction transaction = this.beginTransaction(null);
			) {
				return transaction.executeQueryWaitForRows(timeout, statement);
			}
		}

		public ResultSet executeQueryWaitForRows(MultipleObjects waiters, String sql, Object... parameters) throws SQLException, TimeoutException, InterruptedException, IOException {
			try (
				Transaction transaction = this.beginTransaction(null);
			) {
				return transaction.executeQueryWaitForRows(waiters, sql, parameters);
			}
		}

		public ResultSet executeQueryWaitForRows(MultipleObjects waiters, String sql, Collection<?> parameters) throws SQLException, TimeoutException, InterruptedException, IOException {
			return this.executeQueryWaitForRows(waiters, sql, parameters.toArray());
		}

		public ResultSet executeQueryWaitForRows(MultipleObjects waiters, NamedParameterStatement statement) throws SQLException, TimeoutException, InterruptedException, IOException {
			try (
				Transaction transaction = this.beginTransaction(null);
			) {
				return transaction.executeQueryWaitForRows(waiters, statement);
			}
		}

		/**
		 * Same pattern for scalars: one Transaction per call, closed by try-with-resources.
		 */
		public <T> T executeScalar(String sql) throws SQLException, IOException {
			try (
				Transaction transaction = this.beginTransaction(null);
			) {
				return transaction.executeScalar(sql);
			}
		}

		public <T> T executeScalar(String sql, Object... parameters) throws SQLException, IOException {
			try (
				Transaction transaction = this.beginTransaction(null);
			) {
				return transaction.executeScalar(sql, parameters);
			}
		}

		public <T> T executeScalar(String sql, Collection<?> parameters) throws SQLException, IOException {
			return this.executeScalar(sql, parameters.toArray());
		}

		public <T> T executeScalar(NamedParameterStatement statement) throws SQLException, IOException {
			try (
				Transaction transaction = this.beginTransaction(null);
			) {
				return transaction.executeScalar(statement);
			}
		}

		/**
		 * Reads the single named column for the given object inside its own Transaction.
		 */
		public <T> T select(String columnName, Object obj) throws SQLException, IllegalArgumentException, IllegalAccessException {
			try (
				Transaction transaction = this.beginTransaction(null);
			) {
				return transaction.select(columnName, obj);
			}
		}

		public <T> T select(Object obj) throws SQLException, ParseException, ReflectiveOperationException {
			try (
				Transaction transaction = this.beginTransaction(null);
			) {
				return transaction.select(obj);
			}
		}

		public <T> T select(Class<T> returnClass) throws SQLException, ParseException, ReflectiveOperationException {
			try (
				Transaction transaction = this.beginTransaction(null);
			) {
				return transaction.select(returnClass);
			}
		}

		public <T> T select(Class<T> returnClass, Object obj) throws SQLException, ParseException, ReflectiveOperationException {
			try (
				Transaction transaction = this.beginTransaction(null);
			) {
				return transaction.select(returnClass, obj);
			}
		}

		public <T> T select(Class<T> returnClass, String sql) throws SQLException, ParseException, ReflectiveOperationException {
			try (
				Transaction transaction = this.beginTransaction(null);
			) {
				return transaction.select(returnClass, sql);
			}
		}

		public <T> T select(Class<T> returnClass, String sql, Object... parameters) throws SQLException, ParseException, ReflectiveOperationException {
			try (
				Transaction transaction = this.beginTransaction(null);
			) {
				return transaction.select(returnClass, sql, parameters);
			}
		}

		public <T> T select(Class<T> returnClass, String sql, Collection<?> parameters) throws SQLException, ParseException, ReflectiveOperationException {
			return this.select(returnClass, sql, parameters.toArray());
		}

		public <T> T select(Class<T> returnClass, NamedParameterStatement statement) throws SQLException, ParseException, ReflectiveOperationException {
			try (
				Transaction transaction = this.beginTransaction(null);
			) {
				return transaction.select(returnClass, statement);
			}
		}


		/**
		 * The cast to Object picks the selectAsList(Class, Object) overload with a null object
		 * instead of the String-SQL overload, whose null argument would otherwise be ambiguous.
		 */
		public <T> List<T> selectAsList(Class<T> returnClass) throws SQLException, ParseException, ReflectiveOperationException {
			try (
				Transaction transaction = this.beginTransaction(null);
			) {
				return transaction.selectAsList(returnClass, (Object)null);
			}
		}

		public <T> List<T> selectAsList(Object obj) throws SQLException, ParseException, ReflectiveOperationException {
			try (
				Transaction transaction = this.beginTransaction(null);
			) {
				return transaction.selectAsList(obj);
			}
		}

		public <T> List<T> selectAsList(Class<T> returnClass, Object obj) throws SQLException, ParseException, ReflectiveOperationException {
			try (
				Transaction transaction = this.beginTransaction(null);
			) {
				return transaction.selectAsList(returnClass, obj);
			}
		}

		public <T> List<T> selectAsList(Class<T> returnClass, String sql) throws SQLException, ParseException, ReflectiveOperationException {
			try (
				Transaction transaction = this.beginTransaction(null);
			) {
				return transaction.selectAsList(returnClass, sql);
			}
		}

		public <T> List<T> selectAsList(Class<T> returnClass, String sql, Object... parameters) throws SQLException, ParseException, ReflectiveOperationException {
			try (
				Transaction transaction = this.beginTransaction(null);
			) {
				return transaction.selectAsList(returnClass, sql, parameters);
			}
		}

		public <T> List<T> selectAsList(Class<T> returnClass, String sql, Collection<?> parameters) throws SQLException, ParseException, ReflectiveOperationException {
			return this.selectAsList(returnClass, sql, parameters.toArray());
		}

		public <T> List<T> selectAsList(Class<T> returnClass, NamedParameterStatement statement) throws SQLException, ParseException, ReflectiveOperationException {
			try (
				Transaction transaction = this.beginTransaction(null);
			) {
				return transaction.selectAsList(returnClass, statement);
			}
		}

		/**
		 * Wrapping in a new one-element array makes an array argument count as a single object
		 * instead of being spread out as varargs; r[0] is that object's count.
		 */
		public int insert(Object obj) throws SQLException, IllegalAccessException {
			int[] r = insert(new Object[] { obj });
			return r[0];
		}


		/**
		 * All objects are written in one ReadUncommitted Transaction, and the returned array holds
		 * one count per object.
		 */
		public int[] insert(Object... objects) throws SQLException, IllegalAccessException {
			int[] results;
			try (
				Transaction transaction = this.beginTransaction(IsolationLevel.ReadUncommitted);
			) {
				results = transaction.insert(objects);
				// commit is reached only when the batch call returns normally; an exception skips
				// it and leaves the uncommitted work to the Transaction's close.
				transaction.commit();
			}
			return results;
		}

		/**
		 * Converts to an array and runs the same single-transaction batch.
		 */
		public int[] insert(Collection<?> objects) throws SQLException, IllegalAccessException {
			return insert(objects.toArray());
		}

		public int update(Object obj) throws OptimisticConcurrencyException, SQLException, IllegalAccessException {
			int[] r = update(new Object[] { obj });
			return r[0];
		}

		/**
		 * Same pattern as insert: one ReadUncommitted Transaction, commit only after the whole
		 * batch succeeds, and OptimisticConcurrencyException propagates before commit.
		 */
		public int[] update(Object... objects) throws OptimisticConcurrencyException, SQLException, IllegalAccessException {
			int[] results;
			try (
				Transaction transaction = this.beginTransaction(IsolationLevel.ReadUncommitted);
			) {
				results = transaction.update(objects);
				transaction.commit();
			}
			return results;
		}

		public int[] update(Collection<?> objects) throws OptimisticConcurrencyException, SQLException, IllegalAccessException {
			return update(objects.toArray());
		}

		public int delete(Object obj) throws OptimisticConcurrencyException, SQLException, IllegalAccessException {
			int[] r = delete(new Object[] { obj });
			return r[0];
		}

		/**
		 * Deletes the whole batch in one Transaction committed at the end; an exception leaves
		 * commit uncalled.
		 */
		public int[] delete(Object... objects) throws OptimisticConcurrencyException, SQLException, IllegalAccessException {
			int[] results;
			try (
				Transaction transaction = this.beginTransaction(IsolationLevel.ReadUncommitted);
			) {
				results = transaction.delete(objects);
				transaction.commit();
			}
			return results;
		}

		public int[] delete(Collection<?> objects) throws OptimisticConcurrencyException, SQLException, IllegalAccessException {
			return delete(objects.toArray());
		}

		public int merge(Object obj) throws OptimisticConcurrencyException, SQLException, IllegalAccessException {
			int[] r = merge(new Object[] { obj });
			return r[0];
		}

		/**
		 * Merges the batch in one ReadUncommitted Transaction with one commit at the end.
		 */
		public int[] merge(Object... objects) throws OptimisticConcurrencyException, SQLException, IllegalAccessException {
			int[] results;
			try (
				Transaction transaction = this.beginTransaction(IsolationLevel.ReadUncommitted);
			) {
				results = transaction.merge(objects);
				transaction.commit();
			}
			return results;
		}

		/**
		 * Converts to an array and reuses the varargs merge, so the whole collection shares one
		 * transaction.
		 */
		public int[] merge(Collection<?> objects) throws OptimisticConcurrencyException, SQLException, IllegalAccessException {
			return merge(objects.toArray());
		}

	} // class Instance

} // class DataSource
