/*
 * Shows a splash with three spinning icons while it obtains a session token, then routes to the
 * main screen when a user name is stored and to onboarding otherwise. Each onResume marks the
 * activity resumed, starts the animations, schedules and starts background sync and requests the
 * token; the reply either posts startMainRunnable after 1.5 s or, offline with an earlier token,
 * runs it directly. The resumed flag and the handler are the shared state that keep the next
 * screen from launching while the splash is paused.
 */
package com.st.stlifeaugmented.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.st.stlifeaugmented.BaseActivity;
import com.st.stlifeaugmented.STApp;
import com.st.stlifeaugmented.api.ServerApi;
import com.st.stlifeaugmented.background.SynchronisationService;
import com.st.stlifeaugmented.data.CacheManager;
import com.st.stlifeaugmented.router.Logger;
import com.st.stlifeaugmented.ui.DialogUtils;
import com.stintegrity.android.R;

import cz.msebera.android.httpclient.Header;

public class SplashActivity extends BaseActivity {

    /**
     * Created on the main thread with the activity; holds the delayed launch so onPause can cancel
     * it.
     */
    private Handler handler = new Handler();
    private boolean resumed;

    private void startAnimations() {
        this.rotateSplashIcon1();
        this.rotateSplashIcon2();
        this.rotateSplashIcon3();
    }

    private void rotateSplashIcon1() {
        // Each icon spins around its own centre forever; the periods (1.8 s, 2.1 s, 1.7 s) differ
        // and the second icon turns the other way, so the three never move in step.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setDuration(1800);
        rotate.setRepeatCount(Animation.INFINITE);

        findViewById(R.id.anim_splash_1).startAnimation(rotate);
    }

    private void rotateSplashIcon2() {
        RotateAnimation rotate = new RotateAnimation(0, -360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setDuration(2100);
        rotate.setRepeatCount(Animation.INFINITE);

        findViewById(R.id.anim_splash_2).startAnimation(rotate);
    }

    private void rotateSplashIcon3() {
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setDuration(1700);
        rotate.setRepeatCount(Animation.INFINITE);

        findViewById(R.id.anim_splash_3).startAnimation(rotate);
    }

    private void fetchSession() {
        ServerApi.getSessionToken(this, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                // The whole response body is stored as the CSRF token.
                String token = new String(responseBody);
                Logger.debug("splash.activity", "session: { token: received }");

                STApp.setCsrfToken(token);

                // The 1.5 s pause is cancelled in onPause and a reply to a paused splash posts
                // nothing, so a splash sent to the background does not launch the next screen. A
                // reply to an earlier resume replaces the pending post, so it launches once.
                if (resumed) {
                    handler.removeCallbacks(startMainRunnable);
                    handler.postDelayed(startMainRunnable, 1500);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (responseBody != null) {
                    Logger.error("splash.activity", "Error: " + new String(responseBody));
                }
                error.printStackTrace();

                // Offline, the app continues only if an earlier session left a token, and only
                // from a resumed splash; it runs at once rather than being posted. A first launch
                // without network stops at the alert.
                if (STApp.getCsrfToken() != null) {
                    if (resumed) startMainRunnable.run();
                } else {
                    DialogUtils.showAlert(SplashActivity.this, R.string.need_internet_first_launch);
                }
            }
        });
    }

    /**
     * Chooses the next screen from the stored user name: with a name, MainActivity opens with this
     * intent's extras forwarded, e.g. a notification's "news" id; without one, OnBoardActivity
     * opens. finish removes the splash, so back from the next screen does not return here.
     */
    private Runnable startMainRunnable = new Runnable() {
        @Override
        public void run() {
            final String username = STApp.getUserName(SplashActivity.this);
            final Intent nextIntent;
            if (username != null) {
                Logger.debug("splash.activity", "session: { userName: \"" + username + "\" }");
                nextIntent = new Intent(SplashActivity.this, MainActivity.class);
                if (getIntent().getExtras() != null) {
                    nextIntent.putExtras(getIntent());
                }
            } else {
                nextIntent = new Intent(SplashActivity.this, OnBoardActivity.class);
            }

            startActivity(nextIntent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Shows a logged-out alert when the launching intent sets this flag; the session flow in
        // onResume still runs behind it.
        final boolean sessionExpired = getIntent().getBooleanExtra("extra_eession_expired", false);
        if (sessionExpired) {
            DialogUtils.showAlert(SplashActivity.this, R.string.logged_out);
        }
    }

    @Override
    protected void onPause() {
        // Cleared before the post is removed, so a reply arriving while paused neither schedules
        // nor runs the launch.
        resumed = false;
        handler.removeCallbacks(startMainRunnable);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Results for request code 21782 are only logged with the first permission's name; other
        // codes go to the superclass.
        switch (requestCode) {
            case 21782: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logger.info("splash.activity", "permission." + permissions[0] + " granted");
                } else {
                    Logger.info("splash.activity", "permission." + permissions[0] + " granted");
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

        startAnimations();

        // The application context is stored rather than the activity, so the static field does not
        // keep the splash alive.
        CacheManager.appContext = getApplicationContext();
        SynchronisationService.scheduleDailySync(this);
        SynchronisationService.startSyncService(this);

        // Requested on every resume, so returning to a paused splash fetches the token again and
        // schedules the launch anew.
        fetchSession();
    }
}
