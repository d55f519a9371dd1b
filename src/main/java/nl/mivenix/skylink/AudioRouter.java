package nl.mivenix.skylink;

import android.content.Context;
import android.media.AudioManager;

/**
 * Routes the audio of a video chat: communication mode, through the loudspeaker unless a wired
 * headset is in. Starting twice or stopping twice changes nothing; stopping puts back what was
 * there before the start.
 */
public final class AudioRouter {

    /** The stream the call's audio plays on (for the volume keys). */
    public static final int AUDIO_STREAM = AudioManager.STREAM_VOICE_CALL;

    private static boolean routing;
    private static int savedMode;
    private static boolean savedSpeakerphone;

    private AudioRouter() {
    }

    public static synchronized void startAudioRouting(Context context) {
        if (routing) {
            return;
        }
        AudioManager audioManager = audioManager(context);
        savedMode = audioManager.getMode();
        savedSpeakerphone = audioManager.isSpeakerphoneOn();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(!audioManager.isWiredHeadsetOn());
        routing = true;
    }

    public static synchronized void stopAudioRouting(Context context) {
        if (!routing) {
            return;
        }
        AudioManager audioManager = audioManager(context);
        audioManager.setMode(savedMode);
        audioManager.setSpeakerphoneOn(savedSpeakerphone);
        routing = false;
    }

    private static AudioManager audioManager(Context context) {
        return (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }
}
