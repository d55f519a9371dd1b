package sg.com.norreto.skylink.sdk.rtc;

/**
 * Reports the room parameters obtained from the app server, or an error.
 */
interface AppServerListener {
    /**
     * Receives the room parameters on success. onErrorAppServer carries the failure message
     * instead.
     */
    void onObtainedRoomParameters(RoomParameters params);

    void onErrorAppServer(String message);
}
