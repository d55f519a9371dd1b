package nl.mivenix.api;

/** The server refused the jwt as expired: a new one is to be fetched with the refresh token. */
public class RefreshTokenException extends Exception {
	public static final int STATUS = 401;

	public RefreshTokenException() {
		super("Status: " + STATUS);
	}
}
