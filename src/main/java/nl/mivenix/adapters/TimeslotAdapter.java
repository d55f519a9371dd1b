/*
 * Shows the time slots held by MivenixDataStore and turns a tap into a reservation. A tap marks
 * that row selected, unmarks the previous one and asks for confirmation. On confirm,
 * MivenixReservationTask calls doCheersReservation in the background with the constructor's
 * establishment, product and match ids and the chosen slot's id. On success, or on error code 409,
 * a result dialog opens ChatActivity and finishes the current activities; other errors show a
 * generic error dialog. The selection is the single row view held in lastSelectedItem, resolved
 * through its holder's position.
 */
package nl.mivenix.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import nl.mivenix.R;
import nl.mivenix.activities.CardDeckActivity;
import nl.mivenix.activities.ChatActivity;
import nl.mivenix.api.ProgressDialog;
import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.api.MivenixException;
import nl.mivenix.model.TimeSlot;
import nl.mivenix.model.TimeSlots;
import nl.mivenix.tasks.MivenixResult;
import nl.mivenix.util.DialogError;

/**
 * Lists the slots in MivenixDataStore and lets the user reserve one. Positions index straight into
 * the store's current slot list.
 */
public class TimeslotAdapter extends BaseAdapter {

	/**
	 * Must be an AppCompatActivity: the dialogs are built on it and showResultDialog calls
	 * finishAffinity on it.
	 */
	private AppCompatActivity		           context;
	/**
	 * userId and matchId are passed to ChatActivity after a result; establishmentId, productId and
	 * matchId go into the reservation call.
	 */
	private String                             userId;
	private String                             matchId;
	private String                             establishmentId;
	private String                             productId;
	/**
	 * The selected row of this adapter: a row view whose ViewHolder tag names the slot it shows.
	 */
	private View		                   lastSelectedItem;
	/**
	 * Read on every getCount and getItem call, so rows follow the store's current slot list.
	 */
	private MivenixDataStore                    mivenixDataStore = MivenixDataStore.getInstance();
	private Typeface                           typeFace;
	private LayoutInflater                     vi;

	public TimeslotAdapter(AppCompatActivity context, String userId, String matchId, String establishmentId,  String productId) {
        this.context = context;
		Context tdsContext = MivenixDataStore.getInstance().getContext();
		typeFace = Typeface.createFromAsset(tdsContext.getAssets(), "Montserrat-Light.otf");
		vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.userId = userId;
		this.matchId = matchId;
		this.establishmentId = establishmentId;
		this.productId = productId;

	}

	@Override
	public TimeSlot getItem(int position) {
        // Has no null check, unlike getCount, so it should only be called for positions that
        // getCount reported.
        TimeSlots timeSlots = mivenixDataStore.getTimeslots();
		return timeSlots.get().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

    @Override
	public int getCount() {
        TimeSlots timeSlots = mivenixDataStore.getTimeslots();
        // A store with no slot list counts as empty.
        return timeSlots == null ? 0 : timeSlots.get().size();
    }

    /**
     * Date and time share one colour: timeslot_textcolor for a plain row, trusticolor for the
     * selected one.
     */
    public void updateTextColor(ViewHolder vh, int resourceid) {
        vh.date.setTextColor(ContextCompat.getColor(context, resourceid));
        vh.time.setTextColor(ContextCompat.getColor(context, resourceid));
    }

    /**
     * kalender marks the selected row; kalender_notselected marks every other row.
     */
    public void updateImage(ViewHolder vh, boolean selected) {
        if (selected) {
            vh.image.setImageResource(R.drawable.kalender);
        } else {
            vh.image.setImageResource(R.drawable.kalender_notselected);
        }
    }

	/**
	 * Resolves the selection through the holder's position, the one that view was last
	 * bound to. Returns null before any row is clicked.
	 */
	public TimeSlot getSelectedItem() {
        TimeSlot result = null;
        if (lastSelectedItem != null) {
            ViewHolder vh = (ViewHolder) lastSelectedItem.getTag();
            result = getItem(vh.position);
        }
        return result;
	}

    /**
     * Fills the selected slot's description into the confirmReservationmessage string. Returns
     * null when nothing is selected, and that null keeps the confirm dialog from opening.
     */
    public String getSelectedItemDescription() {
        String reservationDetail = null;
        if (lastSelectedItem != null) {
            ViewHolder vh = (ViewHolder) lastSelectedItem.getTag();
            TimeSlot item = getItem(vh.position);
            String date = item.getTimeSlotDescription();
            reservationDetail = context.getString(R.string.confirmReservationmessage, date);
        }
        return reservationDetail;
    }

    @Override
	public View getView(int position, View contentView, ViewGroup parent) {
		final TimeSlot item = getItem(position);
        ViewHolder vh;
		if(contentView == null) {
			contentView = vi.inflate(R.layout.timeslot_content, null);
			vh = createViewHolder(contentView);
			contentView.setTag(vh);
		} else {
			vh = (ViewHolder) contentView.getTag();
		}
		// Recycled views must point at the slot they now show
		vh.position = position;

        // Each bind draws the row unselected, including the row held in lastSelectedItem; only a
        // click marks a row selected.
        vh.date.setTypeface(typeFace);
        vh.date.setText(item.formatDate());
        vh.time.setTypeface(typeFace);
        vh.time.setText(item.formatTime());

        updateTextColor(vh, R.color.timeslot_textcolor);
        updateImage(vh, false);

        // A new listener is set on each bind; it works from the clicked view's tag, not from this
        // call's position.
        contentView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Clicking the row that is already selected skips the reset, re-highlights it and
				// asks again.
				if(lastSelectedItem != null && lastSelectedItem != v){
					ViewHolder vh = (ViewHolder) lastSelectedItem.getTag();
                    updateImage(vh, false);
                    updateTextColor(vh, R.color.timeslot_textcolor);
				}

				ViewHolder vh = (ViewHolder) v.getTag();
                updateImage(vh, true);
                updateTextColor(vh, R.color.trusticolor);

				// Set the current view to the global one
				lastSelectedItem = v;

                String msg = getSelectedItemDescription();
                // The dialog opens only when slots exist and a description was built.
                if (getCount() != 0 && msg != null) {
                    showConfirmDialog(context, msg, typeFace);
                }
			}
		});
		return contentView;
	}

    private ViewHolder createViewHolder(View v) {
        ViewHolder vh = new ViewHolder();
        vh.date = (TextView) v.findViewById(R.id.textDate);
        vh.time = (TextView) v.findViewById(R.id.textTime);
        vh.image = (ImageView) v.findViewById(R.id.calendar);
        return vh;
    }

    /**
     * The positive button reads the selection when it is pressed, not when the dialog opened, and
     * passes the slot's id as the reservation's timeslot id.
     */
    private AlertDialog showConfirmDialog(final Context ctx, String reservationDetail, Typeface tf) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        AlertDialog dialog = builder
                .setMessage(reservationDetail)
                .setPositiveButton(R.string.confirmReservation,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TimeSlot slot = getSelectedItem();
                                if (slot != null) {
                                    new MivenixReservationTask(context,slot.getId()).execute();
                                }
                            }
                        }
                )
                .setNegativeButton(R.string.cancelReservation,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Nothing todo
                            }
                        }
                )
                .show();
        // Styling runs after show(), once the dialog's views exist.
        DialogError.styleDialog(ctx, dialog, tf);
        return dialog;
    }

    /**
     * Its only button moves on to the chat for userId and matchId, and passes CardDeckActivity as
     * the exitTarget extra.
     */
    private AlertDialog showResultDialog(String message, Typeface tf) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialog = builder
                .setMessage(message)
                .setNeutralButton(R.string.okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(context, ChatActivity.class);
                        intent.putExtra("id", userId);
                        intent.putExtra("matchId", matchId);
                        intent.putExtra("exitTarget", CardDeckActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        // NEW_TASK with CLEAR_TOP starts the chat at the top of a task.
                        // finishAffinity then finishes this activity and those below it in the
                        // same task that share its affinity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);
                        context.finishAffinity();
                    }
                })
                .show();
        DialogError.styleDialog(context, dialog, tf);
        return dialog;
    }

    /**
     * Runs one reservation: a progress dialog on the UI thread, the store call in the background,
     * then a result or error dialog back on the UI thread.
     */
    private class MivenixReservationTask extends AsyncTask<Void, Void, MivenixResult> {
        private Context ctx;
        private String timeslotId;
        private ProgressDialog dialog;
        private MivenixDataStore tds = MivenixDataStore.getInstance();

        public MivenixReservationTask(Context context, String tsId) {
            super();
            this.timeslotId = tsId;
            ctx = context;
        }

        @Override
        protected void onPreExecute() {
            // Show only one progress dialog
            if (dialog == null || !dialog.isShowing()) {
                dialog = new ProgressDialog(ctx);
                dialog.show();
            }
        }

        @Override
        protected MivenixResult doInBackground(Void... params) {
            // A null result means success; a MivenixException is passed to the UI thread as the
            // result instead of being thrown.
            MivenixResult result = null;
            try {
                // timeslotId is the id read from the selection at the moment confirm was pressed.
                tds.doCheersReservation(establishmentId, productId,timeslotId,matchId);
            } catch (MivenixException e) {
                result = new MivenixResult(e);
            }
            return result;
        }

        protected void onPostExecute(MivenixResult result) {
            // The progress dialog is dismissed before either outcome dialog is shown.
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
            if (result == null) {
                showResultDialog(context.getString(R.string.reservationSuccess), typeFace);
            } else {
                // Error code 409 still gets the result dialog, so that path also leads to the
                // chat. Any other error shows the generic error and stays on this screen.
                if (result.getError().getErrorCode() == 409) {
                    showResultDialog(context.getString(R.string.andPoofItsGone), typeFace);
                } else {
                    DialogError.message(context, context.getString(R.string.error), context.getString(R.string.errorDetail));
                }
            }
        }
    }

    private class ViewHolder {
        public TextView date;
        public TextView time;
        public ImageView image;
		/**
		 * Rewritten on every bind, so it names the slot the row currently shows.
		 */
		public int position;
	}
}
