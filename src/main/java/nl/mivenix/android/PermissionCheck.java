/*
 * Reports whether each runtime permission the caller flags is already granted, checking against
 * the application context; it never asks the user for any.
 */
package nl.mivenix.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

public class PermissionCheck {
    private Context ctx;
    private AppCompatActivity activity;


    public PermissionCheck(AppCompatActivity act) {
        ctx = act.getApplicationContext();
        activity = act;

    }

    private boolean hasPermission(String manifestPermission) {
        int result = ContextCompat.checkSelfPermission(ctx, manifestPermission);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        return false;

    }

    public boolean checkPermissions(boolean camera, boolean audio, boolean read, boolean write, boolean loc) {
        // A flag that is false passes its clause with no check, so all flags false gives true.
        // Example: camera and loc true with only camera granted gives false, and the && chain
        // stops at the first missing one.
        return (((camera && hasPermission(android.Manifest.permission.CAMERA)) || !camera)
                && ((audio && hasPermission(android.Manifest.permission.RECORD_AUDIO)) || !audio)
                && ((write && hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) || !write)
                && ((read && hasPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)) || !read)
                && ((loc && hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)) || !loc));
    }
}
