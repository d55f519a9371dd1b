package sg.com.norreto.skylink.sdk.rtc;

import java.util.Date;

/**
 * Receives the result of fetching the current time from a time server.
 */
interface TimeFetchListener {
    public void onCurrentTimeFetched(Date currentDate);

    public void onCurrentTimeFetchedFailed();
}
