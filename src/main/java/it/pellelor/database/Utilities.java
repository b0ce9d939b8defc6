package it.pellelor.database;

import java.sql.Connection;

public class Utilities {

	/**
	 * Rolls back, ignoring a null connection and any failure.
	 */
	public static void rollbackNoException(Connection connection) {
		try {
			if (connection != null) connection.rollback();
		} catch (Throwable t) {
		}
	}
}
