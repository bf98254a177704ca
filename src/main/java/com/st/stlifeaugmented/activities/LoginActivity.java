/*
 * Takes a name and a password and sends them, with the stored CSRF token, through ServerApi.login.
 * If the answer can be parsed, the returned user and the new token go into STApp, and MainActivity
 * opens on a new task. Empty fields, an error response or an answer missing an expected JSON key
 * each show an alert and leave this screen open. Clicks share BaseActivity's listener: the login
 * button is handled here and every other view falls through to the toolbar back handling.
 */
package com.st.stlifeaugmented.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.st.stlifeaugmented.BaseActivity;
import com.st.stlifeaugmented.STApp;
import com.st.stlifeaugmented.api.ServerApi;
import com.st.stlifeaugmented.services.STFirebaseMessagingService;
import com.st.stlifeaugmented.ui.DialogUtils;
import com.stintegrity.android.R;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in with a name and a password. The portal answers with the user and a new CSRF token,
 * which are stored as the session.
 */
public class LoginActivity extends BaseActivity {

    private EditText nameView;
    private EditText passwordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        nameView = findViewById(R.id.login_name);
        passwordView = findViewById(R.id.login_password);
        findViewById(R.id.login_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.login_button) {
            login();
        } else {
            super.onClick(v);
        }
    }

    private void login() {
        String name = nameView.getText().toString();
        String password = passwordView.getText().toString();
        // Checked before any request is made; a name or password made only of spaces counts as
        // filled.
        if (name.isEmpty() || password.isEmpty()) {
            DialogUtils.showAlert(this, R.string.please_fill_fields);
            return;
        }

        // Sends whatever token is currently stored from an earlier answer, not one fetched for
        // this attempt.
        ServerApi.login(this, name, password, STApp.getCsrfToken(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // Expects an object such as
                    // {"current_user":{"name":…,"uid":…},"csrf_token":…}; any missing key throws
                    // JSONException and goes to the alert.
                    JSONObject answer = new JSONObject(new String(responseBody));
                    JSONObject user = answer.getJSONObject("current_user");
                    // The user is stored before the token is read, so an answer that lacks only
                    // csrf_token keeps the new user and the old token and still shows the failure
                    // alert.
                    STApp.setUser(LoginActivity.this, user.getString("name"), user.getString("uid"));
                    STApp.setCsrfToken(answer.getString("csrf_token"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    DialogUtils.showAlert(LoginActivity.this, R.string.login_failed);
                    return;
                }

                // Runs only once both values are stored; logoutAndRedirectToSplash undoes this
                // subscription.
                STFirebaseMessagingService.subscribeNews();

                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                // Clears the task, so back from MainActivity does not return to this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                DialogUtils.showAlert(LoginActivity.this, R.string.login_failed);
            }
        });
    }
}
