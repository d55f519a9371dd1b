package sg.com.norreto.skylink.sdk.rtc;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This class handles operations regarding an
 * external App Server.
 */
class AppServerClient {
    private static final String TAG = AppServerClient.class.getName();
    private AppServerListener appServerListener;
    private RoomParameterHandler roomParameterHandler;

    /**
     * The constructor of AppServerClient class.
     *
     * @param appServerListener   the listener to forward App Server callbacks to.
     * @param roomParameterHandler the handler to process incoming room parameters from the App Server.
     */
    public AppServerClient(AppServerListener appServerListener,
                           RoomParameterHandler roomParameterHandler) {
        this.appServerListener = appServerListener;
        this.roomParameterHandler = roomParameterHandler;
        // The handler reports to the listener given here, and to the one setAppServerClientListener
        // gives later.
        this.roomParameterHandler.setRoomParameterListener(appServerListener);
    }


    /**
     * This method is used to obtain the parameters of the
     * room from the App Server.
     *
     * @param appServerURL the App Server url.
     */
    public void getAppParams(String appServerURL) {
        // The request runs on an AsyncTask worker thread, so this method returns at once, and
        // listener and handler callbacks arrive off the main thread.
        new AsyncTask<String, Void, Void>() {

            @Override
            protected Void doInBackground(String... params) {

                InputStream is = null;
                try {
                    String url = params[0];
                    URL myurl = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) myurl.openConnection();
                    conn.setRequestMethod("GET");
                    conn.connect();
                    is = conn.getInputStream();
                    if (is != null) {
                        String jsonString = Utils.convertInputStreamToString(is);
                        roomParameterHandler.processRoomParameters(jsonString);
                    } else {
                        String errorMsg = "[ERROR:40] Unable to get response from the Server!";
                        appServerListener.onErrorAppServer(errorMsg);
                        Logger.error(TAG, errorMsg);
                    }

                } catch (Exception e) {
                    String errorMsg = "[ERROR:34] Unable to connect to Server!";

                    appServerListener.onErrorAppServer(errorMsg);
                    Logger.error(TAG, errorMsg);
                } finally {
                    // The stream is closed only if it was obtained. A close failure is only logged
                    // and never reaches the listener.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            String errorMsg = "[WARN:42] There are some minor connectivity issue with the Server.";
                            Logger.warn(TAG, errorMsg);
                        }
                    }

                }
                return null;
            }
        }.execute(appServerURL);

    }

    public void setAppServerClientListener(AppServerListener appServerListener) {
        this.appServerListener = appServerListener;
        this.roomParameterHandler.setRoomParameterListener(appServerListener);
    }

}
