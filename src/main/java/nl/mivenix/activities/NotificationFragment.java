/*
 * Displays a short notification banner, filled from its arguments with a title, a caption and the
 * cached picture of the user it concerns. Tapping it opens YouHaveAMatchActivity for type 0 or
 * ChatActivity for type 1, passing the user and match ids. A Handler removes the fragment 2500 ms
 * after its view is created, and onDestroy cancels that removal if still pending.
 */
package nl.mivenix.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import nl.mivenix.R;
import nl.mivenix.api.MivenixDataStore;

public class NotificationFragment extends Fragment {
    private Handler handler;
    private Runnable delayedRunnable;

    private MivenixDataStore mivenixDataStore = MivenixDataStore.getInstance();
    private String user_id;
    private String match_id;
    private String titleStr;
    private String captionStr;
    private int type;
    private int viewgroup;
    private CircleImageView civ;
    private TextView caption;
    private TextView title;
    private LinearLayout box;

    private void destroyFragment() {
        // Removal is skipped once the activity is gone or finishing. commitAllowingStateLoss lets
        // it run even after the activity has saved its state, when a plain commit would throw.
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().getFragmentManager().beginTransaction().remove(NotificationFragment.this).commitAllowingStateLoss();
        }
    }

    /**
     * The target screen receives the ids under the extra keys "id" and "matchId".
     */
    private void startIntent(Activity from, Class<?> to) {
        Intent i = new Intent(from, to);
        i.putExtra("id", user_id);
        i.putExtra("matchId", match_id);
        startActivity(i);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (container == null) {
            // Without a container no view is built, so no timer or click handler is set up.
            return null;
        }

        Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Light.otf");

        View view = inflater.inflate(R.layout.fragment_notification, container, false);
        civ = (CircleImageView) view.findViewById(R.id.profilePhoto);
        caption = (TextView) view.findViewById(R.id.caption);
        title = (TextView) view.findViewById(R.id.title);
        box = (LinearLayout) view.findViewById(R.id.notification_box);

        // Arguments are required; any type other than 0 or 1 makes a tap do nothing.
        Bundle b = getArguments();
        user_id = b.getString("userId");
        match_id = b.getString("matchId");
        titleStr = b.getString("title");
        captionStr = b.getString("caption");
        type = b.getInt("type");
        viewgroup = b.getInt("viewgroup");

        caption.setTypeface(typeFace);
        title.setTypeface(typeFace);

        caption.setText(captionStr);
        title.setText(titleStr);

        // Without a stored picture the image from the layout stays in place.
        if (mivenixDataStore.getPicture(user_id) != null) {
            civ.setImageBitmap(mivenixDataStore.getPicture(user_id));
        }

        box.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switch (type) {
                    case 0:
                        startIntent(getActivity(), YouHaveAMatchActivity.class);
                        break;
                    case 1:
                        startIntent(getActivity(), ChatActivity.class);
                        break;
                }

            }
        });

        handler = new Handler();
        delayedRunnable = new Runnable() {
            public void run() {
                destroyFragment();
            }
        };
        // The banner is removed 2500 ms after the view is created.
        handler.postDelayed(delayedRunnable, 2500);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // handler is only set when a view was created
        if (handler != null) {
            handler.removeCallbacks(delayedRunnable);
        }
    }
}
