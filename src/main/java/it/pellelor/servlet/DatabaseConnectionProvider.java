/*
 * getConnection builds the manager on first use from the constructor's data source or driver
 * settings and caches the Connection it returns. close asks the manager to close and clears the
 * cache, so the next getConnection builds a new manager.
 */
package it.pellelor.servlet;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.sql.Connection;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Loads it.pellelor.database.ConnectionManager by reflection and keeps one connection per instance
 * until close.
 */
public class DatabaseConnectionProvider {
	
	static final Logger logger = Logger.getLogger(DatabaseConnectionProvider.class);

	DataSource dataSource;
	String driver;
	String url;
	String user;
	String password;
	
	Class connectionManagerClass;
	Object connectionManagerInstance;
	Method getConnectionMethod;
	Method closeMethod;
	Connection connection;
	
	public DatabaseConnectionProvider(DataSource dataSource,String driver,String url,String user,String password) {
		this.dataSource = dataSource;
		this.driver = driver;
		this.url = url;
		this.user = user;
		this.password = password;
	}
	
	public Connection getConnection() {
		// A manager is built only with a data source, or with driver, url and password all set
		// (user may be null); otherwise null is returned.
		if ((connection == null) && ((dataSource != null) || ((driver != null) && (url != null) && (password != null)))) {
			try {
				Class connectionManagerClass = Class.forName("it.pellelor.database.ConnectionManager");
				Constructor connectionManagerConstructor = connectionManagerClass.getDeclaredConstructor(new Class[] { DataSource.class, String.class, String.class, String.class, String.class });
				connectionManagerInstance = connectionManagerConstructor.newInstance(new Object[] { dataSource, driver, url, user, password });
				closeMethod = connectionManagerClass.getDeclaredMethod("close", (Class[])null);
				getConnectionMethod = connectionManagerClass.getDeclaredMethod("getConnection", (Class[])null);
				// Any reflection or connection failure is logged and rethrown as RuntimeException,
				// leaving connection null so a later call retries.
				connection = (Connection)this.getConnectionMethod.invoke(connectionManagerInstance, (Object[])null);
			} catch (Throwable t) {
				logger.error("Exception getting database connection", t);
				throw new RuntimeException("Exception getting database connection", t);
			}
		}
		return connection;
	}
	
	public void close() {
		if (connection != null) {
			try {
				closeMethod.invoke(connectionManagerInstance, (Object[])null);
			} catch (Throwable t) {
				logger.error("Exception closing database connection", t);
				throw new RuntimeException("Exception closing database connection", t);
			}
		}
		connection = null;
	}
}
