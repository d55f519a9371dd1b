/*
 * Wraps an inflated badge layout with two circular image views, a content image and a small
 * indicator on top. create() must run first: until it sets the views, the indicator setters do
 * nothing, and it leaves the indicator hidden.
 */
package nl.mivenix.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import de.hdodenhof.circleimageview.CircleImageView;

import nl.mivenix.R;

public class Badge {

    private final Context context;
    private CircleImageView content;
    private CircleImageView badge;
    /**
     * Written only by setStatus, so it does not follow the visibility that setHeart gives.
     */
    private boolean isVisible;


    public Badge(Context context)
    {
        this.context=context;
    }

    public void setHeart()
    {
        if(badge!=null) {
            badge.setImageResource(R.drawable.nieuwe_match_indicator);
            badge.setVisibility(View.VISIBLE);
        }
    }

    public void setSnowFlake()
    {
        if(badge!=null) {
            // Changes only the image and leaves the indicator's visibility as it is.
            badge.setImageResource(R.drawable.snowflake);
        }
    }

    public View create(int badgeCol, int gravity, int id)
    {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the caller has to attach the returned view.
        View v = layoutInflater.inflate(R.layout.badge, null);
        v.setId(id);

        content =(CircleImageView)v.findViewById(R.id.badge_content);
        badge =(CircleImageView)v.findViewById(R.id.badge);

        setStatus(false);

        return v;
    }

    public CircleImageView getCircleImageView()
    {
        return content;
    }

    public void setStatus(boolean show)
    {
        isVisible=show;
        if(badge!=null) {
            badge.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isVisible()
    {
        return isVisible;
    }

}
