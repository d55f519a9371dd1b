package sg.com.norreto.skylink.sdk.rtc;

/**
 * Thrown when the SDK cannot do what it was asked to.
 */
public class SkylinkException extends Exception {

    public SkylinkException(String message) {
        super(message);
    }
}
