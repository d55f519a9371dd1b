package sg.com.norreto.skylink.sdk.rtc;

final class RecordingManager$3 implements Runnable {
    final RecordingManager manager;
    final String recordingId;

    RecordingManager$3(RecordingManager manager, String recordingId) {
        this.manager = manager;
        this.recordingId = recordingId;
    }

    @Override
    public final void run() {
        // Runs as a posted task and passes the recording id to the listener's stop callback.
        manager.connection.getRecordingListener().onRecordingStop(recordingId);
    }
}
