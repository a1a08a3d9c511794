package net.galnelia.util.jersey;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;
import javax.sql.RowSet;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetFactory;
import javax.sql.rowset.RowSetProvider;

import net.galnelia.util.concurrent.Monitor;

/**
 * {@link ConnectionPoolDataSource} のラッパーです。
 *
 */
public class DataSource {
    /**
     * オプション：MSSQLでコネクション取得後に以下のSQLを実行します。
     * <pre><code>
     * SET NOCOUNT ON
     * </code></pre>
     */
    public static final int OPTION_MSSQL_SET_NOCOUNT_ON = 0x0001;

    /**
     * Captures the text after the first FROM, INTO or UPDATE (any case) up to the next whitespace,
     * "(" or the end of the string.
     */
    private static Pattern TABLE_NAME = Pattern.compile("(?:FROM|into|update)\\s+(.+?)(?:$|\\s|\\()", Pattern.CASE_INSENSITIVE);
    /**
     * Volatile for the double-checked locking in initialize.
     */
    private static volatile ConnectionPoolDataSource datasource;
    private static volatile RowSetFactory rowSetFactory;
    /**
     * A single monitor shared by the class. executeUpdate notifies on it and
     * executeQueryWaitForRows waits on it, both keyed by upper-cased table name.
     */
    private static final Monitor monitor = new Monitor();

    /**
     * JNDI の "jdbc/datasource" ( 例えば、Resin では、<code>{@code <jndi:lookup jndi-name="jdbc/datasource">}</code>、
     * Tomcat では、<code>{@code <Resources javaRoot="false" jndi-name="java:jdbc/datasource">}</code> )
     * により、データベースと接続する為のデータソースをセットアップした後で、このクラスの {@link #initialize()}メソッドを一回だけ実行して下さい。
     * @throws NamingException JNDIをAPI経由で呼び出した時にエラーが発生した場合
     * @throws SQLException JNDIをAPI経由で呼び出した時にエラーが発生した場合
     * @see #initialize(String)
     */
    public static void initialize() throws NamingException, SQLException {
        initialize("jdbc/datasource");
    }

    /**
     * JNDI による "jdbc/datasource" などの指定のデータソースをセットアップします
     * @param name "jdbc/datasource" などのデータソース名
     * @throws NamingException JNDIをAPI経由で呼び出した時にエラーが発生した場合
     * @throws SQLException JNDIをAPI経由で呼び出した時にエラーが発生した場合
     * @see #initialize()
     */
    public static void initialize(String name) throws NamingException, SQLException {
        // Only the first successful call looks a name up. Later calls, even with another name,
        // keep the first data source.
        if (datasource == null) {
            synchronized (DataSource.class) {
                if (datasource == null) {
                    InitialContext context = new InitialContext();
                    javax.sql.DataSource ds = (javax.sql.DataSource) context.lookup(name);
                    if (ds instanceof ConnectionPoolDataSource) {
                        datasource = (ConnectionPoolDataSource) ds;
                    } else {
                        // Used when the bound object is a plain DataSource wrapping a
                        // ConnectionPoolDataSource.
                        datasource = ds.unwrap(ConnectionPoolDataSource.class);
                    }
                }
            }
        }

        if (rowSetFactory == null) {
            synchronized (DataSource.class) {
                if (rowSetFactory == null) {
                    rowSetFactory = RowSetProvider.newFactory();
                }
            }
        }
    }

    /**
     * 初期化済みのデータソースから {@link Connection}を取得します。
     * @return {@link Connection}
     * @throws SQLException JNDIをAPI経由で呼び出した時にエラーが発生した場合
     * @see #initialize()
     * @see {@link ConnectionPoolDataSource}
     */
    public static Connection getConnection() throws SQLException {
        return getConnection(0);
    }

    /**
     * 初期化済みのデータソースから {@link Connection}を取得します。
     * @param options　その他のオプション{@link #OPTION_MSSQL_SET_NOCOUNT_ON}
     * @return {@link Connection}
     * @throws SQLException JNDIをAPI経由で呼び出した時にエラーが発生した場合
     * @see #initialize()
     * @see {@link ConnectionPoolDataSource}
     */
    public static Connection getConnection(int options) throws SQLException {
        // initialize must have run first; otherwise datasource is null and this throws
        // NullPointerException.
        PooledConnection pc = datasource.getPooledConnection();
        // Each call opens its own physical connection, so closing the handle closes it too.
        pc.addConnectionEventListener(new ConnectionEventListener() {
            @Override
            public void connectionClosed(ConnectionEvent event) {
                try {
                    pc.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void connectionErrorOccurred(ConnectionEvent event) {
            }
        });
        Connection cn = pc.getConnection();

        // options is a bit mask; 0 adds no statement.
        if ((options & OPTION_MSSQL_SET_NOCOUNT_ON) != 0) {
            try (Statement st = cn.createStatement()) {
                st.execute("SET NOCOUNT ON");
            } catch (SQLException e) {
                cn.close();
                throw e;
            }
        }
        return cn;
    }

    /**
     * テーブルの内容を 切り離し型 {@link CachedRowSet} インターフェースを実装した {@link RowSet} を生成します。
     * @param rs 読み込んだ {@link ResultSet}
     * @return {@link RowSet}
     * @throws SQLException
     */
    public static CachedRowSet populate(ResultSet rs) throws SQLException {
        if (rs == null) {
            return null;
        }

        // Created lazily here too, so populate works without initialize.
        if (rowSetFactory == null) {
            synchronized (DataSource.class) {
                if (rowSetFactory == null) {
                    rowSetFactory = RowSetProvider.newFactory();
                }
            }
        }

        CachedRowSet rowSet = rowSetFactory.createCachedRowSet();
        rowSet.populate(rs);
        return rowSet;
    }

    /**
     * SELECT 文を実行します。
     * @param sql SELECT文
     * @return {@link ResultSet}
     * @throws SQLException JDBCドライバ内でエラーが発生した場合
     */
    public static ResultSet executeQuery(String sql) throws SQLException {
        // The caller owns the connection, statement and result set. close(ResultSet) closes all
        // three by following rs to its statement and connection.
        Connection cn = getConnection();

        try {
            Statement st = cn.createStatement();
            return st.executeQuery(sql);
        } catch (SQLException e) {
            cn.close();
            throw e;
        }
    }

    /**
     * 行数を取得可能な SELECT 文を実行します。
     * <ul>
     *   <li>パラメータ指定のSQLは、{@link #executeQueryWithRowCount(String, Object...)} を使用して下さい。</li>
     * </ul>
     * <pre>{@code
     * int rowCount = 0;
     * ResultSet rs = DataSource.executeQueryWithRowCount("SELECT ...");
     * if (rs.last()) {
     *     rowCount = rs.getRow();
     *     rs.beforeFirst();
     * }
     * }</pre>
     * @param sql SELECT文
     * @return {@link ResultSet}
     * @throws SQLException JDBCドライバ内でエラーが発生した場合
     * @see #executeQuery(String)
     */
    public static ResultSet executeQueryWithRowCount(String sql) throws SQLException {
        Connection cn = getConnection();

        try {
            // Scroll-insensitive so the caller can use last() and beforeFirst() to count rows, as in
            // the doc example.
            Statement st = cn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            return st.executeQuery(sql);
        } catch (SQLException e) {
            cn.close();
            throw e;
        }
    }

    /**
     * パラメータ付きSELECT 文を実行します。
     * @param sql パラメータ付きSELECT 文
     * @param params インデックス順のパラメータの並び
     * @return {@link ResultSet}
     * @throws SQLException JDBCドライバ内でエラーが発生した場合
     * @see #executeQuery(String)
     */
    public static ResultSet executeQuery(String sql, Object... params) throws SQLException {
        Connection cn = getConnection();

        try {
            PreparedStatement st = cn.prepareStatement(sql);
            int i = 0;
            if (params != null) {
                for (Object param : params) {
                    // Parameters are bound 1-based in array order. A null array binds nothing.
                    st.setObject(++i, param);
                }
            }

            return st.executeQuery();
        } catch (SQLException e) {
            cn.close();
            throw e;
        }
    }

    /**
     * 行数を取得可能なパラメータ付きSELECT 文を実行します。
     * @param sql パラメータ付きSELECT 文
     * @param params インデックス順のパラメータの並び
     * @return {@link ResultSet}
     * @throws SQLException JDBCドライバ内でエラーが発生した場合
     * @see #executeQueryWithRowCount(String)
     */
    public static ResultSet executeQueryWithRowCount(String sql, Object... params) throws SQLException {
        Connection cn = getConnection();

        try {
            PreparedStatement st = cn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            int i = 0;
            if (params != null) {
                for (Object param : params) {
                    st.setObject(++i, param);
                }
            }

            return st.executeQuery();
        } catch (SQLException e) {
            cn.close();
            throw e;
        }
    }

    /**
     * パラメータ付きの INSERT, UPDATE, DELETE文を実行します。
     * <p>
     * {@link #executeQuery } を使用する際は戻り値の{@link ResultSet} はクローズする必要があるが、
     * このメソッドはコネクションまでクローズする。
     * </p>
     * @param sql パラメータ付きSQL文
     * @param params インデックス順のパラメータの並び
     * @return 削除・更新対象となったレコード数
     * @throws SQLException JDBCドライバ内でエラーが発生した場合
     * @see {@link #executeQuery(String, Object...)}
     */
    public static int executeUpdate(String sql, Object... params) throws SQLException {
        // The key comes from the SQL and is upper-cased. When no table name is found it is null,
        // and no notification is sent.
        String notifier = findTableName(sql);
        return executeUpdate(notifier, sql, params);
    }

    /**
     * 指定のテーブルの変更投入通知を行う、パラメータ付きの INSERT, UPDATE, DELETE文を実行します。
     * <pre><code>
     * DataSource.executeUpdate("table", "INSERT INTO table (column_a) values (?)", "a");
     * </code></pre>
     * @param notifier テーブル名
     * @param sql パラメータ付きSQL文
     * @param params インデックス順のパラメータの並び
     * @return 削除・更新対象となったレコード数
     * @throws SQLException JDBCドライバ内でエラーが発生した場合
     * @see {@link #executeUpdate(String, Object...)}
     * @see {@link #executeQuery(String, Object...)}
     */
    public static int executeUpdate(Object notifier, String sql, Object... params) throws SQLException {
        Connection cn = getConnection();
        PreparedStatement st = null;
        int rowCount;

        try {
            st = cn.prepareStatement(sql);
            if (params != null) {
                int i = 0;
                for (Object param : params) {
                    st.setObject(++i, param);
                }
            }
            rowCount = st.executeUpdate();

            //更新通知
            if (rowCount > 0 && notifier != null) {
                // Sent only when at least one row changed, after executeUpdate has returned.
                monitor.notifyAll(notifier);
            }
        } finally {
            // Statement and connection are closed whether or not the update throws.
            if (st != null && !st.isClosed()) {
                st.close();
            }
            if (cn != null && !cn.isClosed()) {
                cn.close();
            }
        }

        return rowCount;
    }

    /**
     * 指定のテーブルの変更投入を待ち受けて、クエリーを返します。
     * @param timeout タイムアウト値
     * @param sql パラメータ付きSQL文
     * @param params インデックス順のパラメータの並び
     * @return {@link RowSet}
     * @throws SQLException JDBCドライバ内でエラーが発生した場合
     * @throws TimeoutException タイムアウトで取得できるレコードが無かった場合
     * @throws InterruptedException 待ち受け中に割り込まれた場合
     */
    public static RowSet executeQueryWaitForRows(long timeout, String sql, Object... params) throws SQLException, TimeoutException, InterruptedException {
        // When no table name is found, waiters stays null. The query then runs once and an empty
        // result throws TimeoutException.
        Monitor.MultipleObjects waiters = null;

        String tableName = findTableName(sql);
        if (tableName != null) {
            // findTableName gives the same upper-cased key that executeUpdate(String, Object...)
            // notifies with.
            waiters = newMultipleObjects(timeout, tableName);
        }

        return executeQueryWaitForRows(waiters, sql, params);
    }

    /**
     * 指定のテーブルの内容の変更投入を待ち受けて、クエリーを返します。
     * @param waiters {@link DataSource#newMultipleObjects(long, Object)} で取得した監視対象管理オブジェクト
     * @param sql パラメータ付きSQL文
     * @param params インデックス順のパラメータの並び
     * @return {@link RowSet}
     * @throws SQLException JDBCドライバ内でエラーが発生した場合
     * @throws TimeoutException タイムアウトで取得できるレコードが無かった場合
     * @throws InterruptedException 待ち受け中に割り込まれた場合
     */
    public static RowSet executeQueryWaitForRows(Monitor.MultipleObjects waiters, String sql, Object... params) throws SQLException, TimeoutException, InterruptedException {
        Connection cn = getConnection();
        CachedRowSet rowSet = null;
        PreparedStatement st = null;
        ResultSet rs = null;

        try {
            st = cn.prepareStatement(sql);
            int i = 0;
            if (params != null) {
                for (Object param : params) {
                    st.setObject(++i, param);
                }
            }
            //レコードが得られるまで変更投入を待機
            do {
                // The same prepared statement is re-executed each round, so the bound parameters
                // carry over.
                rs = st.executeQuery();

                //ResultSet から CachedRowSet を生成
                rowSet = populate(rs);
                rs.close();

                // next() tests for emptiness. beforeFirst() restores the position, so the caller's
                // first next() returns the first row.
                if (rowSet.next()) {
                    //カーソルを先頭に戻す
                    rowSet.beforeFirst();
                    break;
                }
                // Another round runs only if a watched object was notified. A null return from the
                // wait means the timeout elapsed.
                rowSet = null;
            } while (waiters != null && waiters.waitForMultipleObjects() != null);
        } finally {
            if (rs != null && !rs.isClosed()) rs.close();
            if (st != null && !st.isClosed()) st.close();
            if (cn != null && !cn.isClosed()) cn.close();
        }

        // Null here means no rows arrived before the timeout, or there were no waiters to wait on.
        if (rowSet == null) {
            throw new TimeoutException();
        }
        return rowSet;
    }

    /**
     * フィールド値を単純取得します。
     * @param sql フィールドを1つだけレコード指定を伴い問い合わせでき 例: "SELECT column_a FROM table WHERE column_b = 'value'"
     * @return 読み取ったオブジェクト。結果がない場合は null が返る
     * @throws SQLException JDBCドライバ内でエラーが発生した場合
     */
    @SuppressWarnings("unchecked")
    public static <T> T executeScalar(String sql) throws SQLException {
        Object value = null;
        ResultSet rs = executeQuery(sql);
        try {
            if (rs.next()) {
                // Only the first column of the first row is read. No rows gives null.
                value = rs.getObject(1);
            }
        } catch (SQLException e) {
            close(rs);
            throw e;
        }
        // Taken from the result set so the statement and connection that executeQuery opened are
        // closed here too.
        Statement st = rs.getStatement();
        Connection cn = st.getConnection();

        rs.close();
        st.close();
        cn.close();

        // An unchecked cast: a type mismatch surfaces as ClassCastException at the caller's
        // assignment.
        return (T) value;
    }

    /**
     * フィールド値の単純取得します。
     * <pre><code>
     * String value = DataSource.executeScalar("SELECT column_a FROM table WHERE column_b = ? AND column_c &lt; ?", "value", 12);
     * </code></pre>
     * @param sql フィールドを1つだけレコード指定を伴い問い合わせでき、
     * パラメータが設定されている、 例: "SELECT column_a FROM table WHERE column_b = ? AND column_c < ?"
     * @param params インデックス順のパラメータの並び
     * @return 取得したオブジェクト。結果がない場合は null が返る
     * @throws SQLException JDBCドライバ内でエラーが発生した場合
     * @see {@link #executeScalar(String)}
     */
    @SuppressWarnings("unchecked")
    public static <T> T executeScalar(String sql, Object... params) throws SQLException {
        Object value = null;
        ResultSet rs = executeQuery(sql, params);
        try {
            if (rs.next()) {
                value = rs.getObject(1);
            }
        } catch (SQLException e) {
            close(rs);
            throw e;
        }
        Statement st = rs.getStatement();
        Connection cn = st.getConnection();

        rs.close();
        st.close();
        cn.close();

        return (T) value;
    }

    /**
     * {@link #executeQuery(String)} で取得した {@link ResultSet} をクローズし、
     * {@link ResultSet}に対応する {@link Connection} をクローズします。
     * <p>
     * {@link #executeQuery(String)} と対で使用して下さい。<br />
     * また、{@link CachedRowSet}はデータベースから切り離されている状態なので、クローズしません。
     * </p>
     * @param rs
     * @throws SQLException
     */
    public static void close(ResultSet rs) throws SQLException {
        // A CachedRowSet is disconnected, so there is nothing to close.
        if (rs instanceof CachedRowSet) {
            return;
        }
        // Statement and connection are looked up before the result set is closed.
        Statement st = null;
        if (rs != null) {
            st = rs.getStatement();
        }
        Connection cn = null;
        if (st != null) {
            cn = st.getConnection();
        }

        //クローズ済みでないものだけクローズする
        if (rs != null && !rs.isClosed()) {
            rs.close();
        }
        if (st != null && !st.isClosed()) {
            st.close();
        }
        if (cn != null && !cn.isClosed()) {
            cn.close();
        }
    }

    /**
     * 指定のテーブルの変更投入を監視するオブジェクトを生成し、返します。
     * @param timeout タイムアウトのミリ秒の数値
     * @param objects 監視対象
     * @return 監視用のオブジェクト
     */
    public static Monitor.MultipleObjects newMultipleObjects(long timeout, Object... objects) {
        return monitor.newMultipleObjects(timeout, objects);
    }

    /**
     * データが新規投入されたことを通知します。
     * @param object 新規投入されたテーブル名
     */
    public static void notifyAll(Object object) {
        monitor.notifyAll(object);
    }

    /**
     * SQL文からテーブル名を取り出します。
     * @param sql SQL文
     * @return テーブル名
     */
    private static String findTableName(String sql) {
        // Example: "insert into dbo.[Items] ..." captures "dbo.[Items]", then "[Items]", then
        // "Items", then "ITEMS". Returns null when no keyword matches.
        String tableName = null;
        Matcher matcher = TABLE_NAME.matcher(sql);
        if (matcher.find()) {
            tableName = matcher.group(1);

            //スキーマ等の修飾 ( . 区切り) を取り除く
            int pos = tableName.lastIndexOf('.');
            // A trailing dot leaves the name unchanged, e.g. "x." stays "x.".
            if (0 <= pos && pos < tableName.length() - 1) {
                tableName = tableName.substring(pos + 1);
            }

            //" " および [ ] で囲まれた識別子を外す
            if (tableName.length() >= 2 && tableName.startsWith("\"") && tableName.endsWith("\"")) {
                tableName = tableName.substring(1, tableName.length() - 1);
            }
            if (tableName.length() >= 2 && tableName.startsWith("[") && tableName.endsWith("]")) {
                tableName = tableName.substring(1, tableName.length() - 1);
            }

            //比較の為に大文字に揃える
            tableName = tableName.toUpperCase();
        }
        return tableName;
    }
}
