/*
 * Unpacks a batch signaling message whose "lists" array holds other signaling messages as raw
 * strings. Each one is passed, in array order, to the connection service's signaling message
 * processor, so the whole batch is handled in one call.
 */
package sg.com.norreto.skylink.sdk.rtc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SignalingListHandler implements MessageHandler {

    private SkylinkConnection skylinkConnection;

    @Override
    public final void process(final JSONObject jsonMessage) throws JSONException {
        JSONArray lists = jsonMessage.getJSONArray("lists");
        for (int i = 0; i < lists.length(); i++) {
            // Each element must be a string; any other JSON value makes the cast throw and stops
            // the rest of the batch.
            String messageToForward = (String) lists.get(i);
            if (messageToForward != null) {
                SkylinkConnectionService skylinkConnectionService;
                skylinkConnectionService = this.skylinkConnection.skylinkConnectionService;
                // With no connection service, the entries are skipped and the message is dropped.
                if (null != skylinkConnectionService) {
                    skylinkConnectionService.getSignalingMessageProcessingService()
                            .onMessage(messageToForward);
                }
            }
        }
    }

    @Override
    public final void setSkylinkConnection(SkylinkConnection skylinkConnection) {
        this.skylinkConnection = skylinkConnection;
    }
}
