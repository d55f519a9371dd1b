package nl.mivenix.log;

import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;

/**
 * print and error both go only to the Firebase crash log. debug goes only to logcat under the tag
 * "nl.mivenix".
 */
public class Logger {
		
	public static void print(String message) {	
		FirebaseCrash.log(message);
	}
		
	public static void error(String message) {	
		FirebaseCrash.log(message);
	}
	
	public static void debug(String message) {
		Log.d("nl.mivenix", message);
	}
}
