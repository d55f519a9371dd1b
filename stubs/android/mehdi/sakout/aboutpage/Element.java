/*
 * Stand-in for mehdi.sakout.aboutpage.Element (Android About Page), whose one served version is
 * built on androidx and lacks setIcon/setColor: one item of an about page, a title with an icon
 * in a colour, a value, and what a tap does (a click listener or an intent to start).
 */
package mehdi.sakout.aboutpage;

import android.content.Intent;
import android.view.View;

public class Element {
    private String title;
    private String value;
    private int iconDrawable;
    private int color;
    private Intent intent;
    private View.OnClickListener onClickListener;

    public Element setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public Element setValue(String value) {
        this.value = value;
        return this;
    }

    public String getValue() {
        return value;
    }

    public Element setIcon(int iconDrawable) {
        this.iconDrawable = iconDrawable;
        return this;
    }

    public int getIconDrawable() {
        return iconDrawable;
    }

    /** A colour value (not a resource id); 0 leaves the icon as drawn. */
    public Element setColor(int color) {
        this.color = color;
        return this;
    }

    public int getColor() {
        return color;
    }

    public Element setIntent(Intent intent) {
        this.intent = intent;
        return this;
    }

    public Intent getIntent() {
        return intent;
    }

    public Element setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        return this;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }
}
