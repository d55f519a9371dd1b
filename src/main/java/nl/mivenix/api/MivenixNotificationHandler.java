package nl.mivenix.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;

import java.net.URL;

import nl.mivenix.R;
import nl.mivenix.activities.ChatActivity;
import nl.mivenix.activities.LoginActivity;
import nl.mivenix.activities.VideoCallInOutActivity;
import nl.mivenix.activities.YouHaveAMatchActivity;
import nl.mivenix.android.ImageUtility;
import nl.mivenix.android.NotificationManager;
import nl.mivenix.model.Match;
import nl.mivenix.model.Me;
import nl.mivenix.model.User;
import nl.mivenix.model.VideoMatch;
import nl.mivenix.tasks.NotificationResult;
import nl.mivenix.tasks.MivenixResult;
import nl.mivenix.util.JSONUtil;
import nl.mivenix.util.StringUtils;

import org.json.JSONObject;

/**
 * This class handles the incoming messages for the user and
 * generates notifications.
 */
public class MivenixNotificationHandler {

	final Context context;

	/**
	 * title and content persist across calls. Defaults are only filled in when they are still
	 * unset, so a reused handler keeps its earlier text.
	 */
	private String title;

	private String content;

	private Bundle bundle;

	private boolean viaLoginActivity = false;

	private MivenixDataStore mivenixDataStore = MivenixDataStore.getInstance();

	/**
	 * Constructor of this class.
	 * 
	 * @param ctx
	 *            Context the operation was called from.
	 */
	public MivenixNotificationHandler( Context ctx ) {
		this.context = ctx;
	}

	/**
	 * Load image for the notification.
	 * 
	 * @param user_id
	 *            Id of the user.
	 * @return The name of the other user.
	 */
	private String loadImage( String user_id ) throws MivenixException {
		MivenixDataStore tds = MivenixDataStore.getInstance();

		if ( tds.getUser( user_id ) == null ) {
			tds.doUser( user_id );
		}

		User user = tds.getUser( user_id );
		if ( user == null )
			throw new MivenixException( "No user " + user_id );

		if ( user != null ) {
			// Retrieve image
			if ( tds.getPicture( user_id ) == null ) {
				URL url = user.getProfilePictureURL( 1 );
				Bitmap profilePicture = URLHelper.loadPictureFromURL( context, url );
				Bitmap storePic = ImageUtility.createThumbnail( profilePicture, 250 );
				// The original is recycled only when createThumbnail returned a different bitmap.
				// Otherwise the cached picture would be recycled.
				if ( profilePicture != storePic ) {
					profilePicture.recycle();
				}
				tds.setPicture( user_id, storePic );
			}
		}
		return user.getFirstName();
	}

	/**
	 * This function returns when there is a active video call.
	 * 
	 * @return true or false
	 */
	private boolean isNotificationBlocked() {
		// Matching is by substring of the current activity name. While a video call screen is
		// open, in-app banners and incoming call screens are suppressed.
		String currentActivity = MivenixDataStore.getInstance().getActivityName();
		return currentActivity != null && ( currentActivity.contains( "VideoCallInOut" ) || currentActivity.contains( "VideoChat" ) );
	}

	/**
	 * This function set the title of the notification.
	 * 
	 * @param title
	 *            Title of the notification.
	 */
	public void setTitle( String title ) {
		this.title = title;
	}

	/**
	 * This function set the content of the notification.
	 * 
	 * @param content
	 *            Content of the notification.
	 */
	public void setContent( String content ) {
		this.content = content;
	}

	/**
	 * This function marks that the notification is handled via the login activity.
	 * 
	 * @param status
	 *            Via the login activity or not.
	 */
	private void setViaLoginActivity( boolean status ) {
		this.viaLoginActivity = status;
	}

	/**
	 * Create new bundle.
	 * 
	 * @param notify
	 *            Notification type.
	 * @param message
	 *            Message object.
	 * @param extra
	 *            Extra info.
	 * @param timestamp
	 *            Timestamp of the notification.
	 */
	private void createBundle( String notify, JSONObject message, String extra, String timestamp ) {
		// Every LoginActivity hand-off uses these keys. Non-video types pass "0" as the timestamp.
		bundle = new Bundle();

		bundle.putString( "data", message.toString() );
		bundle.putString( "type", notify );
		bundle.putString( "extra", extra );
		bundle.putString( "vidcallexpired", timestamp );
	}

	/**
	 * Handle new match notifications.
	 * 
	 * @param message
	 *            JSONObject with the message.
	 * @param appInFocus
	 *            Whether the app is in the foreground.
	 */
	public void notifyNewMatch( JSONObject message, boolean appInFocus ) {
		// In focus and logged in with no restart pending, this shows an in-app banner or a system
		// notification. When not logged in it goes through LoginActivity. Otherwise it opens the
		// match screen directly.
		if ( MivenixNotification.isEnabled( context, "new_matches" ) == true ) {
			if ( title == null )
				title = context.getString( R.string.newMatch );
			if ( StringUtils.isEmpty( content ) )
				content = context.getString( R.string.newMatchMsg );

			if ( MivenixDataStore.getInstance().isLoggedIn() && !MivenixDataStore.getInstance().getRestartApp() && appInFocus ) {
				// Logged in
				try {
					final String matchId = JSONUtil.getString( "matchId", message );
					final String userId = JSONUtil.getString( "userId", message );

					Match newMatch = mivenixDataStore.getMatch( matchId );

					// If the match is still missing after fetching, the notification is dropped
					// without any message.
					if ( newMatch == null ) {
						mivenixDataStore.doGetMatch( matchId );
						newMatch = mivenixDataStore.getMatch( matchId );
						if ( newMatch == null )
							return;
					}
					// Users swiped recently get no notification at all.
					if (!MivenixDataStore.getInstance().isRecentlySwiped(userId)) {
						
						// The push brought no text of its own, so the match's status takes the default's place.
						if ( context.getString( R.string.newMatchMsg ).equals( content ) ) {
							content = StringUtils.isEmpty( newMatch.getStatus() ) ? context.getString( R.string.newMatchMsg ) : newMatch.getStatus();
						}
						final Activity act = MivenixDataStore.getInstance().getCurrentActivity();
	
						if ( act != null && !act.isFinishing() ) {
							if (!isNotificationBlocked()) {
								// The name and picture load in the background. The activity is
								// checked again in onPostExecute because it may have finished
								// during the load.
								new AsyncTask<String, Void, String>() {
									@Override
									protected String doInBackground( String... params ) {
										String name = null;
										try {
											name = loadImage( params[0] );
	
										} catch ( MivenixException e ) {
											new MivenixResult( e );
										}
										return name;
									}
	
									@Override
									protected void onPostExecute( String name ) {
	
										if ( name != null && act != null && !act.isFinishing() && !isCancelled() ) {
											NotificationManager nm = new NotificationManager( act, R.id.appbar );
											nm.set( 0, userId, matchId, name, content ).show();
										}
									}
								}.execute( userId );
							}
						} else {
							// Not in focus
							new MivenixNotification( context ).create( title, content ).intent( YouHaveAMatchActivity.class, Intent.FLAG_ACTIVITY_NO_HISTORY, "id", newMatch.getUserId(), "matchId", newMatch.getId() ).send( false );
						}
						
					}
				} catch ( MivenixException e ) {
					new MivenixResult( e );
				}
			} else if ( !MivenixDataStore.getInstance().isLoggedIn() ) {
				// Not logged in yet.
				setViaLoginActivity( true );
				createBundle( "newMatch", message, null, "0" );
				new MivenixNotification( context ).openIntent( LoginActivity.class, bundle );
			} else {
				// Reached when logged in but either out of focus or with a restart pending.
				Bundle bun = new Bundle();
				bun.putString( "id", JSONUtil.getString( "userId", message ) );
				bun.putString( "matchId", JSONUtil.getString( "matchId", message ) );
				new MivenixNotification( context ).openIntent( YouHaveAMatchActivity.class, bun );
			}
		}
	}

	/**
	 * A mute is a true boolean stored under the user id in "preferences". sentBy is preferred and
	 * userId is the fallback. When both are empty, the user is never muted.
	 */
	private boolean isMuted( JSONObject message ) {
		String user_id = JSONUtil.getString( "sentBy", message );
		if ( StringUtils.isEmpty( user_id ) ) {
			user_id = JSONUtil.getString( "userId", message );
		}

		if ( !StringUtils.isEmpty( user_id ) ) {
			SharedPreferences settings = context.getSharedPreferences( "preferences", Context.MODE_PRIVATE );
			if ( settings.getBoolean( user_id, false ) == true ) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Handle new chat notifications.
	 * 
	 * @param message
	 *            JSONObject with the message.
	 * @param appInFocus
	 *            Whether the app is in the foreground.
	 * @param isCheersReservation
	 *            Whether the message is a cheers reservation.
	 */
	public void notifyNewChat( JSONObject message, boolean appInFocus, boolean isCheersReservation ) {

		// Muting a user suppresses both chat and video alerts, and both share the
		// "new_notifications" setting.
		if ( isMuted( message ) == false && MivenixNotification.isEnabled( context, "new_notifications" ) == true ) {
			if ( title == null )
				title = context.getString( R.string.newChatMsg );
			if ( StringUtils.isEmpty( content ) )
				if ( isCheersReservation ) {
					content = context.getString( R.string.newCheersReservationContent );
				} else {
					content = context.getString( R.string.newChatMsgContent );
				}

			if ( MivenixDataStore.getInstance().isLoggedIn() && !MivenixDataStore.getInstance().getRestartApp() && appInFocus ) {
				// Logged in
				final String userId = JSONUtil.getString( "userId", message );
				final String matchId = JSONUtil.getString( "matchId", message );

				// If we are already chatting with this user, don't bother.
				String chattingWith = MivenixDataStore.getInstance().getChatWith();
				// Compared against the user id. The video path compares against the room id
				// instead.
				if ( !StringUtils.isEmpty( chattingWith ) && chattingWith.equals( userId ) )
					return;

				final Activity act = MivenixDataStore.getInstance().getCurrentActivity();
				if ( act != null && !act.isFinishing() ) {
					if (!isNotificationBlocked()) {
						new AsyncTask<String, Void, String>() {
							@Override
							protected String doInBackground( String... params ) {

								String name = null;
								try {
									name = loadImage( params[0] );
								} catch ( MivenixException e ) {
									new MivenixResult( e );
								}
								return name;
							}
	
							@Override
							protected void onPostExecute( String name ) {
								if ( name != null && act != null && !act.isFinishing() && !isCancelled() ) {
									NotificationManager nm = new NotificationManager( act, R.id.appbar );
									nm.set( 1, userId, matchId, name, content ).show();
								}
							}
						}.execute( userId );
					}
				} else {
					// Not in focus
					new MivenixStartChatTask( context ).execute( matchId, userId );
				}
			} else if ( !MivenixDataStore.getInstance().isLoggedIn() ) {
				// Not logged in yet.
				setViaLoginActivity( true );
				// For chats the resolved content travels as "extra".
				createBundle( "newMessage", message, content, "0" );
				new MivenixNotification( context ).openIntent( LoginActivity.class, bundle );
			} else {
				Bundle bun = new Bundle();
				bun.putString( "id", JSONUtil.getString( "userId", message ) );
				bun.putString( "matchId", JSONUtil.getString( "matchId", message ) );
				new MivenixNotification( context ).openIntent( ChatActivity.class, bun );
			}
		}
	}

	/**
	 * Handle new video call notifications.
	 * 
	 * @param message
	 *            JSONObject with the message.
	 * @param timestamp
	 *            Time the notifications is created.
	 * @param appInFocus
	 *            Whether the app is in the foreground.
	 */
	public void notifyNewVideoChat( JSONObject message, long timestamp, boolean appInFocus ) {
		if ( isMuted( message ) == false && MivenixNotification.isEnabled( context, "new_notifications" ) == true ) {
			if ( title == null )
				title = context.getString( R.string.newVideo );
			if ( StringUtils.isEmpty( content ) )
				content = "";

			if ( MivenixDataStore.getInstance().isLoggedIn() && !MivenixDataStore.getInstance().getRestartApp() && appInFocus ) {
				// Logged in

				String userId = JSONUtil.getString( "userId", message );
				String matchId = JSONUtil.getString( "matchId", message );

				// If an activity is open, send the message to a new call in / out.
				if ( MivenixDataStore.getInstance().getCurrentActivity() != null ) {
					if (!isNotificationBlocked()) {
						Intent intent = new Intent( context, VideoCallInOutActivity.class );
						intent.putExtra( "matchId", matchId );
						intent.putExtra( "id", userId );
						intent.putExtra( "vidcallout", "false" );
						intent.putExtra( "vidcallexpired", String.valueOf( timestamp ) );
						intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
						context.startActivity( intent );
					}
				} else {
					// Otherwise put up a notification
					VideoMatch vidMatch = new VideoMatch( message, timestamp );

					// If we are already chatting with this user, don't bother.
					String chattingWith = MivenixDataStore.getInstance().getVideoChatWith();
					if ( !StringUtils.isEmpty( chattingWith ) && chattingWith.equals( vidMatch.getRoomId() ) )
						return;

					new MivenixStartVideoTask( context, vidMatch ).execute();
				}
			} else if ( !MivenixDataStore.getInstance().isLoggedIn() ) {
				// Not logged in yet.
				setViaLoginActivity( true );
				// The call timestamp is passed as the "vidcallexpired" string.
				createBundle( "newVideo", message, null, String.valueOf( timestamp ) );
				new MivenixNotification( context ).openIntent( LoginActivity.class, bundle );
			} else {
				// Handle in background.
				Bundle bun = new Bundle();
				bun.putString( "id", JSONUtil.getString( "userId", message ) );
				bun.putString( "matchId", JSONUtil.getString( "matchId", message ) );
				bun.putString( "vidcallout", "false" );
				bun.putString( "vidcallexpired", String.valueOf( timestamp ) );
				new MivenixNotification( context ).openIntent( VideoCallInOutActivity.class, bun );
			}
		}
	}

	/**
	 * Handles new video notifications.
	 */
	private class MivenixStartVideoTask extends AsyncTask<Void, Void, NotificationResult> {
		/**
		 * Builds the system notification for an incoming call, loading the sender and match if
		 * they are not cached.
		 */
		private MivenixDataStore tds = MivenixDataStore.getInstance();
		private VideoMatch msg;
		private Context context;

		/**
		 * Constructor for the start video task.
		 * 
		 * @param ctx
		 *            Context the process is called from.
		 * @param vm
		 *            VideoMatch object from Server.
		 */
		public MivenixStartVideoTask( Context ctx, VideoMatch vm ) {
			this.context = ctx;
			this.msg = vm;
		}

		@Override
		protected NotificationResult doInBackground( Void... params ) {
			NotificationResult ret = null;

			User user = tds.getUser( msg.getSentBy() );
			Me me;
			try {
				me = tds.getMe();
				if ( me == null ) {
					me = tds.doMe();
					if ( me == null ) {
						throw new MivenixException( "No me object" );
					}
				}

				// A call addressed to another account yields null, so no notification is shown.
				if ( !me.getId().equals( msg.getSentTo() ) ) {
					// Send to incorrect user (How did you get here )
					return null;
				}

				if ( user == null ) {
					tds.doUser( msg.getSentBy() );
					user = tds.getUser( msg.getSentBy() );
					if ( user == null ) {
						throw new MivenixException( "No such user " + msg.getSentBy() );
					}

				}

				Match match = tds.getMatch( msg.getRoomId() );

				if ( match == null ) {
					// get match to see what is going on
					tds.doGetMatch( msg.getRoomId() );
					match = tds.getMatch( msg.getRoomId() );
					if ( match == null ) {
						throw new MivenixException( "No such match " + msg.getRoomId() );
					}
				}

				// Key/value pairs are read back by index in onPostExecute: 0 is matchId, 1 is id.
				// title and content come from the outer handler.
				ret = new NotificationResult( user, msg, title, content, "matchId", msg.getRoomId(), "id", msg.getSentBy() );

			} catch ( MivenixException e ) {
				new MivenixResult( e );
			}
			return ret;
		}

		@Override
		protected void onPostExecute( NotificationResult result ) {
			if ( result != null ) {
				String theTitle = result.getTitle();
				String theContent = result.getContent();
				String key0 = result.getKey( 0 );
				String arg0 = result.getValue( 0 );
				String key1 = result.getKey( 1 );
				String arg1 = result.getValue( 1 );
				// send(true) removes the call notification after 50 seconds. The original
				// timestamp travels as "vidcallexpired".
				new MivenixNotification( context ).create( theTitle, theContent ).intent( VideoCallInOutActivity.class, Intent.FLAG_ACTIVITY_NO_HISTORY, key0, arg0, key1, arg1, "vidcallexpired", String.valueOf( msg.getTimestamp() ) ).send( true );
			}
		}
	}

	/**
	 * Handles the start chat action.
	 */
	private class MivenixStartChatTask extends AsyncTask<String, Void, NotificationResult> {
		private MivenixDataStore tds = MivenixDataStore.getInstance();
		private Context context;

		/**
		 * Constructor for the start chat task.
		 * 
		 * @param ctx
		 *            Context the process is called from.
		 */
		public MivenixStartChatTask( Context ctx ) {
			this.context = ctx;
		}

		@Override
		protected NotificationResult doInBackground( String... params ) {
			NotificationResult ret = null;

			String matchId = params[0];
			String userId = params[1];

			Me me;
			try {
				me = tds.getMe();
				if ( me == null ) {
					me = tds.doMe();
					if ( me == null ) {
						throw new MivenixException( "No me object" );
					}
				}

				// Messages whose userId is the own account id are dropped.
				if ( me.getId().equals( userId ) ) {
					// Send to incorrect user (How did you get here )
					return null;
				}

				User user = tds.getUser( userId );

				if ( user == null ) {
					tds.doUser( userId );
					user = tds.getUser( userId );
					if ( user == null ) {
						throw new MivenixException( "No such user " + userId );
					}

				}

				Match match = tds.getMatch( matchId );

				if ( match == null ) {
					// get match to see what is going on
					tds.doGetMatch( matchId );
					match = tds.getMatch( matchId );
					if ( match == null ) {
						throw new MivenixException( "No such match " + matchId );
					}
				}

				ret = new NotificationResult( user, match, MivenixNotificationHandler.this.title, MivenixNotificationHandler.this.content, "id", user.getId(), "matchId", match.getId() );

			} catch ( MivenixException e ) {
				new MivenixResult( e );
			}
			return ret;
		}

		@Override
		protected void onPostExecute( NotificationResult result ) {

			if ( result != null ) {
				String theTitle = result.getTitle();
				String theContent = result.getContent();
				String key0 = result.getKey( 0 );
				String key1 = result.getKey( 1 );
				String arg0 = result.getValue( 0 );
				String arg1 = result.getValue( 1 );
				// Flags of 0 add nothing beyond REORDER_TO_FRONT and NO_ANIMATION. The chat
				// notification stays until tapped.
				new MivenixNotification( context ).create( theTitle, theContent ).intent( ChatActivity.class, 0, key0, arg0, key1, arg1 ).send( false );
			}
		}
	}
}
