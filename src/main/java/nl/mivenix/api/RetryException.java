package nl.mivenix.api;

/** The request failed before an answer came; the caller repeats it at once. */
public class RetryException extends Exception {
	public RetryException() {
		super("retry");
	}
}
