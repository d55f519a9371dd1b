package sg.com.norreto.skylink.sdk.rtc;

/**
 * Constant descriptor values for the {@link sg.com.norreto.skylink.sdk.listener.LifeCycleListener#onReceiveLog} listener
 * callback method.
 * 
 */
public class Info {

    /**
     * A general information message.
     */
    public static final int GENERAL = 0;

    /**
     * An action could not be performed as it required {@link SkylinkConfig} to have data
     * transfer to be enabled.
     */
    public static final int SKYLINKCONIFG_DATA_NEEDED = 1;

    /**
     * An action could not be performed as it required {@link SkylinkConfig} to have file
     * transfer to be enabled.
     */
    public static final int SKYLINKCONIFG_FILE_NEEDED = 2;

    /**
     * An action could not be performed as it required {@link SkylinkConfig} to have peer
     * messaging enabled.
     */
    public static final int SKYLINKCONIFG_PEER_MSG_NEEDED = 3;

    /**
     * The camera has been successfully started/switched using the front camera.
     */
    public static final int CAM_SWITCH_FRONT = 4;

    /**
     * The camera has been successfully started/switched using a non front camera.
     */
    public static final int CAM_SWITCH_NON_FRONT = 5;

    /**
     * The camera could not be switched. This could be due to an error in camera switching, or that
     * there is only one camera.
     */
    public static final int CAM_SWITCH_NO = 6;

    /**
     * A camera could not be started.
     */
    public static final int CAM_START_NO = 7;

    /**
     * This is a convenience method used to get a string meaning for an info code
     * passed back as an {@code int} value in {@link sg.com.norreto.skylink.sdk.listener.LifeCycleListener#onReceiveLog}.
     *
     * @param infoCode An int corresponding to the info.
     * @return string string description of the info.
     */
    public static String getInfoString(int infoCode) {
        // This stays null for any code outside 0 to 7, so callers must handle a null return.
        String infoString = null;
        // Each case repeats the Javadoc of its constant. When adding or rewording a code, change
        // both. A new constant without a case here maps to null.
        switch (infoCode) {
            case GENERAL:
                infoString = "A general information message.";
                break;
            // Codes 1 to 3 mean a feature required by the action is not enabled in SkylinkConfig.
            // Codes 4 and 5 report camera success, and codes 6 and 7 report camera failure.
            case SKYLINKCONIFG_DATA_NEEDED:
                infoString = "An action could not be performed as it required SkylinkConfig to have " +
                        "data transfer to be enabled.";
                break;
            case SKYLINKCONIFG_FILE_NEEDED:
                infoString = "An action could not be performed as it required SkylinkConfig to have " +
                        "file transfer to be enabled.";
                break;
            case SKYLINKCONIFG_PEER_MSG_NEEDED:
                infoString = "An action could not be performed as it required SkylinkConfig to have " +
                        "peer messaging enabled.";
                break;
            case CAM_SWITCH_FRONT:
                infoString = "The camera has been successfully started/switched using the front camera.";
                break;
            case CAM_SWITCH_NON_FRONT:
                infoString = "The camera has been successfully started/switched using a non front " +
                        "camera.";
                break;
            case CAM_SWITCH_NO:
                infoString = "The camera could not be switched. This could be due to an error in " +
                        "camera switching, or that there is only one camera.";
                break;
            case CAM_START_NO:
                infoString = "A camera could not be started.";
                break;
        }
        return infoString;
    }

}
