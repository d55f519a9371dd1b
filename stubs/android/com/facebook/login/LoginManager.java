// Stand-in for the Facebook SDK's LoginManager (Facebook sign-in can't be had here). Signing in
// grants the account named by the setting "facebook.account" at once: the token "fb-<account>".
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private CallbackManager callbackManager;
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        this.callback = callback;
    }

    /**
     * The activity and permissions are ignored and no sign-in screen opens. Unlike the SDK,
     * success always follows, with no cancel or error.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final String account = System.getProperty("facebook.account", "anna");
        final FacebookCallback<LoginResult> answer = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken token = new AccessToken("fb-" + account);
                AccessToken.setCurrentAccessToken(token);
                answer.onSuccess(new LoginResult(token));
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
