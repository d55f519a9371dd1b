package sg.com.norreto.skylink.sdk.rtc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Helpers for JSON messages, SDP text and time stamps.
 */
final class Utils {

    /**
     * The media sections of an SDP.
     */
    enum SdpMedia {
        AUDIO("audio"), VIDEO("video");

        final String kind;

        SdpMedia(String kind) {
            this.kind = kind;
        }
    }

    private static final String EOL = "\r\n";

    static String convertInputStreamToString(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = is.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /**
     * The value under key as a string, or defaultValue when it is missing or null.
     */
    static String jsonGetString(JSONObject json, String key, String defaultValue) {
        return json.isNull(key) ? defaultValue : json.optString(key, defaultValue);
    }

    static boolean jsonGetBoolean(JSONObject json, String key, boolean defaultValue) {
        return json.isNull(key) ? defaultValue : json.optBoolean(key, defaultValue);
    }

    static void checkTrue(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    static String getISOTimeStamp(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * Puts the payload type of the codec first on the audio (or video) m-line. The SDP is returned
     * unchanged when it has no such section or codec.
     */
    static String preferCodec(String sdp, String codec, boolean isAudio) {
        List<String> lines = lines(sdp);
        int[] section = section(lines, isAudio ? "audio" : "video");
        if (section == null) return sdp;
        String payload = null;
        String rtpmap = "a=rtpmap:";
        for (int i = section[0]; i < section[1] && payload == null; i++) {
            String line = lines.get(i);
            int space = line.indexOf(' ');
            if (line.startsWith(rtpmap) && space > 0
                    && line.substring(space + 1).toLowerCase(Locale.US).startsWith(codec.toLowerCase(Locale.US) + "/")) {
                payload = line.substring(rtpmap.length(), space);
            }
        }
        if (payload == null) return sdp;
        // m=<media> <port> <proto> <fmt> ...
        List<String> parts = new ArrayList<>(Arrays.asList(lines.get(section[0]).split(" ")));
        if (!parts.subList(3, parts.size()).remove(payload)) return sdp;
        parts.add(3, payload);
        lines.set(section[0], String.join(" ", parts));
        return join(lines);
    }

    /**
     * Asks for stereo on the Opus stream when Opus is the preferred codec.
     */
    static String modifyStereoAudio(String sdp, SkylinkConfig config) {
        if (config.getPreferredAudioCodec() != SkylinkConfig.AudioCodec.OPUS) return sdp;
        List<String> lines = lines(sdp);
        int[] section = section(lines, "audio");
        if (section == null) return sdp;
        String opus = null;
        for (int i = section[0]; i < section[1]; i++) {
            String line = lines.get(i);
            if (line.startsWith("a=rtpmap:") && line.toLowerCase(Locale.US).contains(" opus/")) {
                opus = line.substring("a=rtpmap:".length(), line.indexOf(' '));
            } else if (opus != null && line.startsWith("a=fmtp:" + opus + " ") && !line.contains("stereo=1")) {
                lines.set(i, line + ";stereo=1");
                return join(lines);
            }
        }
        return sdp;
    }

    static String sdpAudioSendOnly(String sdp) {
        return sendOnly(sdp, "audio");
    }

    static String sdpVideoSendOnly(String sdp) {
        return sendOnly(sdp, "video");
    }

    private static String sendOnly(String sdp, String kind) {
        List<String> lines = lines(sdp);
        int[] section = section(lines, kind);
        if (section == null) return sdp;
        for (int i = section[0]; i < section[1]; i++) {
            if (lines.get(i).equals("a=sendrecv")) lines.set(i, "a=sendonly");
        }
        return join(lines);
    }

    /**
     * Caps the bandwidth of the media section at the given kbps (b=AS after the m- and c-lines).
     *
     * @return the new SDP, or null when it has no such section.
     */
    static String setMaxBitrate(String sdp, int bitrate, SdpMedia media) {
        List<String> lines = lines(sdp);
        int[] section = section(lines, media.kind);
        if (section == null) return null;
        int at = section[0] + 1;
        while (at < section[1] && (lines.get(at).startsWith("c=") || lines.get(at).startsWith("b="))) {
            if (lines.get(at).startsWith("b=AS:")) {
                lines.remove(at);
                section[1]--;
            } else {
                at++;
            }
        }
        lines.add(at, "b=AS:" + bitrate);
        return join(lines);
    }

    private static List<String> lines(String sdp) {
        return new ArrayList<>(Arrays.asList(sdp.split(EOL)));
    }

    private static String join(List<String> lines) {
        return String.join(EOL, lines) + EOL;
    }

    /**
     * The first line (the m-line) and the end of the section of that kind, or null.
     */
    private static int[] section(List<String> lines, String kind) {
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).startsWith("m=" + kind + " ")) {
                int end = i + 1;
                while (end < lines.size() && !lines.get(end).startsWith("m=")) end++;
                return new int[] {i, end};
            }
        }
        return null;
    }
}
