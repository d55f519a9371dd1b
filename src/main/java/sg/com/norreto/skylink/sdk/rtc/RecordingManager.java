/*
 * Tracks recording state for an MCU room and turns start and stop requests and recording URL
 * messages into protocol sends and recording-listener callbacks. startRecording works only from
 * NOT_RECORDING and stopRecording only from IS_RECORDING, and each moves to its TRY_ state only
 * after its message is sent. The methods here read and write state only while holding stateLock.
 * handleRecordingUrl posts one onRecordingVideoLink per link to the connection's task thread. The
 * nested tasks report start, stop and errors to the listener, and IsRecordingStateTask moves
 * RECORDING_STARTED to IS_RECORDING.
 */
package sg.com.norreto.skylink.sdk.rtc;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * THIS CLASS IS PRIVATE.
 * This class handles Recording
 */
class RecordingManager {
    static final String TAG = RecordingManager.class.getName();
    SkylinkConnection connection;
    /**
     * Guards state; taken by the start and stop methods and by IsRecordingStateTask.
     */
    Object stateLock;
    /*
     * Recording parameters
     */
    RecordingState state;

    RecordingManager(SkylinkConnection conn) {
        this.connection = conn;
        state = RecordingState.NOT_RECORDING;
        stateLock = new Object();
    }

    /**
     * This function starts Recording.
     */
    final boolean startRecording() {
        String logMessage = null;
        final boolean success;
        // Outside an MCU room this returns false without touching state.
        if (!connection.isMcuRoom) {
            success = false;
            logMessage = "[SRS][startR]";
            logMessage += " Unable to start recording as we are not in MCU room!";
            Logger.error(TAG, "[ERROR]" + logMessage);
        } else {
            synchronized (stateLock) {
                logMessage = "[SRS][startR]";
                logMessage += " Current state: " + state + ".";
                // Any other state, including a pending TRY_START_RECORDING, refuses a second
                // start, so repeated calls send no duplicate message.
                if (state != RecordingState.NOT_RECORDING) {
                    success = false;
                    logMessage += " This state is not appropriate to try start recording.";
                } else {
                    // State moves only when the send reports success; on failure it stays
                    // NOT_RECORDING, so the caller may try again.
                    if (ProtocolHelper.sendStartRecording(connection.skylinkConnectionService)) {
                        state = RecordingState.TRY_START_RECORDING;
                        success = true;
                        logMessage += "Tried to start Recording. Current state: " + state + ".";
                    } else {
                        success = false;
                        logMessage += "Tried to start Recording but failed to send Skylink " +
                                "recording message. Current state: " + state + ".";
                    }
                }
            }
        }
        return success;
    }

    /**
     * This function stops Recording.
     */
    final boolean stopRecording() {
        String logMessage = null;
        // Stays false on every path except a sent stop message.
        boolean success = false;
        if (!connection.isMcuRoom) {
            logMessage = "[SRS][stopR]";
            logMessage += " Unable to stop recording as we are not in MCU room!";
            Logger.error(TAG, "[ERROR]" + logMessage);
        } else {
            synchronized (stateLock) {
                logMessage = "[SRS][stopR]";
                logMessage += " Current state: " + state + ".";
                // Stop is refused in TRY_START_RECORDING and RECORDING_STARTED too, until the
                // state has become IS_RECORDING.
                if (state != RecordingState.IS_RECORDING) {
                    logMessage += " This state is not appropriate to try stop recording.";
                } else {
                    if (ProtocolHelper.sendStopRecording(connection.skylinkConnectionService)) {
                        state = RecordingState.TRY_STOP_RECORDING;
                        success = true;
                        logMessage += "Tried to stop Recording. Current state: " + state + ".";
                    } else {
                        logMessage += "Tried to stop Recording but failed to send" +
                                " Skylink recording message. Current state: " + state + ".";
                    }
                }
            }
        }
        return success;
    }

    /**
     * This function handles "recordingURL" messages.
     */
    final void handleRecordingUrl(final String recordingId,
                                  final String videoLink,
                                  final JSONObject data) {
        // A direct video link wins and data is ignored; it is reported as the mixin link with a
        // null peer id.
        if (videoLink != null) {
            connection.postTask(new Runnable() {
                @Override
                public void run() {
                    connection.getRecordingListener().onRecordingVideoLink(recordingId,
                            null, videoLink);
                }
            });
            String logMessage = "[SRS] Sent out Mixin video link.";
            logMessage += " RecordingId: " + recordingId;
            logMessage += " Mixin video link: " + videoLink + ".";
        } else {
            // With neither a link nor data, no callback fires.
            if (data == null) {
                String logMessage = "[SRS] Received Recording Url message, but which had no " +
                        "video link!";
                logMessage += " RecordingId: " + recordingId + ".";
            } else {
                // A missing "mixin" key yields null, and then no mixin callback fires.
                String mixinVideoLink = Utils.jsonGetString(data, "mixin", null);
                if (mixinVideoLink != null) {
                    // Fire onRecordingVideoLink
                    final String fMixinVideoLink = mixinVideoLink;
                    connection.postTask(new Runnable() {
                        @Override
                        public void run() {
                            connection.getRecordingListener().onRecordingVideoLink(recordingId,
                                    null, fMixinVideoLink);
                        }
                    });

                    String logMessage = "[SRS] Sent out Mixin video link.";
                    logMessage += " RecordingId: " + recordingId;
                    logMessage += " Mixin video link: " + videoLink + ".";
                }

                // Iterate over non-Mixin video links.
                Iterator<String> it = data.keys();
                while (it.hasNext()) {
                    final String peerId = it.next();
                    if (!"mixin".equalsIgnoreCase(peerId)) {
                        final String peerVideoLink;
                        try {
                            peerVideoLink = (String) data.get(peerId);
                        } catch (JSONException e) {
                            String logMessage = "[SRS] in recordingUrl, unable to get video link";
                            logMessage += " for Peer " + peerId + ".";

                            continue;
                        }

                        // Fire onRecordingVideoLink
                        connection.postTask(new Runnable() {
                            @Override
                            public void run() {
                                connection.getRecordingListener().onRecordingVideoLink(recordingId,
                                        peerId, peerVideoLink);
                            }
                        });

                        String logMessage = "[SRS] Sent out video link for Peer " + peerId + ".";
                        logMessage += " RecordingId: " + recordingId;
                        logMessage += " Video link: " + videoLink + ".";
                    }
                }
            }
        }
    }

    /**
     * Ordered lifecycle: requested start, start confirmed, recording, requested stop.
     */
    enum RecordingState {
        NOT_RECORDING,
        TRY_START_RECORDING,
        RECORDING_STARTED,
        IS_RECORDING,
        TRY_STOP_RECORDING
    }

    private static final class RecordingStartReportTask implements Runnable {
        final RecordingManager manager;
        final String recordingId;

        RecordingStartReportTask(RecordingManager manager, String recordingId) {
            this.manager = manager;
            this.recordingId = recordingId;
        }

        @Override
        public final void run() {
            manager.connection.getRecordingListener().onRecordingStart(recordingId);
        }
    }

    /**
     * Promotes the state only from RECORDING_STARTED; in any other state it logs an error and
     * leaves the state as it is.
     */
    private static final class IsRecordingStateTask implements Runnable {
        final RecordingManager manager;
        final String recordingId;

        IsRecordingStateTask(RecordingManager manager, String recordingId) {
            this.manager = manager;
            this.recordingId = recordingId;
        }

        @Override
        public final void run() {
            synchronized (manager.stateLock) {
                String logMessage = "[SRS][Recording] Current state: " + String.valueOf(manager.state) + ". RecordingId: " + recordingId + ".";
                if (manager.state != RecordingManager.RecordingState.RECORDING_STARTED) {
                    logMessage = logMessage + " This state is not appropriate to become " + RecordingManager.RecordingState.IS_RECORDING + ". Not updating state.";
                    Logger.error(RecordingManager.TAG, "[ERROR]" + logMessage);
                    return;
                }

                manager.state = RecordingManager.RecordingState.IS_RECORDING;
            }
        }
    }

    private static final class RecordingStopReportTask implements Runnable {
        final RecordingManager manager;
        final String recordingId;

        RecordingStopReportTask(RecordingManager manager, String recordingId) {
            this.manager = manager;
            this.recordingId = recordingId;
        }

        @Override
        public final void run() {
            manager.connection.getRecordingListener().onRecordingStop(recordingId);
        }
    }

    private static final class RecordingErrorReportTask implements Runnable {
        final RecordingManager manager;
        final String recordingId;
        final String message;

        RecordingErrorReportTask(RecordingManager manager, String recordingId, String message) {
            this.manager = manager;
            this.recordingId = recordingId;
            this.message = message;
        }

        @Override
        public final void run() {
            // Every error goes to the listener with the fixed code 47 and the message given at
            // construction.
            manager.connection.getRecordingListener().onRecordingError(recordingId, 47, message);
        }
    }
}
