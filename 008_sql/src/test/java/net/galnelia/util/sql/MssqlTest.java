/*
 * Exercises the SQL Server code paths without a SQL Server. One test wraps H2's metadata in a
 * proxy that reports another product name, so StatementBuilder.getInstance picks the SQL Server
 * builder and its MERGE text can be checked. The other gives DataSource a recording proxy whose
 * connections and statements only log calls, so the NOCOUNT option is judged by the SQL it sends.
 */
package net.galnelia.util.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.galnelia.util.sql.mssql.MssqlStatementBuilder;

/**
 * SQL Server paths, checked as generated text and as the calls made, never run on SQL Server.
 */
class MssqlTest {

    /**
     * Its fields match the ITEMS table created below, and ID, the primary key, is the column the
     * asserted ON clause joins on.
     */
    public static class Items {
        public int id;
        public String name;
    }

    @Test
    void builderChosenByProductNameKeepsTheMerge() throws Exception {
        try (Connection cn = DriverManager.getConnection("jdbc:h2:mem:mssql")) {
            cn.createStatement().execute("CREATE TABLE ITEMS (ID INT PRIMARY KEY, NAME VARCHAR(20))");
            DatabaseMetaData h2 = cn.getMetaData();
            // A one-element array lets the handler read a value the test changes later; the same
            // proxy then reports a different name.
            String[] productName = { "Microsoft SQL Server" };
            // H2's metadata, reporting another product name.
            DatabaseMetaData md = (DatabaseMetaData) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { DatabaseMetaData.class }, (proxy, method, args) ->
                            method.getName().equals("getDatabaseProductName") ? productName[0] : method.invoke(h2, args));

            StatementBuilder builder = StatementBuilder.getInstance(md);
            assertInstanceOf(MssqlStatementBuilder.class, builder);
            String merge = builder.createMergeStatement(md, Items.class, "ITEMS").getSql();
            assertTrue(merge.startsWith("MERGE INTO \"ITEMS\" AS Target"), merge);
            assertTrue(merge.contains("ON (Target.\"ID\" = Source.\"ID\")"), merge);
            assertTrue(merge.contains("WHEN NOT MATCHED THEN"), merge);

            // With a null product name, getInstance returns DefaultStatementBuilder.
            productName[0] = null;
            assertInstanceOf(DefaultStatementBuilder.class, StatementBuilder.getInstance(md));
        }
    }

    @Test
    void setNocountOnOncePerOptionConnection() throws Exception {
        // calls logs every proxy call across all three proxies, while sent keeps only the SQL
        // passed to execute.
        List<String> calls = new ArrayList<>();
        List<Object> sent = new ArrayList<>();
        Statement statement = TestSupport.recorder(Statement.class, calls, (proxy, method, args) -> {
            if (method.getName().equals("execute")) {
                sent.add(args[0]);
            }
            // A null answer for execute's boolean result becomes false through the recorder.
            return null;
        });
        // A recording proxy connection: nothing reaches a database.
        Connection connection = TestSupport.recorder(Connection.class, calls,
                (proxy, method, args) -> method.getName().equals("createStatement") ? statement : null);
        // Every getConnection on this data source returns the same proxy connection, so the second
        // getConnection call gets it too.
        DataSource.initialize(TestSupport.recorder(javax.sql.DataSource.class, calls,
                (proxy, method, args) -> connection));

        // The option runs SET NOCOUNT ON through a statement and a close() is recorded, yet the
        // caller still gets the connection itself.
        assertSame(connection, DataSource.getConnection(DataSource.OPTION_MSSQL_SET_NOCOUNT_ON));
        assertEquals(Arrays.asList("SET NOCOUNT ON"), sent);
        assertTrue(calls.contains("close()"));
        // Without the option nothing more is executed, so sent still holds one entry.
        DataSource.getConnection();
        assertEquals(1, sent.size());
    }
}
