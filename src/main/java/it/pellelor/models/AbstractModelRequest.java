package it.pellelor.models;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

/**
 * A request to the servlet: its name and version, the models it works on (elements, or the old and
 * new model of an update) and where it comes from.
 */
public class AbstractModelRequest extends AbstractModel {
	/**
	 * Attribute indexes, in the order of the attributes declared below; their brief names are
	 * 'A' + index.
	 */
	public static int TIME_STAMP;
	public static int NAME;
	public static int VERSION;
	public static int LANGUAGE;
	public static int ECHO_ON;
	public static int SOURCE;
	public static int ELEMENTS;
	public static int SYSTEM;
	public static int APPLICATION;
	public static int OLD_ABSTRACT_MODEL;
	public static int NEW_ABSTRACT_MODEL;

	public static final Attribute[] attributes;

	static {

		attributes = AbstractModel.buildAttributes(AbstractModelRequest.class, new Attribute[] {
				new Attribute("timeStamp", java.util.Calendar.class, false),
				new Attribute("name", java.lang.String.class, true),
				new Attribute("version", java.lang.String.class, false),
				new Attribute("language", java.lang.String.class, false),
				new Attribute("echoOn", java.lang.Boolean.class, false),
				new Attribute("source", java.lang.String.class, false),
				new Attribute("elements", AbstractModel[].class, false, 2),
				new Attribute("system", java.lang.String.class, false),
				new Attribute("application", java.lang.String.class, false),
				new Attribute("oldAbstractModel", AbstractModel.class, false),
				new Attribute("newAbstractModel", AbstractModel.class, false),
			}
		);
	}

	/**
	 * Reads a request written by toJson: the root object carries no class.
	 */
	public static AbstractModelRequest instanceFromJson(InputStream in, OutputStream log, boolean compressed) {
		return (AbstractModelRequest) instanceFromJson(in, log, compressed, AbstractModelRequest.class);
	}

	public void setTimeStamp(Calendar value) {
		setCalendar(TIME_STAMP, value);
	}

	public Calendar getTimeStamp() {
		return getCalendar(TIME_STAMP);
	}

	public String getName() {
		return getString(NAME);
	}

	public String getVersion() {
		return getString(VERSION);
	}

	/**
	 * Empty when unset.
	 */
	public String getLanguage() {
		return getString(LANGUAGE) != null ? getString(LANGUAGE) : "";
	}

	/**
	 * False when unset.
	 */
	public boolean isEchoOn() {
		return Boolean.TRUE.equals(getBoolean(ECHO_ON));
	}

	public void setSource(String value) {
		setString(SOURCE, value);
	}

	public AbstractModel[] getElements() {
		return getArray(ELEMENTS);
	}

	public AbstractModel getElementAt(int index) {
		return getArrayElement(ELEMENTS, index);
	}

	public int getElementCount() {
		return getArrayCount(ELEMENTS);
	}

	public String getSystem() {
		return getString(SYSTEM);
	}

	public String getApplication() {
		return getString(APPLICATION);
	}

	public AbstractModel getOldAbstractModel() {
		return getObject(OLD_ABSTRACT_MODEL);
	}

	public AbstractModel getNewAbstractModel() {
		return getObject(NEW_ABSTRACT_MODEL);
	}

}
