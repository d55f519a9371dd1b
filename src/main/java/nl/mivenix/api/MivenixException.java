package nl.mivenix.api;

public class MivenixException extends Exception {
	private int errorCode;

	public MivenixException(String message) {
		super(message);
	}

	public MivenixException(String message, int status) {
		super(message);
		errorCode = status;
	}

	public MivenixException(Throwable cause) {
		super(cause);
	}

	/** The HTTP status the server answered, or 0 when none is known. */
	public int getErrorCode() {
		return errorCode;
	}
}
