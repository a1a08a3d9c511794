/*
 * Tests the static DataSource helper against an H2 in-memory database that it finds through JNDI.
 * A test JNDI factory, set as a system property before DataSource.initialize(), answers the lookup
 * of jdbc/datasource with an H2 data source. All tests share the tables created once in
 * initialize(). The tests cover updates, queries and their closing, row counts, scalars, the
 * ending of sessions, and a query that waits until rows appear.
 */
package net.galnelia.util.jersey;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;
import javax.sql.RowSet;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.galnelia.util.concurrent.MonitorTest;

class DataSourceTest {

    /**
     * The JNDI context of the tests: it binds an H2 in-memory data source as jdbc/datasource.
     */
    public static class H2Context implements InitialContextFactory {
        @Override
        public Context getInitialContext(Hashtable<?, ?> environment) {
            JdbcDataSource ds = new JdbcDataSource();
            // DB_CLOSE_DELAY=-1 keeps the named in-memory database, with its tables, alive while
            // no connection is open; otherwise it would vanish once DataSource closed its last
            // connection.
            ds.setURL("jdbc:h2:mem:util;DB_CLOSE_DELAY=-1");
            // The proxy answers every Context method: a lookup of the string jdbc/datasource
            // returns the data source, and every other call returns null.
            return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class },
                    (proxy, method, args) -> method.getName().equals("lookup") && "jdbc/datasource".equals(args[0]) ? ds : null);
        }
    }

    @BeforeAll
    static void initialize() throws Exception {
        // InitialContext reads this property to pick its factory, so it has to be set before
        // DataSource.initialize().
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, H2Context.class.getName());
        DataSource.initialize();
        // Created once for all tests; the order of the tests is not fixed, so each test works with
        // whatever rows the others have left.
        DataSource.executeUpdate("CREATE TABLE items (id INT PRIMARY KEY, name VARCHAR(20))");
        DataSource.executeUpdate("CREATE TABLE waits (id INT)");
    }

    @Test
    void queryUpdateScalarAndClose() throws Exception {
        // One multi-row insert with four vararg parameters reports 2 rows.
        assertEquals(2, DataSource.executeUpdate("INSERT INTO items (id, name) VALUES (?, ?), (?, ?)", 1, "apple", 2, "pear"));
        // a String as first parameter needs the cast: otherwise the call matches both overloads
        assertEquals(1, DataSource.executeUpdate("UPDATE items SET name = ? WHERE id = ?", (Object) "plum", 2));

        ResultSet rs = DataSource.executeQuery("SELECT name FROM items ORDER BY id");
        assertTrue(rs.next());
        assertEquals("apple", rs.getString(1));
        // The statement and connection are taken before closing so the test can check that
        // close(rs) closes all three.
        Statement st = rs.getStatement();
        Connection cn = st.getConnection();
        DataSource.close(rs);
        assertTrue(rs.isClosed() && st.isClosed() && cn.isClosed());

        rs = DataSource.executeQuery("SELECT name FROM items WHERE id = ?", 2);
        assertTrue(rs.next());
        assertEquals("plum", rs.getString(1));
        DataSource.close(rs);

        // The returned result set can move to its last row, and getRow() there gives the row
        // count: 2 for both items, then 1 for id > 1.
        rs = DataSource.executeQueryWithRowCount("SELECT * FROM items");
        assertTrue(rs.last());
        assertEquals(2, rs.getRow());
        DataSource.close(rs);
        rs = DataSource.executeQueryWithRowCount("SELECT * FROM items WHERE id > ?", 1);
        assertTrue(rs.last());
        assertEquals(1, rs.getRow());
        DataSource.close(rs);

        // H2 returns COUNT(*) as a Long.
        assertEquals(2L, (Long) DataSource.executeScalar("SELECT COUNT(*) FROM items"));
        assertEquals("apple", DataSource.executeScalar("SELECT name FROM items WHERE id = ?", 1));
        // With no matching row the scalar is null.
        assertNull(DataSource.executeScalar("SELECT name FROM items WHERE id = ?", 3));
    }

    @Test
    void closingAConnectionEndsItsSession() throws Exception {
        // Counts H2's open sessions; an update that changes no rows must still close its
        // connection, so the count stays the same.
        String sessions = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS";
        Long before = DataSource.executeScalar(sessions);
        DataSource.executeUpdate("UPDATE items SET name = name WHERE id < ?", 0);
        assertEquals(before, DataSource.executeScalar(sessions));
    }

    @Test
    void waitForRows() throws Exception {
        // Runs in its own thread because the call blocks until rows appear or 5000 ms pass.
        FutureTask<RowSet> task = new FutureTask<>(() -> DataSource.executeQueryWaitForRows(5000, "SELECT id FROM waits WHERE id = ?", 1));
        Thread t = new Thread(task);
        t.setDaemon(true);
        t.start();
        // Once the thread waits, the first query has found no row, so the row can only come from
        // the insert below.
        MonitorTest.awaitWaiting(t);
        // An insert made through DataSource wakes the waiting query, which returns the new row as
        // a RowSet.
        DataSource.executeUpdate("INSERT INTO waits(id) VALUES (?)", 1);
        RowSet rows = task.get(5, TimeUnit.SECONDS);
        assertTrue(rows.next());
        assertEquals(1, rows.getInt(1));

        // No row with id 2 is ever inserted, so after 100 ms the wait ends in a TimeoutException.
        assertThrows(TimeoutException.class, () -> DataSource.executeQueryWaitForRows(100, "SELECT id FROM waits WHERE id = ?", 2));
    }
}
