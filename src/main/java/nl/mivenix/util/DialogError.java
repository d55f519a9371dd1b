/*
 * Shows error dialogs and styles them. message gives an OK that only closes the dialog, while
 * fatal's dialog cannot be cancelled and finishes the activity on OK. Neither shows anything once
 * the activity is finishing.
 */
package nl.mivenix.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

/** Error dialogs. */
public final class DialogError {
	private DialogError() {
	}

	public static void message(Context context, String title, String message) {
		// Only an Activity context can be checked for finishing; any other context always shows
		// the dialog.
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return;
		}
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/** Shows the error and closes the activity on OK. */
	public static void fatal(final Activity activity, String title, String message) {
		if (activity.isFinishing()) {
			return;
		}
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				}).show();
	}

	/** Sets the typeface on a shown dialog's message and buttons. */
	public static void styleDialog(Context context, AlertDialog dialog, Typeface typeface) {
		// Views the dialog lacks come back null and are skipped, such as a button that was never
		// set.
		TextView message = (TextView) dialog.findViewById(android.R.id.message);
		if (message != null) {
			message.setTypeface(typeface);
		}
		int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
		for (int which : buttons) {
			Button button = dialog.getButton(which);
			if (button != null) {
				button.setTypeface(typeface);
			}
		}
	}
}
