package it.pellelor.database;

/**
 * Database settings shared by every connection, from the servlet's env-entries.
 */
public class DBMS {

	private static String databaseType;
	private static boolean checkWarnings;

	public static void setDatabaseType(String type) {
		databaseType = type;
	}

	public static String getDatabaseType() {
		return databaseType;
	}

	public static void setCheckWarnings(Boolean check) {
		checkWarnings = Boolean.TRUE.equals(check);
	}

	public static boolean isCheckWarnings() {
		return checkWarnings;
	}
}
