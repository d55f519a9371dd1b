package nl.mivenix.api;

/**
 * Where the app finds its server. The host is a setting (system property "mivenix.host", and
 * optionally "mivenix.port"), so a run can point the app at a server on its own machine.
 */
public final class Mivenix {
	public static final String STAGING = "staging.example";
	public static final String MIVENIX_HOST = System.getProperty("mivenix.host", "api.mivenix.nl");
	private static final String MIVENIX_PORT = System.getProperty("mivenix.port", "");
	/** Used for REST and the socket. */
	public static final String MIVENIX_URL = "https://" + MIVENIX_HOST + (MIVENIX_PORT.isEmpty() ? "" : ":" + MIVENIX_PORT) + "/";
	public static final boolean DEFAULT_FIRSTTIME = true;

	private Mivenix() {
	}
}
