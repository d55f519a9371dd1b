/*
 * Base screen for the app's activities, built on the shared MivenixDataStore singleton. onCreate
 * prepares Firebase, starts analytics and fetches the data-store socket. Each onResume checks
 * connectivity and registers the socket's default events. Each onPause pauses the socket and
 * removes the GPS listener. Subclasses call requestGPSLocation or requestCameraPermissions to ask
 * for permissions, and setLocationIfPermitted to have location fixes sent in the background by
 * PushLocationTask to the data store's doPutLocation.
 */
package nl.mivenix.activities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.firebase.client.Firebase;

import java.util.List;

import nl.mivenix.R;
import nl.mivenix.android.PermissionHelper;
import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.api.MivenixException;
import nl.mivenix.log.Logger;
import nl.mivenix.util.CommonUtil;
import nl.mivenix.util.DialogError;

public class MivenixActivity extends AppCompatActivity {



    private PermissionHelper permHelper;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The legacy Firebase client needs an Android context before Firebase objects are used, so
        // this runs before the data-store calls below.
        Firebase.setAndroidContext(getApplicationContext());
        MivenixDataStore.getInstance().analyticsStart(this);
        try
        {
            // The returned socket is discarded here, and a failure is only logged; onResume calls
            // getSocket again.
            MivenixDataStore.getInstance().getSocket();
        }
        catch(MivenixException e)
        {
            Logger.print(e.getMessage());
        }

    }

    protected void requestGPSLocation() {
        // Each call builds a new helper that replaces whatever permHelper held before.
        permHelper = new PermissionHelper(this, false, false, false, false, true);

        permHelper.applyPermissions();
    }

    protected void requestCameraPermissions() {
        permHelper = new PermissionHelper(this, true, true, true, true, false);

        permHelper.applyPermissions();
    }

    private LocationManager mLocationManager;
    /**
     * The GPS listener that setLocationIfPermitted registers; onPause removes it, and the
     * subclasses that call setLocationIfPermitted do so again on resume.
     */
    private LocationListener locationListener;

    /**
     * Returns the most accurate cached fix among enabled providers, where a smaller getAccuracy
     * radius wins. For example, fixes of 30 m and 12 m give the 12 m one. Providers with no cached
     * fix are skipped, and the result is null when none has one. Without location permission this
     * throws SecurityException, so callers check permission first, as setLocationIfPermitted does.
     */
    private Location getLastKnownLocation() throws SecurityException{
        mLocationManager = (LocationManager) getApplicationContext()
                .getSystemService(LOCATION_SERVICE);
        List<String> providers = mLocationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            Location l = mLocationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        return bestLocation;
    }

    /**
     * Sends one fix's longitude and latitude to the data store off the main thread. Only params[0]
     * is read, and nothing is reported back to the UI.
     */
    private class PushLocationTask extends AsyncTask<Location, Void, Void> {

        protected PushLocationTask() {

        }

        protected Void doInBackground(Location... params) {
            try
            {
                MivenixDataStore.getInstance().doPutLocation(params[0].getLongitude(), params[0].getLatitude());
            }
            catch(MivenixException e)
            {
            }

            return null;
        }

        protected void onPostExecute(Void results)
        {

        }

    }



    /**
     * Does nothing without fine location permission. Otherwise it asks GPS for updates no more
     * often than every 5 × 60 × 1000 = 300,000 ms and only after a move of 500 m, and pushes each
     * update. It then pushes the best cached fix at once, so a location is sent without waiting
     * for the first update.
     */
    protected void setLocationIfPermitted() {
        if (ContextCompat.checkSelfPermission( this, android.Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED)
        {
            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // A further call replaces the listener of the last one instead of adding another.
            if (locationListener != null) {
                mLocationManager.removeUpdates(locationListener);
            }
            // The listener is stored in the field so that onPause or a later call can remove it.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5 * 60 * 1000, 500, locationListener = new LocationListener() {

                public void onLocationChanged(Location location) {
                    new PushLocationTask().execute(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            });

            final Location locationGPS = getLastKnownLocation();
            if (locationGPS != null)
            {
                new PushLocationTask().execute(locationGPS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With no connection a fatal error dialog is shown, and socket events are not registered.
        if(!CommonUtil.isConnectedToInternet(getApplicationContext()))
            DialogError.fatal(this, getResources().getString(R.string.netprob), getResources().getString(R.string.nointernet));
        else
        {
            try
            {
                // Runs on every resume, including after onPause has paused the socket.
                MivenixDataStore.getInstance().getSocket().registerDefaultEvents();
            }
            catch (MivenixException e)
            {
                Logger.print(e.getMessage());
             }

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MivenixDataStore.getInstance().pauseSocket();
        // Clearing the field after removal means a second pause skips removeUpdates, and a later
        // setLocationIfPermitted registers afresh.
        if (locationListener != null) {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
            locationListener = null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * time is in milliseconds. The Handler binds to the calling thread's looper, so finish runs on
     * that thread once the delay passes.
     */
    public void delayedFinish(int time) {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MivenixActivity.this.finish();
            }
        }, time);
    }


}
