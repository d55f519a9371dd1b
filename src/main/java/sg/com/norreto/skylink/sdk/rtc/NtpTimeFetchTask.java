package sg.com.norreto.skylink.sdk.rtc;

import android.os.AsyncTask;

import java.util.Date;

/**
 * This async task fetches time from an NTP server and returns the time back as a Date object
 */
class NtpTimeFetchTask extends AsyncTask {

    private static final String className = NtpTimeFetchTask.class.getCanonicalName();
    private TimeFetchListener listener;

    public NtpTimeFetchTask(TimeFetchListener listener) {
        this.listener = listener;
    }

    /**
     * Contacts an NTP server to get current time. Returns it as milliseconds, or 0 on failure.
     */
    @Override
    protected Object doInBackground(Object[] objects) {

        NtpClient ntp = new NtpClient();
        // Time limit handed to the NTP request.
        final int ntpTimeout = 10000;
        String ntpServerAddress = "0.amazon.pool.ntp.org";
        // 0 marks failure, and onPostExecute relies on that.
        long timeMilli = 0;
        if (ntp.requestTime(ntpServerAddress, ntpTimeout)) {
            timeMilli = ntp.getNtpTime();
        }
        // Autoboxed to Long, which onPostExecute casts back.
        return timeMilli;
    }

    @Override
    protected void onPostExecute(Object timeMillis) {
        Long time = (Long) timeMillis;
        if (time != 0) {
            listener.onCurrentTimeFetched(new Date(time));
        } else {
            listener.onCurrentTimeFetchedFailed();
        }
    }
}
