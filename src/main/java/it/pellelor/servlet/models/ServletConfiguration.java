/*
 * Holds the servlet configuration as two boolean flags plus three arrays: implicit packages,
 * implicit classes and requests. Each array is kept as an inherited array attribute and reached
 * through set, get, add, remove, indexed-get and count wrappers keyed by its static index field.
 * Two helpers build on these wrappers: getRequestByName scans the requests by name, and
 * getOrderedImplicitClasses sorts the implicit classes by their order value.
 */
package it.pellelor.servlet.models;

import it.pellelor.models.AbstractModel;
import it.pellelor.models.Attribute;

import java.util.Arrays;

public class ServletConfiguration extends AbstractModel {
	/* if true use OracleStoredProcedure */
	public static int ORACLE_STORED_PROCEDURE;
	public static int CONNECTION_PREPARED;
	public static int IMPLICIT_ORACLE_PACKAGE;
	public static int IMPLICIT_CLASSES;
	/* the requests supported by the service */
	public static int REQUESTS;
	

	public static final Attribute[] attributes;

	static {
		// Attributes are listed in the same order as the static index fields. Each of the three
		// array attributes is declared with the element array type that its getter casts to.
		attributes = AbstractModel.buildAttributes(ServletConfiguration.class, new Attribute[] { 
				new Attribute("oracleStoredProcedure", java.lang.Boolean.class, false),
				new Attribute("connectionPrepared", java.lang.Boolean.class, false),
				new Attribute("implicitOraclePackage", ImplicitOraclePackage[].class, false, 2),
				new Attribute("implicitClasses", ImplicitClass[].class, false, 2),
				new Attribute("requests", Request[].class, false, 2),
				}
		);
	}
	
	public Boolean isConnectionPrepared() {
		return getBoolean(CONNECTION_PREPARED);
	}

	public void setImplicitClasses(ImplicitClass[] values) {
		setArray(IMPLICIT_CLASSES, values);
	}

	public ImplicitClass[] getImplicitClasses() {
		return (ImplicitClass[]) getArray(IMPLICIT_CLASSES);
	}

	public void addImplicitClass(ImplicitClass value) {
		addArrayElement(IMPLICIT_CLASSES, value);
	}

	public void addImplicitClass(int index, ImplicitClass par) {
		addArrayElement(IMPLICIT_CLASSES, index, par);
	}
	
	/**
	 * The element overload returns whether anything was removed, while the index overload returns
	 * the removed class itself.
	 */
	public boolean removeImplicitClass(ImplicitClass par) {
		return removeArrayElement(IMPLICIT_CLASSES, par);
	}

	public ImplicitClass removeImplicitClass(int index) {
		return (ImplicitClass) removeArrayElement(IMPLICIT_CLASSES, index);
	}

	public ImplicitClass getImplicitClassAt(int index) {
		return (ImplicitClass) getArrayElement(IMPLICIT_CLASSES, index);
	}

	public int getImplicitClassCount() {
		return getArrayCount(IMPLICIT_CLASSES);
	}
	
	public void removeAllImplicitClasses() {
		removeArrayAllElements(IMPLICIT_CLASSES);
	}

	public void setImplicitOraclePackage(ImplicitOraclePackage[] values) {
		setArray(IMPLICIT_ORACLE_PACKAGE, values);
	}

	public ImplicitOraclePackage[] getImplicitOraclePackage() {
		return (ImplicitOraclePackage[]) getArray(IMPLICIT_ORACLE_PACKAGE);
	}

	public void addImplicitOraclePackage(ImplicitOraclePackage value) {
		addArrayElement(IMPLICIT_ORACLE_PACKAGE, value);
	}

	public void addImplicitOraclePackage(int index, ImplicitOraclePackage par) {
		addArrayElement(IMPLICIT_ORACLE_PACKAGE, index, par);
	}
	
	public boolean removeImplicitOraclePackage(ImplicitOraclePackage par) {
		return removeArrayElement(IMPLICIT_ORACLE_PACKAGE, par);
	}

	public ImplicitOraclePackage removeImplicitOraclePackage(int index) {
		return (ImplicitOraclePackage) removeArrayElement(IMPLICIT_ORACLE_PACKAGE, index);
	}

	public ImplicitOraclePackage getImplicitOraclePackage(int index) {
		return (ImplicitOraclePackage) getArrayElement(IMPLICIT_ORACLE_PACKAGE, index);
	}

	public int getIImplicitOraclePackageCount() {
		return getArrayCount(IMPLICIT_ORACLE_PACKAGE);
	}
	
	/**
	 * Despite the singular name, this no-argument overload clears every implicit package, unlike
	 * the overloads that take an element or an index.
	 */
	public void removeImplicitOraclePackage() {
		removeArrayAllElements(IMPLICIT_ORACLE_PACKAGE);
	}

	public void setRequests(Request[] values) {
		setArray(REQUESTS, values);
	}

	public Request[] getRequests() {
		return (Request[]) getArray(REQUESTS);
	}

	public void addRequest(Request value) {
		addArrayElement(REQUESTS, value);
	}

	public void addRequest(int index, Request par) {
		addArrayElement(REQUESTS, index, par);
	}
	
	public boolean removeRequest(Request par) {
		return removeArrayElement(REQUESTS, par);
	}

	public Request removeRequest(int index) {
		return (Request) removeArrayElement(REQUESTS, index);
	}

	public Request getRequestAt(int index) {
		return (Request) getArrayElement(REQUESTS, index);
	}

	public int getRequestCount() {
		return getArrayCount(REQUESTS);
	}
	
	public void removeAllRequests() {
		removeArrayAllElements(REQUESTS);
	}
	
	/**
	 * Scans from index 0 and returns the first request whose name equals requestName, or null when
	 * none does. With requests named a and b, looking up b returns the second. Reaching a request
	 * with a null name throws NullPointerException.
	 */
	public Request getRequestByName(String requestName) {
		for (int i = 0; i < getRequestCount(); i++) {
			if (getRequestAt(i).getName().equals(requestName)) return getRequestAt(i);
		}
		return null;
	}
	
	/**
	 * Arrays.sort uses ImplicitClass.compareTo, so the returned array is sorted in place by
	 * ascending order value. A null array, or any class without an order, throws
	 * NullPointerException.
	 */
	public ImplicitClass[] getOrderedImplicitClasses() {
		ImplicitClass[] classes = getImplicitClasses();
		Arrays.sort(classes);
		return classes;
	}
	
}
