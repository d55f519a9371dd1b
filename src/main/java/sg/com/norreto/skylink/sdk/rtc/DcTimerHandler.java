package sg.com.norreto.skylink.sdk.rtc;

import android.os.Handler;

/**
 * Timers of one data channel: the timeout while waiting on the remote peer when sending and when
 * saving a file. Made on the UI thread.
 */
final class DcTimerHandler extends Handler {

    private Runnable sendTimer;
    private Runnable saveTimer;

    void startSendTimer(Runnable timer) {
        sendTimer = timer;
    }

    /**
     * Cancels the pending timeout.
     *
     * @return false when none was pending.
     */
    boolean clearSendTimer() {
        if (sendTimer == null) return false;
        stopSendTimer();
        return true;
    }

    void stopSendTimer() {
        removeCallbacks(sendTimer);
        sendTimer = null;
    }

    void startSaveTimer(Runnable timer) {
        saveTimer = timer;
    }

    /**
     * Cancels the pending timeout.
     *
     * @return false when none was pending.
     */
    boolean clearSaveTimer() {
        if (saveTimer == null) return false;
        stopSaveTimer();
        return true;
    }

    void stopSaveTimer() {
        removeCallbacks(saveTimer);
        saveTimer = null;
    }
}
