package nl.mivenix.api;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import nl.mivenix.log.Logger;
import nl.mivenix.util.JSONUtil;

import org.json.JSONObject;

/**
 * This class connects the app to the socket.io server.
 */
public class MivenixSocket {

	private String accessToken;

	private Socket socket;

	private String uri;

	public void setAccessToken( String token ) {
		this.accessToken = token;
	}

	/**
	 * Constructor for the Mivenix socket.
	 * 
	 * @param uri
	 *            What socket should be used.
	 * @param accessToken
	 *            Account token for the user.
	 */
	public MivenixSocket( String uri, String accessToken ) {
		this.accessToken = accessToken;
		this.uri = uri;

		try {
			// Passing nulls to init uses the platform's default key and trust managers. Setup
			// failures are rethrown unchecked, so a constructed instance always has a socket.
			SSLContext sslContext = SSLContext.getInstance( "TLSv1.2" );
			sslContext.init( null, null, null );
			// default settings for all sockets
			IO.Options opts = new IO.Options();
			opts.sslContext = sslContext;
			opts.reconnectionDelay = 1000;
			// forceNew gives this socket its own connection instead of sharing one with other
			// sockets for the same URL.
			opts.forceNew = true;
			opts.secure = true;

			this.socket = IO.socket( uri, opts );
		} catch ( URISyntaxException e ) {
			throw new RuntimeException( e );
		} catch ( KeyManagementException e ) {
			throw new RuntimeException( e );
		} catch ( NoSuchAlgorithmException e ) {
			throw new RuntimeException( e );
		}
	}

	/**
	 * This function integrates the login with the socket connection.
	 */
	public void setAuth() {
		// Register this before connect() to catch the first connect. It authenticates on every
		// connect, reconnects included, and reads accessToken at that moment.
		socket.on( Socket.EVENT_CONNECT, new Emitter.Listener() {
			@Override
			public void call( Object... args ) {
				try {
					JSONObject data = JSONUtil.createObject( "token", accessToken );

					socket.emit( "authenticate", data, new Ack() {

						@Override
						public void call( Object... args ) {

						}
					} );
				} catch ( MivenixException e ) {
					Logger.print( e.getMessage() );
				}
			}
		} );
	}

	/**
	 * Connect to the socket.
	 */
	public void connect() {
		socket.connect();
	}

	/**
	 * This function returns the socket itself.
	 * 
	 * @return Socket
	 */
	public Socket get() {
		return socket;
	}

	/**
	 * Register the default socket listeners.
	 */
	public void registerDefaultEvents() {
		MivenixDataStore.getInstance().setAllListeners();
	}

	/**
	 * Remove the default socket callbacks.
	 */
	public void unregisterDefaultEvents() {
		MivenixDataStore.getInstance().clearDefaultsCallbacks();
	}

	/**
	 * Remove all listeners and disconnect the socket.
	 */
	public void close() {
		// Listeners are removed before disconnecting, so none of them sees the disconnect event.
		this.socket.off();
		this.socket.disconnect();
	}

	@Override
	public void finalize() throws Throwable {
		super.finalize();
		close();
	}
}
