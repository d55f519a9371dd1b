package sg.com.norreto.skylink.sdk.rtc;

import org.json.JSONObject;

/**
 * Takes the actions of "recording" messages; rooms without an MCU have none.
 */
interface RecordingHandler {

    void onStart(String recordingId);

    void onStop(String recordingId);

    void onUrl(String recordingId, String url, JSONObject urlInfo);

    void onError(String recordingId, String error);
}
