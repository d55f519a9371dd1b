/*
 * Shows the attribution page bundled in the app's assets in a WebView, at the smallest text size
 * and with a wide viewport, after starting analytics.
 */
package nl.mivenix.activities;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import nl.mivenix.R;
import nl.mivenix.api.MivenixDataStore;

public class LicensesActivity extends MivenixActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licenses);
        MivenixDataStore tds =MivenixDataStore.getInstance();
        tds.analyticsStart(this);
        WebView wv = (WebView) findViewById(R.id.appbar);
        wv.getSettings().setTextSize(WebSettings.TextSize.SMALLEST);
        wv.getSettings().setUseWideViewPort(true);
        wv.loadUrl("file:///android_asset/attribution.html");
    }
}
