/*
 * Describes one supported request as four string attributes: a name, a method, a package and a
 * stored procedure. Each is read and written through the inherited string accessors using the
 * matching static index field.
 */
package it.pellelor.servlet.models;

import it.pellelor.models.AbstractModel;
import it.pellelor.models.Attribute;

public class Request extends AbstractModel {
	public static int NAME;
	public static int METHOD;
	public static int ORACLE_PACKAGE;
	public static int ORACLE_STORED_PROCEDURE;

	public static final Attribute[] attributes;
	
	static {

		// The attributes are listed in the same order as the static index fields above, and only
		// name is built with true as its third argument.
		attributes = AbstractModel.buildAttributes(Request.class, new Attribute[] {
					new Attribute("name", java.lang.String.class, true),
					new Attribute("method", java.lang.String.class, false),
					new Attribute("oraclePackage", java.lang.String.class, false),
					new Attribute("oracleStoredProcedure", java.lang.String.class, false),
				}
		);
	}
	
	public void setName(String name) {
		setString(NAME, name);
	}

	public String getName() {
		return getString(NAME);
	}

	public void setMethod(String method) {
		setString(METHOD, method);
	}

	public String getMethod() {
		return getString(METHOD);
	}

	public void setOraclePackage(String value) {
		setString(ORACLE_PACKAGE, value);  

	}

	public String getOraclePackage() {
		return getString(ORACLE_PACKAGE);
	}

	public void setOracleStoredProcedure(String value) {
		setString(ORACLE_STORED_PROCEDURE, value);  

	}

	public String getOracleStoredProcedure() {
		return getString(ORACLE_STORED_PROCEDURE);
	}

}
