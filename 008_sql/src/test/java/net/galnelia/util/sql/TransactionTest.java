/*
 * Runs Transaction against table t in an in-memory HSQLDB, recreated before each test. The tests
 * check that commit keeps work and that closing without commit undoes it. They also check that the
 * level given to beginTransaction reaches the connection, and that IsolationLevel.None writes
 * through at once.
 */
package net.galnelia.util.sql;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Transactions on HSQLDB in memory.
 */
class TransactionTest {

    @BeforeEach
    void initialize() throws Exception {
        DataSource.initialize("jdbc:hsqldb:mem:transaction");
        // The named in-memory database can outlast a test, so t is dropped and recreated to start
        // empty.
        DataSource.executeUpdate("DROP TABLE t IF EXISTS");
        DataSource.executeUpdate("CREATE TABLE t (v INT)");
    }

    private static int count() throws Exception {
        // Counts through DataSource, on a connection separate from any open transaction.
        return DataSource.<Number>executeScalar("SELECT COUNT(*) FROM t").intValue();
    }

    @Test
    void commitKeepsAndCloseRollsBack() throws Exception {
        try (Transaction transaction = DataSource.beginTransaction()) {
            // READ COMMITTED is what the no-argument beginTransaction leaves in effect.
            assertEquals("READ COMMITTED", transaction.executeScalar("VALUES (ISOLATION_LEVEL())"));
            transaction.executeUpdate("INSERT INTO t (v) VALUES (?)", 1);
            transaction.commit();
        }
        assertEquals(1, count());

        try (Transaction transaction = DataSource.beginTransaction(IsolationLevel.Serializable)) {
            assertEquals("SERIALIZABLE", transaction.executeScalar("VALUES (ISOLATION_LEVEL())"));
            transaction.executeUpdate("INSERT INTO t (v) VALUES (?)", 2);
            transaction.executeUpdate("DELETE FROM t WHERE v = ?", 1);
            // The transaction sees its own uncommitted work: inserting 2 and deleting 1 leaves
            // just 2.
            assertEquals(2, transaction.<Number>executeScalar("SELECT v FROM t").intValue());
        }
        // Close came without commit, so both changes were undone and only the committed row 1
        // remains.
        assertEquals(1, count());
        assertEquals(1, DataSource.<Number>executeScalar("SELECT v FROM t").intValue());
    }

    @Test
    void noneRunsInAutoCommit() throws Exception {
        try (Transaction transaction = DataSource.beginTransaction(IsolationLevel.None)) {
            transaction.executeUpdate("INSERT INTO t (v) VALUES (?)", 3);
            // Another connection already sees the row.
            assertEquals(1, count());
        }
        // Closing changes nothing, as the insert was already committed.
        assertEquals(1, count());
    }
}
