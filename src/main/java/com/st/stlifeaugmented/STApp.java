/*
 * Holds the signed-in session and a first-launch flag as stored preferences, and runs the sign-out
 * flow. LoginActivity writes the user and token after a successful sign-in, later requests read
 * the token, and clearSession with logoutAndRedirectToSplash undo both. The token accessors take
 * no Context and use the instance captured in onCreate, so they depend on the Application having
 * been created. The other accessors use whatever Context the caller passes.
 */
package com.st.stlifeaugmented;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.st.stlifeaugmented.activities.SplashActivity;
import com.st.stlifeaugmented.api.ServerApi;
import com.st.stlifeaugmented.data.HttpClientFactory;
import com.st.stlifeaugmented.prefs.PreferenceStore;
import com.st.stlifeaugmented.services.STFirebaseMessagingService;
import com.st.stlifeaugmented.ui.DialogUtils;
import com.stintegrity.android.R;

import cz.msebera.android.httpclient.Header;

/**
 * The application. It keeps the session (user name, user id, CSRF token) and the first-launch
 * flag in PreferenceStore, so they outlive the process.
 */
public class STApp extends Application {

    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_CSRF_TOKEN = "csrf_token";
    private static final String KEY_FIRST_LAUNCH_DONE = "first_launch_done";

    /**
     * Null until onCreate runs; only the two token accessors read it.
     */
    private static STApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Captured so that getCsrfToken and setCsrfToken can reach preferences without a
        // caller-supplied Context.
        instance = this;
    }

    public static String getUserName(Context context) {
        return PreferenceStore.getString(context, KEY_USER_NAME);
    }

    public static String getUserId(Context context) {
        return PreferenceStore.getString(context, KEY_USER_ID);
    }

    public static void setUser(Context context, String name, String id) {
        PreferenceStore.putString(context, KEY_USER_NAME, name);
        PreferenceStore.putString(context, KEY_USER_ID, id);
    }

    public static String getCsrfToken() {
        return PreferenceStore.getString(instance, KEY_CSRF_TOKEN);
    }

    public static void setCsrfToken(String token) {
        PreferenceStore.putString(instance, KEY_CSRF_TOKEN, token);
    }

    /**
     * Removes the user and the token; the first-launch flag stays.
     */
    public static void clearSession(Context context) {
        PreferenceStore.remove(context, KEY_USER_NAME);
        PreferenceStore.remove(context, KEY_USER_ID);
        PreferenceStore.remove(context, KEY_CSRF_TOKEN);
    }

    public static boolean isFirstLaunch(Context context) {
        // Inverts the stored done flag, which only markFirstLaunchDone sets and which clearSession
        // leaves alone.
        return !PreferenceStore.getBoolean(context, KEY_FIRST_LAUNCH_DONE);
    }

    public static void markFirstLaunchDone(Context context) {
        PreferenceStore.putBoolean(context, KEY_FIRST_LAUNCH_DONE, true);
    }

    /**
     * Clears the session and opens the splash on a fresh task. A null activity (a fragment that is
     * no longer attached) does nothing.
     */
    public static void logoutAndRedirectToSplash(Activity activity, boolean sessionExpired) {
        if (activity == null) {
            return;
        }

        clearSession(activity);
        // Leaves the news topic that LoginActivity subscribes to after sign-in, so the signed-out
        // device no longer follows it.
        STFirebaseMessagingService.unsubscribeNews();

        Intent intent = new Intent(activity, SplashActivity.class);
        // CLEAR_TASK drops every activity in the task, so back from the splash cannot reach
        // signed-in screens; Android applies CLEAR_TASK only together with NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Handed to SplashActivity; confirmLogout always passes false here.
        intent.putExtra("extra_eession_expired", sessionExpired);
        activity.startActivity(intent);
    }

    /**
     * Asks first; on yes the portal is told, then the user is logged out to the splash whatever
     * it answers.
     */
    public static void confirmLogout(final Activity activity) {
        DialogUtils.showPrompt(activity, activity.getString(R.string.logout_confirm),
                activity.getString(R.string.yes), activity.getString(R.string.no),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A fresh client for each logout; the stored token is still present here
                        // because clearSession runs only in the callbacks below.
                        AsyncHttpClient client = HttpClientFactory.createClient(activity);
                        client.addHeader("X-CSRF-Token", getCsrfToken());
                        // Posted with no body, and the result is not used: both callbacks log out,
                        // so a network error or an error status still ends the session on the
                        // device.
                        client.post(activity, ServerApi.UrlBuilder.apiUrl(ServerApi.ApiPaths.logoutPath), null, "application/json", new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                logoutAndRedirectToSplash(activity, false);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                logoutAndRedirectToSplash(activity, false);
                            }
                        });
                    }
                }, null);
    }
}
