/*
 * Checks that the about page's privacy item opens an outside link and that its third-party item
 * opens the licences screen. The licences screen must show the bundled attribution page, which is
 * checked by reading the asset itself.
 */
package nl.mivenix.activities;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import nl.mivenix.R;
import nl.mivenix.ScreenTest;
import nl.mivenix.Screens;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest extends ScreenTest {

    /**
     * Depth-first search of the view tree for the first TextView whose text equals title exactly;
     * returns null when nothing matches.
     */
    private static TextView item(View v, String title) {
        if (v instanceof TextView && title.equals(((TextView) v).getText().toString())) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = item(((ViewGroup) v).getChildAt(i), title);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void aboutPageLinksOutAndOpensTheLicences() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        View page = about.getWindow().getDecorView();
        item(page, about.getString(R.string.privacy)).performClick();
        assertTrue(Screens.nextActivity(about).getDataString().endsWith("privacy-en-cookiebeleid"));

        item(page, about.getString(R.string.thirdparty)).performClick();
        // nextActivity takes the intent off the started-activity queue, so this second call gets
        // the licences intent rather than the privacy one fired before.
        LicensesActivity licences = Robolectric.buildActivity(LicensesActivity.class, Screens.nextActivity(about)).setup().get();
        WebView web = licences.findViewById(R.id.appbar);
        assertEquals("file:///android_asset/attribution.html", shadowOf(web).getLastLoadedUrl());
        // The asset is read directly because the shadow WebView only records the URL it was asked
        // to load, not the page content.
        String html = IOUtils.toString(licences.getAssets().open("attribution.html"), StandardCharsets.UTF_8);
        assertTrue(html.contains("Picasso") && html.contains("Subsampling Scale Image View"));
    }
}
