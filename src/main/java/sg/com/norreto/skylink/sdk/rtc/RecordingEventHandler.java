/*
 * Passes recording events to the connection's recording handler by action: start, stop, URL and
 * error. The work is posted to the connection instead of running inline, then runs under the
 * connection lock and is dropped once the connection is disconnected. setSkylinkConnection must be
 * called before process, since the posted task reads the connection field.
 */
package sg.com.norreto.skylink.sdk.rtc;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * Process incoming "recordingEvent" messages from Signaling Server.
 */
class RecordingEventHandler implements MessageHandler {

    private final static String TAG = RecordingEventHandler.class.getName();

    private SkylinkConnection connection;

    @Override
    public void process(final JSONObject message) throws JSONException
    {
        connection.post(new Runnable() {
            @Override
            public void run() {
                synchronized (connection.lock) {
                    if (connection.isDisconnected()) return;
                    String recordingId = Utils.jsonGetString(message, "recordingId", null);
                    String action = Utils.jsonGetString(message, "action", null);
                    // Matching ignores case, so "ON" and "on" both reach onStart.
                    switch (action.toLowerCase()) {
                        case "on":
                            connection.recordingHandler.onStart(recordingId);
                            break;
                        case "off":
                            connection.recordingHandler.onStop(recordingId);
                            break;
                        case "url":
                            JSONObject urlInfo = null;
                            String url = null;
                            // The url field may be a JSON object or a plain string. An object is
                            // passed as urlInfo with url left null; otherwise the string is read
                            // and urlInfo stays null.
                            try {
                                urlInfo = message.getJSONObject("url");
                            } catch (JSONException e) {
                                url = Utils.jsonGetString(message, "url", "");
                            }
                            connection.recordingHandler.onUrl(recordingId, url, urlInfo);
                            break;
                        case "error":
                            // If the error field is absent, the handler gets an empty string
                            // instead of null.
                            String error = Utils.jsonGetString(message, "error", "");
                            connection.recordingHandler.onError(recordingId, error);
                            break;
                        default:
                            // Unrecognized action: the message is not processed.
                            break;
                    }
                }
            }
        });
    }

    @Override
    public void setSkylinkConnection(SkylinkConnection connection) {
        this.connection = connection;
    }
}
