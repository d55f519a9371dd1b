package sg.com.norreto.skylink.sdk.listener;

/**
 * Interface for the recording of an MCU room.
 */
public interface RecordingListener {

    void onRecordingStart(String recordingId);

    void onRecordingStop(String recordingId);

    void onRecordingVideoLink(String recordingId, String peerId, String videoLink);

    void onRecordingError(String recordingId, int errorCode, String description);
}
