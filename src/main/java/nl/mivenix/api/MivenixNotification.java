package nl.mivenix.api;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import nl.mivenix.R;

/**
 * This class handles all the notifications.
 * It creates the notifications, sets them up and open the notifications.
 */
public class MivenixNotification {

	private Uri defaultSoundUri;
	private NotificationCompat.Builder mBuilder;
	private Context context;

	/**
	 * A key that was never stored counts as enabled, because the default is true. Settings are
	 * read from the "preferences" file.
	 */
	public static boolean isEnabled( Context ctx, String preference ) {
		SharedPreferences settings = ctx.getSharedPreferences( "preferences", Context.MODE_PRIVATE );
		return settings.getBoolean( preference, true );
	}

	public MivenixNotification( Context ctx ) {
		context = ctx;
		defaultSoundUri = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION );
	}

	/**
	 * Create a new notification with a title and content text.
	 * 
	 * @param title
	 *            Title of the notification.
	 * @param content
	 *            Content of the notification.
	 * @return MivenixNotification
	 */
	public MivenixNotification create( String title, String content ) {

		int small_icon = R.drawable.trustilogo;
		// Only the small icon changes on Lollipop and later. The large icon is always trustilogo.
		boolean isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		Bitmap large_icon = BitmapFactory.decodeResource( context.getResources(), R.drawable.trustilogo );
		if ( isLollipop ) {
			small_icon = R.drawable.trustilogo2;
		}
		// Each call replaces the builder, so create() must run before intent() or send(), which
		// use mBuilder. Auto-cancel removes the notification once it is tapped.
		mBuilder = new NotificationCompat.Builder( context ).setSmallIcon( small_icon ).setLargeIcon( large_icon ).setColor( 0 ).setContentTitle( title ).setContentText( content ).setSound( defaultSoundUri ).setAutoCancel( true );

		return this;
	}

	/**
	 * Create intent for the notification.
	 * 
	 * @param to
	 *            Which activity should be openened.
	 * @param bundle
	 *            Bundle with the data for the intent.
	 * @return MivenixNotification
	 */
	public MivenixNotification intent( Class<?> to, Bundle bundle ) {
		Intent resultIntent = new Intent( context, to );
		// NEW_TASK is needed because the context may not be an Activity.
		resultIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

		resultIntent.putExtras( bundle );
		// Pending intents differ only in their extras, which don't tell them apart, so each gets its
		// own request code, taken from the clock as send() takes the notification id. Otherwise a
		// notification still showing for the same activity would open with the newest extras.
		PendingIntent resultPendingIntent = PendingIntent.getActivity( context, ( int ) System.currentTimeMillis(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT );

		mBuilder.setContentIntent( resultPendingIntent );
		return this;
	}

	/**
	 * This function opens an activity.
	 * 
	 * @param to
	 *            Class of the new activity that should be opened.
	 * @param bundle
	 *            Bundle with the data for the new class.
	 * @return MivenixNotification
	 */
	public MivenixNotification openIntent( Class<?> to, Bundle bundle ) {
		Intent resultIntent = new Intent( context, to );
		resultIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		resultIntent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
		resultIntent.addFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );
		resultIntent.putExtras( bundle );
		// NEW_TASK is added above because context may be an application or service context.
		context.startActivity( resultIntent );
		return this;
	}

	/**
	 * This function opens an activity.
	 * 
	 * @param to
	 *            Class of the new activity that should be opened.
	 * @param flags
	 *            Extra intent flags.
	 * @param params
	 *            key, value list for the bundle
	 * @return MivenixNotification
	 */
	public MivenixNotification openIntent( Class<?> to, int flags, String... params ) {
		Intent resultIntent = new Intent( context, to );

		// params holds key/value pairs in order. An odd count throws
		// ArrayIndexOutOfBoundsException when it reads the value after the last key.
		for ( int i = 0, len = params.length; i < len; i += 2 ) {
			resultIntent.putExtra( params[i], params[i + 1] );
		}

		resultIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		resultIntent.addFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );

		// Flags of zero or less are ignored, so pass 0 for no extra flags.
		if ( flags > 0 ) {
			resultIntent.addFlags( flags );
		}
		context.startActivity( resultIntent );
		return this;
	}

	/**
	 * Create intent for the notification.
	 * 
	 * @param to
	 *            Activity that opens up after clicking the notification.
	 * @param flags
	 *            Extra intent flags.
	 * @param params
	 *            key, value list for the bundle
	 * @return MivenixNotification
	 */

	public MivenixNotification intent( Class<?> to, int flags, String... params ) {
		Intent resultIntent = new Intent( context, to );

		for ( int i = 0, len = params.length; i < len; i += 2 ) {
			resultIntent.putExtra( params[i], params[i + 1] );
		}

		resultIntent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
		resultIntent.addFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );

		if ( flags > 0 ) {
			resultIntent.addFlags( flags );
		}

		// Its own request code, as in the other intent(), so it keeps its own extras.
		PendingIntent resultPendingIntent = PendingIntent.getActivity( context, ( int ) System.currentTimeMillis(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT );

		mBuilder.setContentIntent( resultPendingIntent );

		return this;
	}

	/**
	 * This function creates and sends a notification.
	 * 
	 * @param expires
	 *            Should this go away after a certain time or not.
	 * @return MivenixNotification
	 */
	public MivenixNotification send( boolean expires ) {
		// Milliseconds truncated to int serve as the id. Two sends in the same millisecond share
		// an id, and the later one replaces the earlier.
		final int notificationId = ( int ) System.currentTimeMillis();

		final NotificationManager mNotifyMgr = ( NotificationManager ) context.getSystemService( Context.NOTIFICATION_SERVICE );
		mNotifyMgr.notify( notificationId, mBuilder.build() );

		if ( expires ) {

			// The timer is built on the main looper because CountDownTimer needs a Looper on the
			// thread that creates it.
			Handler handler = new Handler( Looper.getMainLooper() );
			handler.post( new Runnable() {

				@Override
				public void run() {
					// Only onFinish matters. After 50 s (50 * 1000 ms) the notification is
					// removed, even if the user has not seen it.
					new CountDownTimer( 50 * 1000, 1000 ) {

						@Override
						public void onTick( long millisUntilFinished ) {
							// Do nothing.
						}

						@Override
						public void onFinish() {
							mNotifyMgr.cancel( notificationId );
						}
					}.start();
				}
			} );
		}
		return this;
	}

}
