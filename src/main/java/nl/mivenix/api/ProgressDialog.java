package nl.mivenix.api;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/** A plain spinner shown while a request runs. */
public class ProgressDialog extends Dialog {
	public ProgressDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);
		setContentView(new ProgressBar(context));
	}
}
