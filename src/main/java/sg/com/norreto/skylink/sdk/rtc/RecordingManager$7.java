package sg.com.norreto.skylink.sdk.rtc;

final class RecordingManager$7 implements Runnable {
    final RecordingManager manager;
    final String recordingId;
    final String message;

    RecordingManager$7(RecordingManager manager, String recordingId, String message) {
        this.manager = manager;
        this.recordingId = recordingId;
        this.message = message;
    }

    @Override
    public final void run() {
        // Passes the recording id and message to the listener's error callback, together with a
        // fixed error code.
        manager.connection.getRecordingListener().onRecordingError(recordingId, 47, message);
    }
}
