/*
 * Builds an about screen by hand as a vertical LinearLayout whose first child is a padded header
 * ImageView. Each group, item or link call appends one TextView below the last and returns this,
 * so the calls chain. The RTL flag, unlike the font, is read only in create() and applies to the
 * whole page. create() wraps the content in a ScrollView inside a FrameLayout that also holds an
 * empty banner container.
 */
package nl.mivenix.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import mehdi.sakout.aboutpage.Element;

import nl.mivenix.R;

/**
 * Builds the about page: a header image, then items and group titles in the order they are added.
 * Each item or title gets the custom font (from the assets) that was set last before it.
 */
public class AboutPageNC {
    private final Context context;
    private final LinearLayout content;
    private final ImageView image;
    /**
     * Null until setCustomFont is called; rows added earlier get a null typeface, which TextView
     * draws in its default font.
     */
    private Typeface typeFace;
    /**
     * Only stored here; create() applies it once to the whole content.
     */
    private boolean rtl;

    public AboutPageNC(Context context) {
        this.context = context;
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        image = new ImageView(context);
        image.setAdjustViewBounds(true);
        // 24 dp above and below the header image; at density 2.0 that is 48 px each.
        image.setPadding(0, dp(24), 0, dp(24));
        content.addView(image);
    }

    private int dp(int dp) {
        // The cast truncates toward zero: 16 dp at density 1.5 is exactly 24 px, while 5 dp at 1.5
        // gives 7.5, truncated to 7.
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    public AboutPageNC isRTL(boolean value) {
        rtl = value;
        return this;
    }

    public AboutPageNC setCustomFont(String path) {
        typeFace = Typeface.createFromAsset(context.getAssets(), path);
        return this;
    }

    public AboutPageNC setImage(int resId) {
        image.setImageResource(resId);
        return this;
    }

    public AboutPageNC addGroup(String name) {
        TextView tv = new TextView(context);
        tv.setText(name);
        tv.setTypeface(typeFace);
        tv.setTextSize(14);
        // Group titles use the app colour at 14 sp, with more room above (20 dp) than below (4 dp)
        // so each title sits close to the items it heads.
        tv.setTextColor(ContextCompat.getColor(context, R.color.trusticolor));
        tv.setPadding(dp(16), dp(20), dp(16), dp(4));
        content.addView(tv);
        return this;
    }

    public AboutPageNC addItem(final Element element) {
        TextView tv = new TextView(context);
        tv.setText(element.getTitle());
        tv.setTypeface(typeFace);
        tv.setTextSize(16);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setPadding(dp(16), dp(12), dp(16), dp(12));
        // Zero means no colour was set. With an icon, the colour tints the icon and the text keeps
        // its default colour; without one, it colours the text.
        if (element.getColor() != 0 && element.getIconDrawable() == 0) {
            tv.setTextColor(element.getColor());
        }
        if (element.getIconDrawable() != 0) {
            // mutate() gives this row its own drawable state, so the colour filter does not spread
            // to other users of the same icon resource.
            Drawable icon = ContextCompat.getDrawable(context, element.getIconDrawable()).mutate();
            if (element.getColor() != 0) {
                icon.setColorFilter(element.getColor(), PorterDuff.Mode.SRC_IN);
            }
            tv.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            tv.setCompoundDrawablePadding(dp(16));
        }
        // An explicit listener wins over the intent; an element with neither gives a row that does
        // nothing when tapped.
        if (element.getOnClickListener() != null) {
            tv.setOnClickListener(element.getOnClickListener());
        } else if (element.getIntent() != null) {
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        context.startActivity(element.getIntent());
                    } catch (ActivityNotFoundException e) {
                        // no app on this device opens the link
                    }
                }
            });
        }
        content.addView(tv);
        return this;
    }

    /**
     * Shared by the three link methods. It resolves the title and colour resources, sets the icon
     * and an ACTION_VIEW intent for the URL, then goes through addItem so the same tint and click
     * rules apply.
     */
    private AboutPageNC addLink(int title, int icon, int color, String id, String url) {
        Element element = new Element();
        element.setTitle(context.getString(title));
        element.setIcon(icon);
        element.setColor(ContextCompat.getColor(context, color));
        element.setValue(id);
        element.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return addItem(element);
    }

    public AboutPageNC addTwitter(String id) {
        return addLink(R.string.about_twitter, R.drawable.about_icon_twitter, R.color.about_twitter_color, id, "https://twitter.com/" + id);
    }

    public AboutPageNC addInstagram(String id) {
        return addLink(R.string.about_instagram, R.drawable.about_icon_instagram, R.color.about_instagram_color, id, "https://instagram.com/" + id);
    }

    public AboutPageNC addPlayStore(String id) {
        return addLink(R.string.about_play_store, R.drawable.about_icon_google_play, R.color.about_play_store_color, id, "market://details?id=" + id);
    }

    /** The page, with the in-app banner's container (R.id.appbar) over it. */
    public View create() {
        // Call create() once, after all rows are added: content becomes this ScrollView's child,
        // and Android refuses a second parent for the same view.
        ScrollView scrollView = new ScrollView(context);
        content.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        scrollView.addView(content);
        FrameLayout page = new FrameLayout(context);
        page.addView(scrollView);
        FrameLayout appbar = new FrameLayout(context);
        appbar.setId(R.id.appbar);
        // Added after the scroll view, so it draws on top of the page. It spans the full width but
        // is only as tall as whatever is put in it.
        page.addView(appbar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        return page;
    }
}
