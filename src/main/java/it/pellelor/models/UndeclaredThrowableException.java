package it.pellelor.models;

/**
 * Carries a checked exception out of the model library as an unchecked one.
 */
public class UndeclaredThrowableException extends RuntimeException {

	public UndeclaredThrowableException(Throwable undeclaredThrowable) {
		super(undeclaredThrowable);
	}

	public Throwable getUndeclaredThrowable() {
		return getCause();
	}
}
