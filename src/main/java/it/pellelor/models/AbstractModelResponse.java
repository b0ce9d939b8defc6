/*
 * Models the answer the servlet writes back: a name and time stamp, the result, and the request it
 * answers when that request asked for its echo. The static block registers the attribute list
 * through AbstractModel.buildAttributes, and each accessor reaches its value through that
 * attribute's index field.
 */
package it.pellelor.models;

import java.util.Calendar;

/**
 * The answer to a request: the result, and the request itself when it asked for its echo.
 */
public class AbstractModelResponse extends AbstractModel {
	/**
	 * Set by the buildAttributes call below to each attribute's position in the array: NAME 0,
	 * TIME_STAMP 1, REQUEST 2, RESULT 3, so reordering the array changes them.
	 */
	public static int NAME;
	public static int TIME_STAMP;
	public static int REQUEST;
	public static int RESULT;

	public static final Attribute[] attributes;

	static {

		attributes = AbstractModel.buildAttributes(AbstractModelResponse.class, new Attribute[] {
				new Attribute("name", java.lang.String.class, true),
				new Attribute("timeStamp", java.util.Calendar.class, false),
				new Attribute("request", AbstractModelRequest.class, false),
				new Attribute("result", AbstractModelResult.class, false),
			}
		);
	}

	public void setName(String value) {
		setString(NAME, value);
	}

	public void setTimeStamp(Calendar value) {
		setCalendar(TIME_STAMP, value);
	}

	public void setRequest(AbstractModelRequest value) {
		setObject(REQUEST, value);
	}

	public AbstractModelRequest getRequest() {
		return (AbstractModelRequest) getObject(REQUEST);
	}

	public void setResult(AbstractModelResult value) {
		setObject(RESULT, value);
	}

	public AbstractModelResult getResult() {
		return (AbstractModelResult) getObject(RESULT);
	}

}
