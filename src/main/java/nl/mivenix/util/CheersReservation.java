/*
 * Builds and redraws a chat card for a reservation invitation tied to a match. The constructor
 * inflates the layout and looks up the match's user. createCheersInvitation or update then fill
 * the card from a ReservationInfo. The accept and decline buttons lead through a confirm dialog to
 * a background update, and its result redraws the card. Every helper finds its views inside the
 * one inflated root, so each call restyles the same card in place. establishmentName is written by
 * createCheersInvitation and update and read by the caption code, so one of those two must run
 * first.
 */
package nl.mivenix.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import nl.mivenix.R;
import nl.mivenix.activities.CheersActivity;
import nl.mivenix.activities.ViewEstablishmentActivity;
import nl.mivenix.android.Pablo;
import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.api.MivenixException;
import nl.mivenix.model.ChatMessage;
import nl.mivenix.model.Image;
import nl.mivenix.model.Reservation;
import nl.mivenix.model.ReservationInfo;
import nl.mivenix.model.TimeSlot;
import nl.mivenix.tasks.MivenixResult;

// Reservation status codes: 0 = created, 1 = accepted, 2 = declined
public class CheersReservation {

    /**
     * Root of the inflated card. Every findViewById below searches inside it, and its context is
     * used for strings, colours, dialogs and activity starts.
     */
    private View reservation;
    private MivenixDataStore mivenixDataStore = MivenixDataStore.getInstance();
    private String matchId;
    private String userId;
    /**
     * Starts empty so status captions still format when the match is not found and the name is
     * never set.
     */
    private String matchName = "";
    private Typeface typeface;
    /**
     * Set only by the constructor, when the data store has no match for the message's match id.
     */
    private boolean isInvalid;

    /**
     * Resolves match id, user id and first name from the data store once, at construction. When
     * the match is missing, userId stays null and matchName stays empty, and the caller can detect
     * this through isInvalid().
     */
    public CheersReservation(Context ctx, ChatMessage msg, Typeface tf) {
        typeface = tf;
        LayoutInflater lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        reservation = lInflater.inflate(R.layout.cheers_reservation, null);
        matchId = msg.getPayload().getMatchId();
        if (mivenixDataStore.getMatch(matchId) != null) {
            userId = mivenixDataStore.getMatch(matchId).getUserId();
            matchName = mivenixDataStore.getUser(userId).getFirstName();
        } else {
            isInvalid = true;
        }
    }

    public boolean isInvalid() {
        return isInvalid;
    }

    /**
     * The positive button starts the update task. Its status text is "accepted" only when state
     * equals ReservationInfo.ACCEPTED, and any other state sends "declined". The negative button
     * only lets the dialog close. The dialog is returned already shown.
     */
    private AlertDialog showConfirmDialog(final Context ctx, final String accountId, final String id, String message, final int state) {
        AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setMessage(message)
                .setPositiveButton(R.string.confirmReservation, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new MivenixUpdateReservationTask(ctx, state, id).execute(accountId, state == ReservationInfo.ACCEPTED ? "accepted" : "declined");
                    }
                })
                .setNegativeButton(R.string.cancelReservation, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
        // Styling runs after show(), once the dialog's views have been created.
        DialogError.styleDialog(ctx, dialog, typeface);
        return dialog;
    }


    /**
     * Wires both card buttons to the confirm dialog, passing the establishment id as the account
     * id and the reservation id as the payload id. It differs only in message and target state.
     * Both listeners capture reservationInfo, so a later click acts on the info given here.
     */
    private void attachEvents(final ReservationInfo reservationInfo) {
        final String accountId = reservationInfo.getEstablishment().getId();

        ImageView posBut = (ImageView) reservation.findViewById(R.id.positiveButton);
        ImageView negBut = (ImageView) reservation.findViewById(R.id.negativeButton);

        posBut.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showConfirmDialog(reservation.getContext(), accountId, reservationInfo.getId(), reservation.getContext().getString(R.string.confirmAccept), ReservationInfo.ACCEPTED);
            }
        });

        negBut.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showConfirmDialog(reservation.getContext(), accountId, reservationInfo.getId(), reservation.getContext().getString(R.string.confirmDecline), ReservationInfo.DECLINED);
            }
        });


    }

    /**
     * Hides the time slot line for a declined reservation and shows it for every other status. It
     * uses white text when isMe is set and black otherwise, the same colour rule as the rest of
     * the card.
     */
    private void updateTimeslot(int reservationStatus, TimeSlot timeslotData, boolean isMe) {
        TextView timeslot = (TextView) reservation.findViewById(R.id.timeslotInfo);

        if (reservationStatus == ReservationInfo.DECLINED) {
            timeslot.setVisibility(View.GONE);
        } else {
            timeslot.setVisibility(View.VISIBLE);
        }

        timeslot.setTypeface(typeface);
        timeslot.setText(timeslotData.getTimeSlotDescription());

        timeslot.setTextColor(reservation.getContext().getResources().getColor(isMe ? R.color.white : R.color.black));
    }

    /**
     * Requests the image resized to the cheersPictureWidth by cheersPictureHeight dimensions and
     * center-cropped to fill the view. The view is made visible straight after the request is
     * queued, not when the image arrives.
     */
    private void loadImage(Image image) {
        ImageView imgView = (ImageView) reservation.findViewById(R.id.establishmentImage);
        String imageUrl = image.getURLStr();

        Pablo.ruiz().Picasso(reservation.getContext())
                .load(imageUrl)
                .resize((int) reservation.getResources().getDimension(R.dimen.cheersPictureWidth), (int) reservation.getResources().getDimension(R.dimen.cheersPictureHeight))
                .centerCrop()
                .into(imgView);

        showImage(true);
    }


    private void showImage(boolean show) {
        ImageView imgView = (ImageView) reservation.findViewById(R.id.establishmentImage);
        imgView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns null on success and a MivenixResult wrapping the exception on failure. onPostExecute
     * runs on the UI thread and uses that null check to choose between redrawing the card and
     * showing an error.
     */
    private class MivenixUpdateReservationTask extends AsyncTask<String, Void, MivenixResult> {
        /**
         * Runs the status update off the UI thread with the account id and status text passed to
         * execute(), then redraws the card on the UI thread.
         */
        private MivenixDataStore mivenixDataStore = MivenixDataStore.getInstance();
        private String payloadId;
        private Context context;


        public MivenixUpdateReservationTask(Context ctx, int state, String id) {
            payloadId = id;
            context = ctx;
        }

        /**
         * params[0] is the account id and params[1] the status text ("accepted" or "declined"), in
         * the order showConfirmDialog passes them to execute().
         */
        @Override
        protected MivenixResult doInBackground(String... params) {
            try {
                mivenixDataStore.doUpdateReservation(params[0], payloadId, params[1]);
                return null;
            } catch (MivenixException e) {
                return new MivenixResult(e);
            }
        }

        @Override
        protected void onPostExecute(MivenixResult error) {
            if (error == null) {
                // Reads the reservation back from the data store by its id and redraws the card
                // from its status code.
                Reservation r = mivenixDataStore.getReservation(payloadId);
                updateCheersReservation(r);
            } else {
                // A failed update leaves the card as it was and only shows a generic error dialog.
                DialogError.message(context, context.getString(R.string.error), context.getString(R.string.errorDetail));
            }
        }
    }

    /**
     * First resets the card: it clears and hides the status line and hides every button. It then
     * re-shows parts only when neither isMine nor isMe is set. For example, with an ACCEPTED code
     * and both flags false, the accepted text and the button row become visible, while the accept
     * and decline buttons stay gone from the reset. An unknown code leaves everything hidden.
     */
    public void updateCheersCard(int reservationStatus, boolean isMe, boolean isMine) {


        LinearLayout box = (LinearLayout) reservation.findViewById(R.id.buttonrow);
        TextView tv = (TextView) reservation.findViewById(R.id.statusmsg);
        tv.setTypeface(typeface);
        tv.setTextColor(reservation.getResources().getColor(isMe ? R.color.white : R.color.black));
        tv.setText("");
        tv.setVisibility(View.GONE);
        setEnableButtons(false);

        switch (reservationStatus) {
            case ReservationInfo.OPEN:
                if ((!isMine) && (!isMe)) {
                    setEnableButtons(true);
                }
                break;
            case ReservationInfo.ACCEPTED:
                if ((!isMine) && (!isMe)) {
                    tv.setText(reservation.getContext().getString(R.string.accepted));
                    tv.setVisibility(View.VISIBLE);
                    box.setVisibility(View.VISIBLE);
                }
                break;
            case ReservationInfo.DECLINED:
                if ((!isMine) && (!isMe)) {
                    tv.setText(reservation.getContext().getString(R.string.notAccepted));
                    tv.setVisibility(View.VISIBLE);
                    box.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }

        // The caption formats establishmentName into its string, so createCheersInvitation or
        // update must have set it beforehand.
        TextView ts = (TextView) reservation.findViewById(R.id.reservationStatus);
        ts.setTypeface(typeface);

        if (isMine) {
            ts.setText(reservation.getContext().getString(R.string.reservationInvited, establishmentName));
            ts.setVisibility(View.VISIBLE);

            ts.setTextColor(reservation.getResources().getColor(isMe ? R.color.white : R.color.black));
            ts.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getResources().getDimension(R.dimen.cheersCaption));
        } else {

            ts.setText(reservation.getContext().getString(R.string.cheersInvitation, establishmentName));
            ts.setVisibility(View.VISIBLE);

            ts.setTextColor(reservation.getResources().getColor(isMe ? R.color.white : R.color.black));
            ts.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getResources().getDimension(R.dimen.cheersCaption));

        }
    }

    /**
     * Shared between the fill methods, which set it, and the caption code in updateCheersCard and
     * updateStatus, which reads it.
     */
    private String establishmentName;

    /**
     * Picks the caption by side and status. When isMine is set, accepted or declined is reported
     * with the match's first name. Otherwise the "you accepted" or "you declined" text is used. An
     * open or unknown status falls back to the invitation wording with the establishment name. It
     * ends by offering the re-book button for declined reservations.
     */
    public void updateStatus(Context context, int reservationStatus, boolean isMine, boolean isMe) {
        TextView tv = (TextView) reservation.findViewById(R.id.reservationStatus);

        tv.setTypeface(typeface);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getResources().getDimension(R.dimen.cheersCaption));
        tv.setTextColor(context.getResources().getColor(isMe ? R.color.white : R.color.black));
        if (isMine) {
            switch (reservationStatus) {
                case ReservationInfo.ACCEPTED:
                    tv.setText(context.getString(R.string.reservationAccepted, matchName));
                    tv.setVisibility(View.VISIBLE);
                    break;
                case ReservationInfo.DECLINED:
                    tv.setText(context.getString(R.string.reservationDeclined, matchName));
                    tv.setVisibility(View.VISIBLE);
                    break;
                default:
                    tv.setText(context.getString(R.string.reservationInvited, establishmentName));
                    tv.setVisibility(View.VISIBLE);
                    break;
            }
        } else {
            switch (reservationStatus) {
                case ReservationInfo.ACCEPTED:
                    tv.setText(context.getString(R.string.reservationYouAccepted));
                    tv.setVisibility(View.VISIBLE);
                    break;
                case ReservationInfo.DECLINED:
                    tv.setText(context.getString(R.string.reservationYouDeclined));
                    tv.setVisibility(View.VISIBLE);
                    break;
                default:
                    tv.setText(context.getString(R.string.cheersInvitation, establishmentName));
                    tv.setVisibility(View.VISIBLE);
                    break;
            }
        }
        setContextSensitiveButtons(isMe, reservationStatus);
    }


    /**
     * Called only after a successful update. Both flags are passed as false, so the card is drawn
     * as seen by the invitee with black text. An OPEN code would bring the accept and decline
     * buttons back, and ACCEPTED or DECLINED shows the matching status text.
     */
    private void updateCheersReservation(Reservation r) {
        setEnableButtons(false);
        int reservationStatus = r.getStatusCode();
        updateCheersCard(reservationStatus, false, false);
    }

    /**
     * Refreshes an existing card without reloading the image or rewiring the accept and decline
     * buttons. setEnableButtons(false) runs before updateStatus, so the re-book button is hidden
     * first and shown again only for a declined status. establishmentName is set before
     * updateStatus reads it.
     */
    public void update(boolean isMine, boolean isMe, final ReservationInfo reservationInfo) {
        updateTimeslot(reservationInfo.getStatusCode(), reservationInfo.getTimeslot(), isMe);

        setEnableButtons(false);
        establishmentName = reservationInfo.getEstablishment().getName();

        updateStatus(reservation.getContext(), reservationInfo.getStatusCode(), isMine, isMe);


        reservation.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               Intent intent = new Intent(reservation.getContext(), ViewEstablishmentActivity.class);
                                               // REORDER_TO_FRONT brings an existing instance of
                                               // the establishment screen forward instead of
                                               // stacking a new one.
                                               intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                               intent.putExtra("account", reservationInfo.getEstablishment().getId());
                                               intent.putExtra("viewonly", true);
                                               reservation.getContext().startActivity(intent);
                                           }
                                       }
        );

    }

    /**
     * Fills a freshly built card from the reservation info. The order matters: buttons are wired
     * before updateCheersCard decides their visibility, and establishmentName is set just before
     * that call so the caption can use it.
     */
    public void createCheersInvitation(boolean isMine, final boolean isMe, final ReservationInfo reservationInfo) {


        LinearLayout cheersBox = (LinearLayout) reservation.findViewById(R.id.cheersbox);

        // An open invitation not sent by isMe gets the cheersReservation minimum height, and every
        // other case gets cheersReservation2.
        if ((reservationInfo.getStatusCode() == ReservationInfo.OPEN) && (!isMe)) {
            cheersBox.setMinimumHeight((int) cheersBox.getResources().getDimension(R.dimen.cheersReservation));
        } else {
            cheersBox.setMinimumHeight((int) cheersBox.getResources().getDimension(R.dimen.cheersReservation2));
        }

        updateTimeslot(reservationInfo.getStatusCode(), reservationInfo.getTimeslot(), isMe);
        if (!isMine) {
            // Uses the establishment's first image, so an empty image list throws
            // IndexOutOfBoundsException.
            loadImage(reservationInfo.getEstablishment().getImages().get(0));
        } else {
            showImage(false);
        }
        attachEvents(reservationInfo);

        establishmentName = reservationInfo.getEstablishment().getName();

        updateCheersCard(reservationInfo.getStatusCode(), isMe, isMine);

        reservation.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               Intent intent = new Intent(reservation.getContext(), ViewEstablishmentActivity.class);
                                               intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                               intent.putExtra("account", reservationInfo.getEstablishment().getId());
                                               intent.putExtra("viewonly", true);
                                               reservation.getContext().startActivity(intent);
                                           }
                                       }
        );
    }

    /**
     * The inflated card, for the caller to place in its layout.
     */
    public View getView() {
        return reservation;
    }

    /**
     * Acts only on DECLINED. It shows the button row with the accept and decline buttons hidden
     * and a single button whose image depends on isMe. That button opens CheersActivity with the
     * match id and user id, and the user id is null for an invalid card. Other statuses leave the
     * buttons as they are.
     */
    private void setContextSensitiveButtons(boolean isMe, int reservationStatus) {
        if (reservationStatus == ReservationInfo.DECLINED) {
            final LinearLayout box = (LinearLayout) reservation.findViewById(R.id.buttonrow);
            final ImageView positiveButton = (ImageView) reservation.findViewById(R.id.positiveButton);
            final ImageView negativeButton = (ImageView) reservation.findViewById(R.id.negativeButton);
            final ImageView ctxButton = (ImageView) reservation.findViewById(R.id.contextSensitiveButton);
            box.setVisibility(View.VISIBLE);

            positiveButton.setVisibility(View.GONE);
            negativeButton.setVisibility(View.GONE);

            ctxButton.setImageResource(isMe ? R.drawable.zelfreserveren0 : R.drawable.opnieuwreserveren1);
            ctxButton.setVisibility(View.VISIBLE);
            ctxButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(reservation.getContext(), CheersActivity.class);
                    intent.putExtra("matchId", matchId);
                    intent.putExtra("id", userId);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    reservation.getContext().startActivity(intent);
                }
            });
        }
    }

    /**
     * The context-sensitive button is hidden in both branches. true shows the row with accept and
     * decline, and false hides both and the whole row.
     */
    public void setEnableButtons(boolean status) {
        final LinearLayout box = (LinearLayout) reservation.findViewById(R.id.buttonrow);
        final ImageView positiveButton = (ImageView) reservation.findViewById(R.id.positiveButton);
        final ImageView negativeButton = (ImageView) reservation.findViewById(R.id.negativeButton);
        final ImageView ctxButton = (ImageView) reservation.findViewById(R.id.contextSensitiveButton);

        ctxButton.setVisibility(View.GONE);
        if (status) {
            positiveButton.setVisibility(View.VISIBLE);
            negativeButton.setVisibility(View.VISIBLE);
            box.setVisibility(View.VISIBLE);
        } else {
            positiveButton.setVisibility(View.GONE);
            negativeButton.setVisibility(View.GONE);

            box.setVisibility(View.GONE);
        }
    }
}
