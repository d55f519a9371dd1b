package sg.com.norreto.skylink.sdk.listener;

/**
 * Interface to manage calls from {@link sg.com.norreto.skylink.sdk.rtc.SkylinkConnection} about the
 * connection to the room. Implement this interface in your app to respond to related callbacks.
 */
public interface LifeCycleListener {

    /**
     * Signal the result of connecting to the room.
     *
     * @param isSuccess {@code true} once in the room, {@code false} if the room could not be joined.
     * @param message   A message describing the result.
     */
    void onConnect(boolean isSuccess, String message);

    /**
     * Signal that the connection to the room has been lost.
     */
    void onDisconnect(int errorCode, String message);

    /**
     * Signal that a remote peer locked or unlocked the room.
     */
    void onLockRoomStatusChange(String remotePeerId, boolean lockEnabled);

    /**
     * Signal a warning; the connection goes on.
     */
    void onWarning(int errorCode, String message);

    /**
     * Signal a log message; {@code logType} is one of the {@link sg.com.norreto.skylink.sdk.rtc.Info} codes.
     */
    void onReceiveLog(int logType, String message);
}
