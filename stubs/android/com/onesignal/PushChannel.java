package com.onesignal;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Stand-in for OneSignal's push delivery: the device side of the stub server's push channel. One
 * background thread per player id long-polls GET https://{mivenix.host}[:{mivenix.port}]/onesignal/players/{id}/next
 * and hands each push ({"google.sent_time", "title", "body", "additionalData"}) to the listener.
 */
public final class PushChannel {
	private static final Map<String, Consumer<JSONObject>> LISTENERS = new ConcurrentHashMap<>();

	private PushChannel() {}

	/** Delivers the pushes for playerId to onPush, on a background thread; a second call replaces the listener. */
	public static void listen(final String playerId, Consumer<JSONObject> onPush) {
		if (LISTENERS.put(playerId, onPush) != null) return;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				String port = System.getProperty("mivenix.port");
				String url = "https://" + System.getProperty("mivenix.host", "api.mivenix.nl") + (port == null ? "" : ":" + port)
						+ "/onesignal/players/" + playerId + "/next";
				while (true) {
					try {
						HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
						c.setConnectTimeout(10000);
						c.setReadTimeout(40000);
						if (c.getResponseCode() == 200) {
							InputStream in = c.getInputStream();
							ByteArrayOutputStream out = new ByteArrayOutputStream();
							byte[] buf = new byte[4096];
							for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
							in.close();
							LISTENERS.get(playerId).accept(new JSONObject(out.toString("UTF-8")));
						} else {
							c.disconnect();
						}
					} catch (Exception e) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException ie) {
							return;
						}
					}
				}
			}
		}, "PushChannel-" + playerId);
		t.setDaemon(true);
		t.start();
	}
}
