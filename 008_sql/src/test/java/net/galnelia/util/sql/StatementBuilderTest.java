package net.galnelia.util.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import net.galnelia.util.sql.ORMapperTest.Cat;
import net.galnelia.util.sql.h2.H2StatementBuilder;
import net.galnelia.util.sql.hsqldb.HsqldbStatementBuilder;
import net.galnelia.util.sql.mssql.MssqlStatementBuilder;

/**
 * StatementBuilder per database and the optimistic-concurrency branch, which H2 and HSQLDB
 * never reach by themselves because they report no row-version columns.
 */
class StatementBuilderTest {

	@Test
	void picksBuilderAndGeneratesBaseMerge() throws Exception {
		String url = ORMapperTest.open("hsqldb");
		try (Connection cn = DataSource.getConnection()) {
			assertInstanceOf(HsqldbStatementBuilder.class, StatementBuilder.getInstance(cn.getMetaData()));
		} finally {
			ORMapperTest.shutdown(url);
		}
		url = ORMapperTest.open("h2");
		try (Connection cn = DataSource.getConnection()) {
			DatabaseMetaData md = cn.getMetaData();
			assertInstanceOf(H2StatementBuilder.class, StatementBuilder.getInstance(md));
			// The default and SQL Server MERGE (T-SQL) is checked as text built from H2's metadata,
			// never run.
			String merge = new DefaultStatementBuilder().createMergeStatement(md, Cat.class, null).getOriginalSql();
			assertEquals("MERGE INTO \"PET\" AS Target \r\n"
					+ "USING ( \r\n"
					+ "  SELECT \r\n"
					+ "    \"ID\" = :ID, \r\n"
					+ "    \"NAME\" = :NAME\r\n"
					+ ") AS Source \r\n"
					+ "ON (Target.\"ID\" = Source.\"ID\") \r\n"
					+ "WHEN MATCHED THEN \r\n"
					+ "UPDATE SET \r\n"
					+ "  \"NAME\" = Source.\"NAME\" \r\n"
					+ "WHEN NOT MATCHED THEN \r\n"
					+ "INSERT (\"ID\", \"NAME\") VALUES ( \r\n"
					+ "  Source.\"ID\", \r\n"
					+ "  Source.\"NAME\" \r\n"
					+ ");\r\n", merge);
			assertEquals(merge, new MssqlStatementBuilder().createMergeStatement(md, Cat.class, null).getOriginalSql());
		} finally {
			ORMapperTest.shutdown(url);
		}
	}

	/** DOC's VER is reported as a row-version column by the simulation builder below. */
	static class Doc {
		public int id;
		public String title;
		public int ver;

		Doc() {
		}

		Doc(int id, String title, int ver) {
			this.id = id;
			this.title = title;
			this.ver = ver;
		}
	}

	private static Object delegate(Object target, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	/**
	 * Simulation, not a database that reports row versions: H2 connections whose metadata names the
	 * product "Row-version simulation", and a registered builder that accepts only that name and
	 * reports DOC's real column VER as its row-version column. Neither H2 nor HSQLDB reports one.
	 */
	@Test
	void rowVersionMismatchThrowsOptimisticConcurrencyException() throws Exception {
		String product = "Row-version simulation";
		StatementBuilder.add(new StatementBuilder() {
			@Override
			public boolean isAcceptable(DatabaseMetaData md) throws SQLException {
				return product.equals(md.getDatabaseProductName());
			}

			@Override
			protected Set<String> getVersionColumns(DatabaseMetaData md, String tableName) {
				return Set.of("VER");
			}
		});
		String url = "jdbc:h2:mem:rowversion;DB_CLOSE_DELAY=-1";
		List<String> calls = new ArrayList<>();
		DataSource.initialize(TestSupport.recorder(javax.sql.DataSource.class, calls, (p, m, a) -> {
			Connection cn = DriverManager.getConnection(url);
			DatabaseMetaData md = TestSupport.recorder(DatabaseMetaData.class, calls,
					(p2, m2, a2) -> m2.getName().equals("getDatabaseProductName") ? product : delegate(cn.getMetaData(), m2, a2));
			return TestSupport.recorder(Connection.class, calls,
					(p2, m2, a2) -> m2.getName().equals("getMetaData") ? md : delegate(cn, m2, a2));
		}));
		try {
			DataSource.executeUpdate("CREATE TABLE DOC (ID INT PRIMARY KEY, TITLE VARCHAR(50), VER INT DEFAULT 1 NOT NULL)");
			// The version column is left to the database on insert.
			assertArrayEquals(new int[] { 1, 1 }, DataSource.insert(new Doc(1, "a", 0), new Doc(2, "b", 0)));
			assertEquals(1, DataSource.update(new Doc(1, "a2", 1)));
			// Another writer moves DOC 2's version on; this update's statement comes from the cache.
			DataSource.executeUpdate("UPDATE DOC SET VER = 2 WHERE ID = 2");
			OptimisticConcurrencyException e = assertThrows(OptimisticConcurrencyException.class,
					() -> DataSource.update(new Doc(1, "a3", 1), new Doc(2, "b2", 1)));
			assertTrue(e.getMessage().startsWith("Update"));
			// The whole batch was rolled back, DOC 1 included.
			assertEquals("a2", DataSource.executeScalar("SELECT TITLE FROM DOC WHERE ID = 1"));
			for (int i = 0; i < 2; i++) {
				e = assertThrows(OptimisticConcurrencyException.class, () -> DataSource.delete(new Doc(2, null, 1)));
				assertTrue(e.getMessage().startsWith("Delete"));
			}
			assertEquals(1, DataSource.delete(new Doc(2, null, 2)));
		} finally {
			ORMapperTest.shutdown(url);
		}
	}
}
