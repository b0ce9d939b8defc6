/*
 * Wraps one lazily opened JDBC connection and registers it with AbstractConnection for tracking.
 * getConnection opens it on the first call, from the DataSource when one is set, or else by
 * loading the driver class and calling DriverManager. Until close, it returns that same
 * connection. close logs pending SQL warnings when DBMS enables this, closes the connection and
 * forgets it, so the next getConnection opens a new one.
 */
package it.pellelor.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLWarning;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Opens one connection, from the DataSource when one is given, else through DriverManager.
 */
public class ConnectionManager extends AbstractConnection {
	static final Logger logger = Logger.getLogger(ConnectionManager.class);

	DataSource dataSource;
	String driver;
	String url;
	String user;
	String password;
	Connection connection;

	public ConnectionManager(DataSource dataSource, String driver, String url, String user, String password) {
		this.dataSource = dataSource;
		this.driver = driver;
		this.url = url;
		this.user = user;
		this.password = password;
	}

	public Connection getConnection() throws SQLException, ClassNotFoundException {
		if (connection == null) {
			if (dataSource != null) {
				connection = dataSource.getConnection();
				// register runs only after the open succeeds, so a failed open leaves nothing
				// tracked.
				register("DataSource " + dataSource);
			} else {
				// Loading the driver class lets it register with DriverManager before the
				// connection is asked for.
				Class.forName(driver);
				connection = DriverManager.getConnection(url, user, password);
				register(url);
			}
		}
		return connection;
	}

	/**
	 * Logs the connection's SQL warnings when DBMS checks them, then closes it.
	 */
	public void close() throws SQLException {
		if (connection == null) return;
		try {
			if (DBMS.isCheckWarnings() && !connection.isClosed()) {
				for (SQLWarning warning = connection.getWarnings(); warning != null; warning = warning.getNextWarning()) {
					logger.warn("SQL warning " + warning.getSQLState() + ": " + warning.getMessage());
				}
			}
			connection.close();
		} finally {
			// Clearing and unregistering in finally keeps the tracking list current and lets the
			// manager open again even when close throws.
			connection = null;
			unregister();
		}
	}
}
