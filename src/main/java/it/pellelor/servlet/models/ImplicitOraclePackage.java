/*
 * Holds a package name and an integer order through the inherited typed accessors, and its natural
 * ordering sorts by ascending order.
 */
package it.pellelor.servlet.models;

import it.pellelor.models.AbstractModel;
import it.pellelor.models.Attribute;

public class ImplicitOraclePackage extends AbstractModel implements Comparable {
	
	public static int NAME;
	public static int ORDER;  
	
	public static final Attribute[] attributes;
	
	static {

		attributes = AbstractModel.buildAttributes(ImplicitOraclePackage.class, new Attribute[] {
				new Attribute("name", java.lang.String.class, true),
				new Attribute("order", java.lang.Integer.class, false),
			}
		);
	}
	
	public void setName(String name) {
		setString(NAME, name);
	}

	public String getName() {
		return getString(NAME);
	}

	public void setOrder(Integer value) {
		setInt(ORDER, value);  

	}

	public Integer getOrder() {
		return getInt(ORDER);
	}
	
	@Override
	public int compareTo(Object o) {
		// Names never affect the result. The argument must be an ImplicitOraclePackage, and a null
		// order on either object throws NullPointerException.
		return getOrder().compareTo(((ImplicitOraclePackage) o).getOrder());
	}

}
