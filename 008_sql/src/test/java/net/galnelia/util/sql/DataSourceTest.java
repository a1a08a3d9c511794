/*
 * Tests DataSource on a named in-memory H2 database: the pool behind an Instance, initialisation
 * by source, URL and JNDI name, positional and named parameters, SQL dumps and execution events,
 * and waits that end on an insert. A keeper connection opened before all tests holds the database
 * until a final SHUTDOWN and counts sessions apart from the pool. Before each test the static
 * DataSource is initialised again and items is recreated empty, whatever ran before.
 */
package net.galnelia.util.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.sql.ConnectionPoolDataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.hsqldb.jdbc.pool.JDBCPooledDataSource;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.galnelia.util.concurrent.Monitor.MultipleObjects;

/**
 * DataSource on H2 in memory: initialisation, queries and updates, waits. The
 * database is created by user ALICE, so a pool that drops the credentials cannot connect.
 */
class DataSourceTest {
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, until
     * SHUTDOWN.
     */
    private static final String URL = "jdbc:h2:mem:datasource;DB_CLOSE_DELAY=-1";
    /**
     * Opened before any pool, so its credentials are the ones the database is created with.
     */
    private static Connection keeper;

    @BeforeAll
    static void createDatabase() throws Exception {
        keeper = DriverManager.getConnection(URL, "ALICE", "secret");
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        keeper.createStatement().execute("SHUTDOWN");
        keeper.close();
    }

    /**
     * The source has no user or password, so each connection depends on the credentials the pool
     * passes.
     */
    private static ConnectionPoolDataSource pooled() {
        JdbcDataSource ds = new JdbcDataSource();
        ds.setURL(URL);
        return ds;
    }

    @BeforeEach
    void initialize() throws Exception {
        // Also replaces the URL and JNDI setup that jdbcUrlAndJndiName leaves in the static
        // DataSource.
        DataSource.initialize(pooled(), "ALICE", "secret");
        DataSource.executeUpdate("DROP TABLE IF EXISTS items");
        DataSource.executeUpdate("CREATE TABLE items (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(20), qty INT)");
    }

    /**
     * Equal ids mean two logical connections share one physical session.
     */
    private static Object sessionId(Connection cn) throws SQLException {
        ResultSet rs = cn.createStatement().executeQuery("SELECT SESSION_ID()");
        rs.next();
        return rs.getObject(1);
    }

    /**
     * Counted through keeper, so the count includes keeper and every open physical connection.
     */
    private static int sessions() throws SQLException {
        ResultSet rs = keeper.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");
        rs.next();
        return rs.getInt(1);
    }

    @Test
    void connectionPoolHandsBackClosedConnectionsAndCloses() throws Exception {
        int before = sessions();
        DataSource.Instance instance = new DataSource.Instance(pooled(), "ALICE", "secret");
        Connection first = instance.getConnection();
        Object session = sessionId(first);
        first.close();
        // The first close put its physical connection on the idle list, so again reuses that
        // session. The list is then empty, so second opens a new session rather than waiting.
        try (Connection again = instance.getConnection(); Connection second = instance.getConnection()) {
            assertEquals(session, sessionId(again));
            assertNotEquals(session, sessionId(second));
        }
        // Closed logical connections keep their sessions open: the count is two above the
        // baseline.
        assertEquals(before + 2, sessions());
        instance.close();
        // Closing the pool closes both idle sessions, and later requests fail.
        assertEquals(before, sessions());
        assertThrows(SQLException.class, instance::getConnection);
    }

    @Test
    void jdbcUrlAndJndiName() throws Exception {
        DataSource.initialize(URL, "ALICE", "secret");
        assertEquals(1, DataSource.executeUpdate("INSERT INTO items (name, qty) VALUES (?, ?)", new Object[] { "url", 1 }));

        // HSQLDB's pooled source is a ConnectionPoolDataSource only; its database is ALICE's too.
        try (Connection cn = DriverManager.getConnection("jdbc:hsqldb:mem:jndi", "ALICE", "secret")) {
            // cn, opened first, creates the HSQLDB database under the same credentials and keeps
            // it alive until the SHUTDOWN at the end of the block.
            JDBCPooledDataSource hsqldb = new JDBCPooledDataSource();
            hsqldb.setUrl("jdbc:hsqldb:mem:jndi");
            TestSupport.bind("jdbc/hsqldb", hsqldb);
            DataSource.initialize("jdbc/hsqldb", "ALICE", "secret");
            // CURRENT_USER shows that the credentials given to initialize were used.
            assertEquals("ALICE", DataSource.executeScalar("VALUES (CURRENT_USER)"));

            // H2's JdbcDataSource is a ConnectionPoolDataSource too: pooled with the credentials.
            DataSource.initialize((javax.sql.DataSource) pooled(), "ALICE", "secret");
            assertEquals("ALICE", DataSource.executeScalar("SELECT CURRENT_USER"));

            JdbcDataSource h2 = new JdbcDataSource();
            h2.setURL(URL);
            h2.setUser("ALICE");
            h2.setPassword("secret");
            TestSupport.bind("jdbc/datasource", h2);
            // jdbc/datasource is bound just before, and the query finds the row inserted through
            // the URL, so it reaches the same H2 database.
            DataSource.initialize();
            assertEquals("url", DataSource.executeScalar("SELECT name FROM items"));
            cn.createStatement().execute("SHUTDOWN");
        }
    }

    @Test
    void queriesAndUpdatesWithParameters() throws Exception {
        assertEquals(1, DataSource.executeUpdate("INSERT INTO items (name, qty) VALUES (?, ?)", new Object[] { "apple", 3 }));
        assertEquals(1, DataSource.executeUpdate("INSERT INTO items (name, qty) VALUES (?, ?)", Arrays.asList("pear", 5)));
        NamedParameterStatement insert = new NamedParameterStatement("INSERT INTO items (name, qty) VALUES (:name, :qty)");
        insert.setString("name", "fig");
        insert.setInt("qty", 7);
        assertEquals(1, DataSource.executeUpdate(insert));
        // Only pear (5) and fig (7) have qty above 4, so two rows change, to 6 and 8.
        assertEquals(2, DataSource.executeUpdate("UPDATE items SET qty = qty + 1 WHERE qty > 4"));

        ResultSet rs = DataSource.executeQuery("SELECT name, qty FROM items WHERE qty > ? ORDER BY qty", 4);
        List<String> rows = new ArrayList<>();
        while (rs.next()) {
            rows.add(rs.getString("name") + rs.getInt("qty"));
        }
        assertEquals(Arrays.asList("pear6", "fig8"), rows);

        NamedParameterStatement sum = new NamedParameterStatement(
                "SELECT SUM(qty) FROM items WHERE name = :a OR name = :A OR name = ? -- :ignored");
        sum.setString("a", "apple");
        sum.setString("?", "fig");
        // A single setString binds both :a and :A, and the bare ? is addressed by the name "?".
        // The text after -- needs no value. The result is apple 3 plus fig 8, which is 11.
        assertEquals(11, DataSource.<Number>executeScalar(sum).intValue());
        assertEquals("pear", DataSource.executeScalar("SELECT name FROM items WHERE qty = ?", Arrays.asList(6)));
        assertEquals(3L, DataSource.<Number>executeScalar("SELECT COUNT(*) FROM items").longValue());
        assertNull(DataSource.executeScalar("SELECT name FROM items WHERE qty < 0"));
        NamedParameterStatement query = new NamedParameterStatement("SELECT * FROM items WHERE name = :n");
        query.setString("n", "apple");
        rs = DataSource.executeQuery(query);
        assertTrue(rs.next());
        assertEquals(3, rs.getInt("qty"));
        // A double-colon cast is no placeholder.
        NamedParameterStatement cast = new NamedParameterStatement("SELECT qty::VARCHAR FROM items WHERE name = :name");
        cast.setString("name", "pear");
        assertEquals("6", DataSource.executeScalar(cast));
    }

    @Test
    void sqlDumpAndExecutionEvents() throws Exception {
        NamedParameterStatement statement = new NamedParameterStatement(
                "SELECT *\n  FROM items\n WHERE name = :name AND qty > ? AND id = :id");
        statement.setString("name", "O'Neil");
        statement.setInt("?", 2);
        // Line breaks and indentation collapse to single spaces. Each set value is inlined in
        // parentheses with quotes doubled, as in O''Neil, and the unset :id stays ?.
        assertEquals("SELECT * FROM items WHERE name = ('O''Neil') AND qty > (2) AND id = ?", statement.toString());
        statement.setString("name", "$1 C:\\");
        // Dollar signs and backslashes in a value appear literally.
        assertEquals("SELECT * FROM items WHERE name = ('$1 C:\\') AND qty > (2) AND id = ?", statement.toString());

        List<String> events = new ArrayList<>();
        // The expected lists fix the order: before, then returning on success or throwing on
        // failure, then after in both cases.
        DataSource.setSqlExecutionHandler(new SqlExecutionHandler() {
            public void onBeforeExecution(Transaction transaction, Sql[] statements) {
                events.add("before " + statements[0].dump());
            }

            public void onAfterExecution(Transaction transaction, Sql[] statements) {
                events.add("after");
            }

            public void onAfterReturning(Transaction transaction, Sql[] statements) {
                events.add("returning " + statements[0].getAffectedRows());
            }

            public void onAfterThrowing(Transaction transaction, Sql[] statements, Throwable th) {
                events.add("throwing " + th.getClass().getSimpleName());
            }
        });
        DataSource.executeUpdate("INSERT INTO items (name, qty) VALUES (?, ?)", new Object[] { "kiwi", 4 });
        assertEquals(Arrays.asList("before INSERT INTO items (name, qty) VALUES (('kiwi'), (4))", "returning 1", "after"),
                events);
        events.clear();
        SQLException e = assertThrows(SQLException.class, () -> DataSource.executeQuery("SELECT * FROM missing"));
        assertEquals(Arrays.asList("before SELECT * FROM missing", "throwing " + e.getClass().getSimpleName(), "after"), events);
        // Cleared so that later tests record no events.
        DataSource.setSqlExecutionHandler(null);
    }

    /** Starts waiter, runs insert with name once the waiter waits, and returns what it read. */
    private static String insertWhileWaiting(Callable<ResultSet> waiter, String insert, String name) throws Exception {
        return whileWaiting(waiter, () -> DataSource.executeUpdate(insert, new Object[] { name }));
    }

    /** Starts waiter, runs update once the waiter waits, and returns what it read. */
    private static String whileWaiting(Callable<ResultSet> waiter, Callable<?> update) throws Exception {
        FutureTask<ResultSet> task = new FutureTask<>(waiter);
        Thread thread = new Thread(task);
        thread.start();
        try {
            // Loops until the waiter sleeps in a timed wait, so the update comes after the wait
            // began and must wake it. isDone ends the loop if the waiter has already finished, for
            // example by throwing.
            while (thread.getState() != Thread.State.TIMED_WAITING && !task.isDone()) {
                Thread.sleep(5);
            }
            update.call();
            // Rethrows a waiter's exception; the 5 s bound covers a waiter that never wakes.
            ResultSet rs = task.get(5, TimeUnit.SECONDS);
            assertTrue(rs.next());
            return rs.getString(1);
        } finally {
            // Interrupt and join, so no waiter outlives the test.
            thread.interrupt();
            thread.join();
        }
    }

    @Test
    void waitersWakeOnInsertIntoTheirTable() throws Exception {
        String select = "SELECT name FROM items WHERE name = ?";
        String insert = "INSERT INTO items (name, qty) VALUES (?, 0)";
        assertEquals("w1", insertWhileWaiting(() -> DataSource.executeQueryWaitForRows(10000, select, "w1"), insert, "w1"));
        // The table name also ends at "(".
        assertEquals("w3", insertWhileWaiting(() -> DataSource.executeQueryWaitForRows(10000, select, "w3"),
                "INSERT INTO items(name, qty) VALUES (?, 0)", "w3"));
        // Registered under ITEMS in upper case, yet woken by an insert that names items in lower
        // case.
        MultipleObjects waiters = DataSource.newMultipleObjects(10000, Arrays.asList("ITEMS"));
        assertEquals("w2", insertWhileWaiting(() -> DataSource.executeQueryWaitForRows(waiters, select, Arrays.asList("w2")), insert, "w2"));
        // Inside a transaction the waiters wake at the commit, once they can see the row.
        assertEquals("w4", whileWaiting(() -> DataSource.executeQueryWaitForRows(10000, select, "w4"), () -> {
            try (Transaction transaction = DataSource.beginTransaction()) {
                transaction.executeUpdate(insert, new Object[] { "w4" });
                // During this pause the row is not yet committed, so a waiter that woke now would
                // find nothing visible.
                Thread.sleep(200);
                transaction.commit();
            }
            return null;
        }));

        long start = System.nanoTime();
        assertThrows(TimeoutException.class, () -> DataSource.executeQueryWaitForRows(300, select, "nobody"));
        // The 300 ms timeout is checked against 250 ms of elapsed time, leaving 50 ms for timer
        // slack.
        assertTrue(System.nanoTime() - start >= 250_000_000L);
    }
}
