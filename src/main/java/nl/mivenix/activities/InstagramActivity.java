/*
 * Runs Instagram's authorization page in a WebView and watches each navigation for the app's
 * redirect address. A redirect carrying a code starts a background task with the code and that
 * same redirect address. The task's onPostExecute then closes the screen with RESULT_OK on a null
 * result, or shows a fatal error dialog otherwise. A redirect without a code closes the screen as
 * cancelled.
 */
package nl.mivenix.activities;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import nl.mivenix.R;
import nl.mivenix.api.Mivenix;
import nl.mivenix.tasks.MivenixConnectInstagramTask;
import nl.mivenix.tasks.MivenixResult;
import nl.mivenix.tasks.MivenixTaskInterface;
import nl.mivenix.util.DialogError;
import nl.mivenix.util.StringUtils;

/**
 * Instagram sign-in in a WebView. When the sign-in page sends the browser on to the redirect
 * address, the code it carries and that address go to the server (MivenixConnectInstagramTask);
 * the screen then closes with RESULT_OK. A redirect without a code (sign-in refused) cancels.
 */
public class InstagramActivity extends MivenixActivity implements MivenixTaskInterface {
    private static final String AUTHORIZE_URL = "https://api.instagram.com/oauth/authorize/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instagram);

        // One value serves both as the redirect_uri of the authorize URL and as the second
        // argument to the task, so the two always agree.
        final String redirectUrl = StringUtils.merge(Mivenix.MIVENIX_URL, "instagram");

        WebView webView = findViewById(R.id.instagramWeb);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any other address, including Instagram's own sign-in steps, loads normally
                // inside the WebView.
                if (!url.startsWith(redirectUrl)) {
                    return false;
                }
                String code = Uri.parse(url).getQueryParameter("code");
                // With no code parameter, for example when access is refused, nothing goes to the
                // server.
                if (code == null) {
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    new MivenixConnectInstagramTask(InstagramActivity.this).execute(code, redirectUrl);
                }
                // Returning true keeps the WebView from loading the redirect page itself.
                return true;
            }
        });
        webView.loadUrl(StringUtils.merge(AUTHORIZE_URL, "?client_id=", getString(R.string.instagramClientId),
                "&redirect_uri=", Uri.encode(redirectUrl), "&response_type=code"));
    }

    @Override
    public void onPostExecute(MivenixResult result) {
        // A null result is the success case here; any non-null result is shown as a fatal error.
        if (result == null) {
            setResult(RESULT_OK);
            finish();
        } else {
            DialogError.fatal(this, getString(R.string.error), getString(R.string.errorDetail));
        }
    }
}
