package sg.com.norreto.skylink.sdk.rtc;

final class RecordingManager$2 implements Runnable {
    final RecordingManager manager;
    final String recordingId;

    RecordingManager$2(RecordingManager manager, String recordingId) {
        this.manager = manager;
        this.recordingId = recordingId;
    }

    @Override
    public final void run() {
        // Holds stateLock so this transition cannot interleave with startRecording or
        // stopRecording.
        synchronized (manager.stateLock) {
            String logMessage = "[SRS][Recording] Current state: " + java.lang.String.valueOf(manager.state) + ". RecordingId: " + recordingId + ".";
            // Only RECORDING_STARTED may become IS_RECORDING. Any other state is logged as an
            // error and left unchanged.
            if (manager.state != RecordingManager.RecordingState.RECORDING_STARTED) {
                logMessage = logMessage + " This state is not appropriate to become " + RecordingManager.RecordingState.IS_RECORDING + ". Not updating state.";
                Logger2.error(RecordingManager.TAG, "[ERROR]" + logMessage);
                return;
            }

            // From here on, stopRecording accepts the request.
            manager.state = RecordingManager.RecordingState.IS_RECORDING;
            logMessage = logMessage + " We are able to stop recording from now onwards. Current state: " + manager.state + ".";
        }
    }
}
