/*
 * Plays the device's default notification sound once. Any exception from the lookup or playback,
 * such as getRingtone returning null, is swallowed so callers are not interrupted.
 */
package nl.mivenix.util;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

public class RingtoneUtil {

    public static void notify(Context applicationContext) {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(applicationContext, notification);
            r.play();
        } catch (Exception e) {
            //ignore
        }
    }

}
