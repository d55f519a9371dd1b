/*
 * Supplies one fixed-size cell per match, each showing a circular photo inside a Badge with the
 * match's title below it. Each getView call points the shared imageView and title fields at the
 * row being bound, so setStatus, which reads imageView, must run only after that assignment. The
 * online border and the muted snowflake are set in place on the row. A MivenixMatchImageTask is
 * then started to fill that row's photo, title and badge for the match.
 */
package nl.mivenix.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import nl.mivenix.R;
import nl.mivenix.android.Badge;
import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.model.Match;
import nl.mivenix.model.Matches;
import nl.mivenix.tasks.MivenixMatchImageTask;
import nl.mivenix.util.CommonUtil;

/**
 * Adapter that displays the matches.
 *
 */
public class MatchesAdapter extends BaseAdapter {

    /**
     * Used for resources, for the private "preferences" store, and for the cells and tasks built
     * here.
     */
    private Context              context;
    /**
     * Held by reference; every count and item lookup reads its current list, so positions follow
     * any change made to it.
     */
    private Matches              matches;
    private Typeface             typeFace;
    /**
     * title and imageView point at the title and photo of whichever row getView bound last; they
     * carry no per-row meaning between calls.
     */
    private TextView             title;
    private CircleImageView      imageView;

    /**
     * Both typefaces come from the assets of the data store's context, not the passed one, so
     * MivenixDataStore must already hold a context when an adapter is built.
     */
    public MatchesAdapter(Context context, Matches matches) {
        super();
        this.context = context;
        this.matches = matches;
        Context tdsContext = MivenixDataStore.getInstance().getContext();
        typeFace = Typeface.createFromAsset(tdsContext.getAssets(), "Montserrat-Light.otf");
    }

    @Override
    public int getCount() {
        return matches.get().size();
    }

    @Override
    public Match getItem(int position) {
        return matches.get().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the match's hashCode, not from its position, so it follows the Match's
        // own hashing.
        return matches.get().get(position).hashCode();
    }

    /**
     * Status "online" gets a green border of width 5; any other status gets width 0, which also
     * clears the border a recycled photo kept from an online match.
     */
    private void setStatus(Match item) {
        String status = item.getStatus();
        if ("online".equals(status)) {
            imageView.setBorderColor(context.getResources().getColor(R.color.green));
            imageView.setBorderWidth(5);
        } else {
            imageView.setBorderWidth(0);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Match item = matches.get().get(position);
        // Mute flags are kept here as one boolean per user id.
        SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        RelativeLayout container = null;

        // A new row makes its Badge and keeps it as the badge view's tag; a recycled row takes
        // its own Badge, photo and title back from its views.
        Badge badge = new Badge(context);

        /*
         * If the convertView is null, we have to initialize it and
         * all containing items.
         */
        if (convertView == null) {
            // The cell size comes from CommonUtil, so every new cell gets the same width and
            // height.
            container = new RelativeLayout(context);
            AbsListView.LayoutParams containerParams =
                    new AbsListView.LayoutParams(
                            CommonUtil.getMatchWidth(context.getResources()),
                            CommonUtil.getMatchHeight(context.getResources()));
            container.setLayoutParams(containerParams);

            View backgroundView = badge.create(context.getResources().getColor(R.color.matchIsNew), 1, position);
            backgroundView.setTag(badge);
            // imageView must be assigned before setStatus below reads it.
            imageView = badge.getCircleImageView();
            setStatus(item);

            RelativeLayout.LayoutParams relativeParams =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The badge view is sized to the thumbnail dimensions and centred by the rule below.
            relativeParams.width = CommonUtil.getThumbWidth(context.getResources());
            relativeParams.height = CommonUtil.getThumbHeight(context.getResources());
            // Center align the backgroundview inside the container
            relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

            title = new TextView(context);
            title.setTextColor(context.getResources().getColor(R.color.trusticolor));
            title.setGravity(Gravity.CENTER_HORIZONTAL);
            title.setTypeface(typeFace);
            // getDimension returns pixels, hence the COMPLEX_UNIT_PX unit.
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    title.getResources().getDimension(R.dimen.matchTitle));
            RelativeLayout.LayoutParams relTitleParams =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The title sits under the badge view and is pinned to the cell's bottom edge.
            relTitleParams.addRule(RelativeLayout.BELOW, backgroundView.getId());
            relTitleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // The add order fixes the child indexes that a recycled row relies on: 0 is the badge
            // view, 1 the title.
            container.addView(backgroundView, relativeParams);
            container.addView(title, relTitleParams);
        } else {
            container = (RelativeLayout) convertView;
            // The badge view's id is reset to the row's new position.
            container.getChildAt(0).setId(position);
            badge = (Badge) container.getChildAt(0).getTag();
            // Resets the status flag that the muted branch below sets to true, so a recycled row
            // does not keep it from its previous match.
            badge.setStatus(false);
            imageView = badge.getCircleImageView();
            title = (TextView) container.getChildAt(1);
            setStatus(item);
        }

        // A missing key reads as false, so a user who was never muted gets no snowflake.
        boolean muted = prefs.getBoolean(item.getUserId(), false);
        if (muted) {
            badge.setSnowFlake();
            badge.setStatus(true);
        }

        // The photo size handed to the task is 250 dp converted to pixels for this device.
        MivenixMatchImageTask tmit = new MivenixMatchImageTask(context, imageView, title, badge,
                (int) CommonUtil.convertDpToPixel(context.getResources(), 250));
        tmit.execute(item);
        // The returned cell is tagged with the position it now shows.
        container.setTag(position);
        return container;
    }

}
