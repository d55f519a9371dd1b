package nl.mivenix.skylink;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Skylink helpers of the app.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * The connection string for {@code SkylinkConnection.connectToRoom}: the room, the start of its
     * time (UTC) and its length, and a credential over the app key and these, signed with the
     * secret. The secret itself is not in the string.
     *
     * @return {@code <room>/<start>/<hours>?cred=<Base64 HMAC-SHA256 of "key/room/start/hours">}
     */
    public static String getSkylinkConnectionString(String room, String key, String secret, Date start, int hours) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String path = room + "/" + format.format(start) + "/" + hours;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256"));
            byte[] signature = mac.doFinal((key + "/" + path).getBytes("UTF-8"));
            return path + "?cred=" + URLEncoder.encode(Base64.encodeToString(signature, Base64.NO_WRAP), "UTF-8");
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
