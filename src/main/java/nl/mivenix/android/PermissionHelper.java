/*
 * Asks the user for the runtime permissions a caller needs and then judges the result. The
 * constructor checks each flagged permission and keeps those not yet granted; applyPermissions
 * shows a yes/no dialog naming them and, on yes, requests them with code 100. The activity must
 * forward its result callback to onRequestPermissionsResult, which tells whether every required
 * permission is granted.
 */
package nl.mivenix.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.mivenix.R;
import nl.mivenix.api.MivenixException;

public class PermissionHelper {
    /**
     * Manifest names still to request, in the order the constructor checked them.
     */
    private List<String> permissionsList;
    /**
     * Maps a manifest name to its display title for the dialog; HashMap order decides the order
     * the titles appear in.
     */
    private HashMap<String, String> permissionsNeeded;
    private Context ctx;
    private AppCompatActivity activity;
    /**
     * Request code sent with requestPermissions; onRequestPermissionsResult accepts only this one.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 100;

    private boolean needCamera;
    private boolean needAudio;
    private boolean needWrite;
    private boolean needRead;
    private boolean needGPS;

    public PermissionHelper(AppCompatActivity act, boolean camera, boolean audio, boolean read, boolean write, boolean loc) {
        permissionsList = new ArrayList<String>();
        permissionsNeeded = new HashMap<String, String>();
        ctx = act.getApplicationContext();
        activity = act;

        if (camera) addPermission(android.Manifest.permission.CAMERA, ctx.getResources().getString(R.string.camera));
        if (audio) addPermission(android.Manifest.permission.RECORD_AUDIO, ctx.getResources().getString(R.string.audio));
        if (write) addPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, ctx.getResources().getString(R.string.write_external_storage));

        if (read)
            addPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE, ctx.getResources().getString(R.string.read_external_storage));
        if (loc) addPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, ctx.getResources().getString(R.string.gpslocation));

        needCamera = camera;
        needAudio = audio;
        needWrite = write;
        needRead = read;
        needGPS = loc;
    }

    /**
     * Calls the list overload, which appends the permission to permissionsList when it is missing,
     * and records the title only in that case, so both collections hold the same missing
     * permissions.
     */
    private void addPermission(String manifestPermission, String title) {
        if (!addPermission(permissionsList, manifestPermission))
            permissionsNeeded.put(manifestPermission, title);
    }

    /**
     * With nothing missing, no dialog shows. Example with missing titles A, B, C: the grantme
     * text, then A, B, the and string, C, and a question mark; a single title gives the grantme
     * text, A and a question mark.
     */
    public void applyPermissions() {
        if (permissionsNeeded.size() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(ctx.getResources().getString(R.string.grantme)).append(" ");

            int last = permissionsNeeded.size();
            int i = 0;
            for (String manifestPermission : permissionsNeeded.keySet()) {
                i++;
                // The last of two or more titles is joined by the and string, and every other
                // title after the first by a comma.
                if (i == last && i != 1)
                    sb.append(" ").append(ctx.getString(R.string.and)).append(" ");
                else if (i != 1)
                    sb.append(", ");

                sb.append(permissionsNeeded.get(manifestPermission));

            }
            sb.append("?");
            String message = sb.toString();
            showMessageOKCancel(message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Runs only when the user taps yes; the no button has a null listener, so the
                    // dialog closes and nothing is requested.
                    ActivityCompat.requestPermissions(activity, permissionsList.toArray(new String[permissionsList.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                }
            });

        }
        // Only the titles are cleared, so a second call shows no dialog, while permissionsList
        // keeps its entries for the listener.
        permissionsNeeded.clear();

    }

    /**
     * Returns true when the permission is already granted; only a missing permission is added to
     * the list.
     */
    private boolean addPermission(List<String> permissionsList, String manifestPermission) {
        int result = ContextCompat.checkSelfPermission(ctx, manifestPermission);
        boolean hasPermission = false;
        if (result != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(manifestPermission);
        } else
            hasPermission = true;
        return hasPermission;
    }

    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(ctx.getString(R.string.yes), okListener)
                .setNegativeButton(ctx.getString(R.string.no), null)
                .create()
                .show();
    }

    public boolean onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) throws MivenixException {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
                boolean hasPermission = true;
                Map<String, Integer> perms = new HashMap<String, Integer>();
                // Required permissions are pre-filled with their current state, so one that was
                // granted before needs no result, and an interrupted request (empty results) counts
                // as denied.
                if (needRead)
                    perms.put(android.Manifest.permission.READ_EXTERNAL_STORAGE, ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.READ_EXTERNAL_STORAGE));
                if (needWrite)
                    perms.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.WRITE_EXTERNAL_STORAGE));
                if (needAudio)
                    perms.put(android.Manifest.permission.RECORD_AUDIO, ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.RECORD_AUDIO));
                if (needCamera)
                    perms.put(android.Manifest.permission.CAMERA, ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.CAMERA));
                // Results from the callback overwrite the pre-filled states, and any permission
                // named there counts even if it was not flagged.
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);

                // One entry that is not granted makes the result false. Example: camera and audio
                // needed, camera granted earlier, results holding only RECORD_AUDIO granted: both
                // entries are granted, so true.
                for (String p : perms.keySet()) {
                    boolean result = perms.get(p) == PackageManager.PERMISSION_GRANTED;
                    if (!result) {
                        hasPermission = false;
                        break;
                    }
                }
                return hasPermission;
            }

            default:
                // Any other request code is not handled here and throws.
                throw new MivenixException("request code not handled");
        }
    }
}
