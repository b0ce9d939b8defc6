/*
 * An unchecked exception that can carry a string error code alongside the usual message and cause.
 */
package it.pellelor.servlet.util;

public class GenericServiceException extends RuntimeException {

	protected String code;

	public GenericServiceException() {
		super();
	}

	public GenericServiceException(Throwable cause) {
		super(cause);
	}

	public GenericServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public GenericServiceException(String message, Throwable cause, String code) {
		this(message, cause);
		setErrorCode(code);
	}

	/**
	 * Here the code comes first and the message second, the reverse of the three-argument form.
	 */
	public GenericServiceException(String code, String message) {
		super(message);
		setErrorCode(code);
	}

	/**
	 * The lone string is stored as the error code, not the message, so getMessage returns null.
	 */
	public GenericServiceException(String code) {
		super();
		setErrorCode(code);
	}

	public void setErrorCode(String code) {
		this.code = code;
	}

	public String getErrorCode() {
		return code;
	}

}
