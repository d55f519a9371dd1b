/*
 * Shows the splash layout and hands over to LoginActivity after a short delay, unless the user
 * leaves first.
 */
package nl.mivenix.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import nl.mivenix.R;
import nl.mivenix.api.MivenixDataStore;

public class SplashScreenActivity extends Activity {
    /**
     * Runs the delayed hand-over on the main thread; onDestroy clears what is still pending.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.activity_splash);

        // After 2000 ms, opens LoginActivity, passes on any launch extras, and closes the splash
        // screen, unless the splash screen is gone by then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Bundle extras = getIntent().getExtras();
                final Intent mainIntent = new Intent(SplashScreenActivity.this, LoginActivity.class);
                if (extras != null) {
                    mainIntent.putExtras(extras);
                }
                SplashScreenActivity.this.startActivity(mainIntent);
                SplashScreenActivity.this.finish();
            }
        }, 2000);
    }

    @Override
    public void onBackPressed() {
        // The default back handling still runs, and then the store's restart flag is set.
        super.onBackPressed();
        final MivenixDataStore mivenixDataStore = MivenixDataStore.getInstance();
        mivenixDataStore.setRestartApp(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending runnable, so a splash closed early does not still start LoginActivity.
        handler.removeCallbacksAndMessages(null);
    }
}
