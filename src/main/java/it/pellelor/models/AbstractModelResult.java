package it.pellelor.models;

/**
 * Outcome of a request: a code with its severity, acronym and description, the stack trace of a
 * failure, and the models a handler returns.
 */
public class AbstractModelResult extends AbstractModel {
	public static int CODE;
	public static int SEVERITY;
	public static int ACRONYM;
	public static int DESCR;
	public static int STACK_TRACE;
	public static int ELEMENTS;

	public static final Attribute[] attributes;

	static {

		attributes = AbstractModel.buildAttributes(AbstractModelResult.class, new Attribute[] {
				new Attribute("code", java.lang.String.class, false),
				new Attribute("severity", java.lang.String.class, false),
				new Attribute("acronym", java.lang.String.class, false),
				new Attribute("descr", java.lang.String.class, false),
				new Attribute("stackTrace", java.lang.String.class, false),
				new Attribute("elements", AbstractModel[].class, false, 2),
			}
		);
	}

	/**
	 * A new result has an empty code and description.
	 */
	public AbstractModelResult() {
		setCode("");
		setDescr("");
	}

	public void setCode(String value) {
		setString(CODE, value);
	}

	public String getCode() {
		return getString(CODE);
	}

	public void setSeverity(String value) {
		setString(SEVERITY, value);
	}

	public void setAcronym(String value) {
		setString(ACRONYM, value);
	}

	public void setDescr(String value) {
		setString(DESCR, value);
	}

	public String getDescr() {
		return getString(DESCR);
	}

	public void setStackTrace(String value) {
		setString(STACK_TRACE, value);
	}

	public void setElements(AbstractModel[] values) {
		setArray(ELEMENTS, values);
	}

	public AbstractModel[] getElements() {
		return getArray(ELEMENTS);
	}

}
