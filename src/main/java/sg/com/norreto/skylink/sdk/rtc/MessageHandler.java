package sg.com.norreto.skylink.sdk.rtc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This interface defines the generic format for implementing message processing classes
 */
interface MessageHandler {

    /**
     * Generic function invoked by the message processing service to process a JSON object.
     * @throws JSONException
     */
    abstract void process(JSONObject jsonObject) throws JSONException;

    /**
     * Must be called before process, which reads fields of this connection.
     */
    void setSkylinkConnection(SkylinkConnection skylinkConnection);
}
