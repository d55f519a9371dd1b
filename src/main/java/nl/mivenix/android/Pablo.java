/*
 * Lazily builds one shared Picasso that uses MivenixConnection's downloader; ruiz() returns the
 * single holder-created instance, and the synchronized init builds Picasso once, from the first
 * caller's context.
 */
package nl.mivenix.android;

import android.content.Context;

import com.squareup.picasso.Picasso;

import nl.mivenix.api.MivenixConnection;

public class Pablo {

	private volatile Picasso pablo = null;

	private Pablo() {

	}

	private synchronized void init(Context context){
		if(this.pablo==null) {
			Picasso.Builder builder = new Picasso.Builder(context);
			builder.downloader(MivenixConnection.getDownloader());
			this.pablo = builder.build();
		}
	}
	private static class PabloHolder {
		private final static Pablo INSTANCE = new Pablo();
	}
	public static Pablo ruiz() {
		return PabloHolder.INSTANCE;
	}
	public Picasso Picasso(Context context) {
		init(context);
		return this.pablo;
	}
	
}
