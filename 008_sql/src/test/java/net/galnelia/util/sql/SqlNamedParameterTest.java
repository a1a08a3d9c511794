/*
 * Checks that each NamedParameter replays the exact PreparedStatement overload it was set with.
 * Nine setters with different argument shapes fill :a to :i of one statement. Every parameter is
 * then applied to a recording proxy, and the call log is compared in order.
 */
package net.galnelia.util.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * NamedParameter.applyTo picks the PreparedStatement overload from what was set.
 */
class SqlNamedParameterTest {

    @Test
    void appliesTheOverloadThatWasSet() throws Exception {
        NamedParameterStatement statement = new NamedParameterStatement(
                "INSERT INTO t VALUES (:a, :b, :c, :d, :e, :f, :g, :h, :i)");
        // One stream serves b, c and f; nothing is read from it, because the receiving statement
        // only records calls.
        ByteArrayInputStream in = new ByteArrayInputStream(new byte[3]);
        statement.setObject("a", new BigDecimal("1.50"), Types.DECIMAL, 2);
        statement.setBinaryStream("b", in, 3);
        statement.setBinaryStream("c", in, 3L);
        statement.setNull("d", Types.VARCHAR, "VARCHAR");
        statement.setNull("e", Types.INTEGER);
        statement.setBlob("f", in);
        statement.setClob("g", new StringReader("x"), 1L);
        statement.setTimestamp("h", new Timestamp(0), Calendar.getInstance());
        statement.setObject("i", "x", Types.VARCHAR);

        List<String> calls = new ArrayList<>();
        PreparedStatement st = TestSupport.recorder(PreparedStatement.class, calls, (proxy, method, args) -> {
            // The recorder logs a call before answering it, so the log size is the 1-based index:
            // applying :a finds 1 entry, and applying :i finds 9. This also shows getParameters
            // keeps the order of the SQL.
            assertEquals(calls.size(), args[0]);
            return null;
        });
        for (NamedParameter parameter : statement.getParameters()) {
            parameter.applyTo(st);
        }
        // Signatures use simple type names, so the int and long overloads of setBinaryStream stay
        // distinct.
        assertEquals(Arrays.asList("setObject(int,Object,int,int)", "setBinaryStream(int,InputStream,int)",
                "setBinaryStream(int,InputStream,long)", "setNull(int,int,String)", "setNull(int,int)",
                "setBlob(int,InputStream)", "setClob(int,Reader,long)", "setTimestamp(int,Timestamp,Calendar)",
                "setObject(int,Object,int)"), calls);
    }
}
