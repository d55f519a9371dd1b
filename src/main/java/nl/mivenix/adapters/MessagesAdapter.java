/*
 * Backs a list of recent message rows, each showing a shortened message text, a profile photo and
 * sender text filled by a MivenixMessageImageTask. The list is held by reference and changed in
 * place by join, update, replace and add. join and update re-sort it by RecentMessage's natural
 * order, while replace and add keep the order given. getView recycles rows through a ViewHolder
 * tag, and each bind resets the click listener, the text and the image task for the message now at
 * that position.
 */
package nl.mivenix.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.mivenix.R;
import nl.mivenix.activities.ChatActivity;
import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.model.RecentMessage;
import nl.mivenix.tasks.MivenixMessageImageTask;
import nl.mivenix.util.CommonUtil;


/**
 * Adapter that displays the recent messages.
 * 
 * 
 */
public class MessagesAdapter extends BaseAdapter {

	/**
	 * getCount and getItem treat a null list as empty; join, update, replace and add need a
	 * non-null list.
	 */
	private List<RecentMessage> msgList;
	private final Context ctx;
	private Typeface typeFace;
	private Typeface senderFace;

	public MessagesAdapter(final Context c, final List<RecentMessage> list) {
		msgList = list;
		ctx = c;
		Context tdsContext = MivenixDataStore.getInstance().getContext();
		typeFace = Typeface.createFromAsset(tdsContext.getAssets(), "Montserrat-Light.otf");
		senderFace = Typeface.createFromAsset(tdsContext.getAssets(), "Montserrat-Regular.otf");
	}

	public int getCount() {
		// Protect against a null message list
		return msgList != null ? msgList.size() : 0;
	}

	public List<RecentMessage> get() {
		return msgList;
	}

	/**
	 * Adds only messages not already present by equals, each at the front, then sorts. Returns
	 * true when at least one was added; an empty input still sorts and returns false.
	 */
	public boolean join(List<RecentMessage> recentMessages) {
		boolean update = false;
		for (RecentMessage rm : recentMessages) {
			if (!msgList.contains(rm)) {
				msgList.add(0, rm);
				update = true;
			}
		}
		Collections.sort(msgList);
		return update;
	}

	@SuppressWarnings("unused")
	private List<RecentMessage> distinct(List<RecentMessage> items) {
		List<RecentMessage> result = new ArrayList<RecentMessage>();
		for (RecentMessage msg : items) {
			if (!result.contains(msg)) {
				result.add(msg);
			}
		}
		return result;
	}

	/**
	 * Replaces each message equal to an incoming one in place and inserts the rest at the front,
	 * then sorts. Returns true for any non-empty input, even if no content changed; an empty input
	 * leaves the list unsorted and returns false.
	 */
	public boolean update(List<RecentMessage> recentMessages) {
		boolean updated = false;
		if (!recentMessages.isEmpty()) {
			for (RecentMessage rm : recentMessages) {
				int i = msgList.indexOf(rm);
				if (i == -1) {
					msgList.add(0, rm);
				} else {
					msgList.set(i, rm);
				}
			}
			Collections.sort(msgList);
			updated = true;
		}
		return updated;
	}

	/**
	 * Keeps the same list object, so a caller holding the reference from get sees the new
	 * contents.
	 */
	public void replace(List<RecentMessage> recentMessages) {
		msgList.clear();
		msgList.addAll(recentMessages);
	}

	@Override
	public RecentMessage getItem(int position) {
		// Protect against a null message list
		return msgList != null ? msgList.get(position) : null;
	}

	/**
	 * Ids are positions, so they shift whenever the list is re-sorted or prepended to.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Builds a preview of about 40 characters, prefixed with the localized "you" string and ": "
	 * when the current user sent the message. offset reserves room for the three-dot suffix plus
	 * that prefix. Example: a 50-character message from the other person gives offset 3, so
	 * substring(0, 37) plus "..." yields 40 characters. Messages of 40 characters or fewer are
	 * shown whole.
	 */
	private String getShortMessage(RecentMessage unreadMsg) {
		int msgLen = unreadMsg.getMessage().length();
		StringBuilder msgSb = new StringBuilder();
		int offset = 3;
		String msg;
		if (unreadMsg.getSentBy().equals(MivenixDataStore.getInstance().getMe().getId())) {
			msgSb.append(ctx.getString(R.string.you));
			msgSb.append(": ");
			// Append and space
			offset += ctx.getString(R.string.you).length() + 1;
		}
		if (msgLen <= 40) {
			msgSb.append(unreadMsg.getMessage());
			msg = msgSb.toString();
		} else {
			msgSb.append(unreadMsg.getMessage().substring(0, 40 - offset));
			msgSb.append("...");
			msg = msgSb.toString();
		}
		return msg;
	}

	public View getView(final int position, View convertView, final ViewGroup parent) {
		final RecentMessage unreadMsg = getItem(position);

		LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ViewHolder vh;
		// isMe decides whose id the chat opens with: the recipient when the current user sent the
		// message, the sender otherwise.
		final boolean isMe = unreadMsg.getSentBy().equals(MivenixDataStore.getInstance().getMe().getId());
		if (convertView == null) {
			// With a null parent the layout root's own layout params are not applied, so the
			// photo's size is set in code right after.
			convertView = vi.inflate(R.layout.user_message, null);
			vh = createViewHolder(convertView);
			convertView.setTag(vh);

			LinearLayout.LayoutParams p =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			p.width = CommonUtil.getThumbWidth(ctx.getResources());
			p.height = CommonUtil.getThumbHeight(ctx.getResources());
			vh.profilePhoto.setLayoutParams(p);

			// The listener captures this call's unreadMsg and isMe, which is why it is set again
			// in the recycled branch.
			convertView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Intent intent = new Intent(ctx, ChatActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.putExtra("id", isMe ? unreadMsg.getSentTo() : unreadMsg.getSentBy());
					intent.putExtra("matchId",unreadMsg.getMatchId());
					ctx.startActivity(intent);
				}
			});

			vh.message.setText(getShortMessage(unreadMsg));
			// The task gets both participants' ids and fills the photo and the sentBy text; the
			// photo's size was set only when the row was first inflated.
			MivenixMessageImageTask tmit = new MivenixMessageImageTask(ctx, vh.profilePhoto, vh.sentBy,
					(int) CommonUtil.convertDpToPixel(ctx.getResources(), 250));
			tmit.execute(new String[] { unreadMsg.getSentBy(), unreadMsg.getSentTo() });
		} else {
			vh = (ViewHolder) convertView.getTag();

			convertView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Intent intent = new Intent(ctx, ChatActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.putExtra("id", isMe ? unreadMsg.getSentTo() : unreadMsg.getSentBy());
					intent.putExtra("matchId",unreadMsg.getMatchId());
					ctx.startActivity(intent);
				}
			});

			vh.message.setText(getShortMessage(unreadMsg));
			MivenixMessageImageTask tmit = new MivenixMessageImageTask(ctx, vh.profilePhoto, vh.sentBy,
					(int) CommonUtil.convertDpToPixel(ctx.getResources(), 250));
			tmit.execute(new String[] { unreadMsg.getSentBy(), unreadMsg.getSentTo() });
		}
		return convertView;
	}

	/**
	 * Appends without sorting or checking for duplicates, unlike join and update.
	 */
	public void add(RecentMessage rm) {
		msgList.add(rm);
	}

	public void add(List<RecentMessage> recentMessages) {
		msgList.addAll(recentMessages);
	}

	private class ViewHolder {
		public ImageView msgIndicator;
		public CircleImageView profilePhoto;
		public TextView message;
		public TextView sentBy;

	}

	/**
	 * The two typefaces and the black message colour are applied once per inflated row; the holder
	 * keeps the lookups, so recycled rows skip findViewById.
	 */
	private ViewHolder createViewHolder(View v) {
		ViewHolder vh = new ViewHolder();
		vh.msgIndicator = (ImageView) v.findViewById(R.id.messageIndicator);
		vh.profilePhoto = (CircleImageView) v.findViewById(R.id.profilePhoto);
		vh.message = (TextView) v.findViewById(R.id.message);
		vh.sentBy = (TextView) v.findViewById(R.id.sentBy);
		vh.message.setTypeface(typeFace);
		vh.sentBy.setTypeface(senderFace);
		vh.message.setTextColor(v.getResources().getColor(R.color.black));
		return vh;
	}
}
