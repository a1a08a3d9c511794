package net.galnelia.util.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentLinkedDeque;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * Keeps the pooled connections of a ConnectionPoolDataSource. A caller gives a connection back by
 * closing it. When every pooled connection is in use a new one is opened, so getConnection never
 * waits: a thread that holds a connection while waiting for another thread's update must not
 * block that thread.
 */
public class ConnectionPool {
	private ConnectionPoolDataSource datasource;
	private String user;
	private String password;
	/** Pooled connections whose logical connection was closed, ready to be handed out again. */
	private ConcurrentLinkedDeque<PooledConnection> idle = new ConcurrentLinkedDeque<>();
	private volatile boolean closed;

	private ConnectionEventListener listener = new ConnectionEventListener() {
		@Override
		public void connectionClosed(ConnectionEvent event) {
			PooledConnection pc = (PooledConnection) event.getSource();
			if (closed) {
				drop(pc);
			} else {
				idle.offerFirst(pc);
				// close may have drained the idle list between the check and the offer.
				if (closed && idle.remove(pc)) {
					drop(pc);
				}
			}
		}

		@Override
		public void connectionErrorOccurred(ConnectionEvent event) {
			drop((PooledConnection) event.getSource());
		}
	};

	public ConnectionPool(ConnectionPoolDataSource datasource) throws SQLException {
		this(datasource, null, null);
	}

	public ConnectionPool(ConnectionPoolDataSource datasource, String user, String password) throws SQLException {
		this.datasource = datasource;
		this.user = user;
		this.password = password;
	}

	public Connection getConnection() throws SQLException {
		if (this.closed) {
			throw new SQLException("The connection pool is closed.");
		}
		PooledConnection pc = this.idle.pollFirst();
		if (pc == null) {
			// Credentials are passed only when at least one of them is set.
			if (this.user != null || this.password != null) {
				pc = this.datasource.getPooledConnection(this.user, this.password);
			} else {
				pc = this.datasource.getPooledConnection();
			}
			pc.addConnectionEventListener(this.listener);
		}
		try {
			return pc.getConnection();
		} catch (SQLException e) {
			drop(pc);
			throw e;
		}
	}

	/**
	 * Closes the idle connections now; the ones in use are closed when they are given back.
	 */
	public void close() {
		this.closed = true;
		PooledConnection pc;
		while ((pc = this.idle.pollFirst()) != null) {
			drop(pc);
		}
	}

	private void drop(PooledConnection pc) {
		pc.removeConnectionEventListener(this.listener);
		this.idle.remove(pc);
		try {
			pc.close();
		} catch (SQLException e) {
			// 破棄する接続の例外は無視します。
		}
	}
}
