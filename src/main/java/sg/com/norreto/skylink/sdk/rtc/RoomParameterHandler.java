/*
 * Declares setting an app server listener and processing a room parameter response string.
 */
package sg.com.norreto.skylink.sdk.rtc;

interface RoomParameterHandler {
    void setRoomParameterListener(AppServerListener listener);
    void processRoomParameters(String response);
}
