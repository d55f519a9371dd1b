package nl.mivenix.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import nl.mivenix.R;
import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.api.MivenixException;
import nl.mivenix.log.Logger;
import nl.mivenix.model.ChatMessage;
import nl.mivenix.model.ReservationInfo;
import nl.mivenix.util.CheersReservation;
import nl.mivenix.util.PhotoChat;
import nl.mivenix.util.StringUtils;

/**
 * Rows of one chat: a date header when the message carries a date, then a bubble on my side or
 * on the partner's (with the partner's icon) holding the text, the typing indicator, a photo sent
 * as PhotoChat text, or a reservation card.
 */
public class ChatAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<ChatMessage> messages;
    private final Bitmap yourIcon;
    private final Typeface typeFace;

    public ChatAdapter(Context context, ArrayList<ChatMessage> messages, Bitmap yourIcon, Typeface typeFace) {
        this.context = context;
        this.messages = messages;
        this.yourIcon = yourIcon;
        this.typeFace = typeFace;
    }

    public void add(ChatMessage message) {
        messages.add(message);
    }

    /**
     * An older page of history goes on top, in its own (sent) order.
     */
    public void add(ArrayList<ChatMessage> page) {
        messages.addAll(0, page);
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public ChatMessage getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The reservation message whose payload names this reservation, or null.
     */
    public ChatMessage findCheersReservation(String id) {
        for (ChatMessage msg : messages) {
            if (msg.isCheersReservation() && msg.hasPayload() && id.equals(msg.getPayload().getId())) {
                return msg;
            }
        }
        return null;
    }

    private static boolean isCard(ChatMessage msg) {
        return msg.isCheersReservation() || msg.isCheersReservationUpdate();
    }

    /**
     * Card rows are built anew on each bind and never handed back for reuse.
     */
    @Override
    public int getItemViewType(int position) {
        return isCard(getItem(position)) ? IGNORE_ITEM_VIEW_TYPE : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatMessage msg = getItem(position);
        boolean isMe = msg.getIsMe();
        String message = msg.getMessage();
        View row = convertView;
        if (row == null || isCard(msg)) {
            row = LayoutInflater.from(context).inflate(R.layout.chat_message, parent, false);
        }

        TextView date = (TextView) row.findViewById(R.id.chatDate);
        LinearLayout line = (LinearLayout) row.findViewById(R.id.chatLine);
        CircleImageView icon = (CircleImageView) row.findViewById(R.id.chatIcon);
        LinearLayout bubble = (LinearLayout) row.findViewById(R.id.chatBubble);
        TextView text = (TextView) row.findViewById(R.id.chatText);
        ImageView photo = (ImageView) row.findViewById(R.id.chatPhoto);

        // A typing row that stopped without text stays in the list, out of sight.
        boolean empty = !msg.getTyping() && !isCard(msg) && StringUtils.isEmpty(message);
        line.setVisibility(empty ? View.GONE : View.VISIBLE);
        date.setTypeface(typeFace);
        date.setText(msg.getDate());
        date.setVisibility(empty || msg.getTyping() || StringUtils.isEmpty(msg.getDate()) ? View.GONE : View.VISIBLE);

        line.setGravity(isMe ? Gravity.END : Gravity.START);
        icon.setVisibility(isMe || yourIcon == null ? View.GONE : View.VISIBLE);
        icon.setImageBitmap(yourIcon);
        bubble.setBackgroundResource(isMe ? R.drawable.chat_bubble_me : R.drawable.chat_bubble_you);
        text.setTypeface(typeFace);
        text.setTextColor(context.getResources().getColor(isMe ? R.color.white : R.color.black));
        text.setVisibility(View.VISIBLE);
        photo.setVisibility(View.GONE);

        if (isCard(msg)) {
            text.setVisibility(View.GONE);
            View card = createCard(msg);
            if (card == null) {
                line.setVisibility(View.GONE);
            } else {
                bubble.addView(card);
            }
        } else if (msg.getTyping()) {
            text.setText(R.string.typing);
        } else if (!empty && message.startsWith(PhotoChat.MAGIC)) {
            text.setVisibility(View.GONE);
            photo.setVisibility(View.VISIBLE);
            PhotoChat photoChat = new PhotoChat(context).setMessage(String.valueOf(msg.hashCode()), message.substring(PhotoChat.MAGIC.length()));
            Bitmap bitmap = photoChat.getPhoto(context);
            try {
                if (bitmap == null) {
                    bitmap = photoChat.decode().recycle().getPhoto(context);
                }
            } catch (MivenixException ex) {
                Logger.print(ex.getMessage());
            }
            photo.setImageBitmap(bitmap);
        } else {
            text.setText(message);
        }
        return row;
    }

    /**
     * The invitation card, or the status card of an update, for the reservation the message names;
     * null while its details are missing or its match is unknown.
     */
    private View createCard(ChatMessage msg) {
        MivenixDataStore tds = MivenixDataStore.getInstance();
        ReservationInfo info = tds.getReservationInfo(msg.getPayload().getId());
        CheersReservation card = new CheersReservation(context, msg, typeFace);
        if (info == null || card.isInvalid()) {
            return null;
        }
        // Mine when I made the reservation.
        boolean isMine = tds.getMe().getId().equals(info.getCreatedBy());
        if (msg.isCheersReservation()) {
            card.createCheersInvitation(isMine, msg.getIsMe(), info);
        } else {
            card.update(isMine, msg.getIsMe(), info);
        }
        return card.getView();
    }
}
