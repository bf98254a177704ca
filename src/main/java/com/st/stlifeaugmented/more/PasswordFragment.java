/*
 * Lets the user change their password. A tap on change_password runs submitPasswordChange, which
 * checks the three fields locally and then sends an HTTP PATCH with the old and new password as
 * HAL+JSON, carrying the stored CSRF token. PasswordChangeHandler handles the reply: on success it
 * clears the fields, fetches a new session token, stores it, confirms and opens
 * TopicsGridFragment. A 403 logs the user out and other failures show an alert; a right swipe pops
 * the back stack.
 */
package com.st.stlifeaugmented.more;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.st.stlifeaugmented.STApp;
import com.st.stlifeaugmented.api.ServerApi;
import com.st.stlifeaugmented.library.TouchListener;
import com.st.stlifeaugmented.fragments.topics.TopicsGridFragment;
import com.st.stlifeaugmented.gesture.SwipeListener;
import com.st.stlifeaugmented.data.HttpClientFactory;
import com.st.stlifeaugmented.router.Logger;
import com.st.stlifeaugmented.router.ToolbarHelper;
import com.st.stlifeaugmented.ui.BaseFragment;
import com.st.stlifeaugmented.ui.DialogUtils;
import com.stintegrity.android.R;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PasswordFragment extends BaseFragment implements TouchListener {

	private EditText previousPassword;
	private EditText newPassword;
	private EditText newPasswordConfirmation;
	private SwipeListener swipeNavigator;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_more_password, container, false);

		Toolbar toolbar = layout.findViewById(R.id.toolbar);
		ToolbarHelper.setBackgroundWithTitle(toolbar, R.string.password, R.color.colorSTBlue);
		ToolbarHelper.setToolbarNavigation(toolbar, R.drawable.navigation_left, this);

		previousPassword = layout.findViewById(R.id.previous_password);
		newPassword = layout.findViewById(R.id.new_password);
		newPasswordConfirmation = layout.findViewById(R.id.new_password_confirmation);

		layout.findViewById(R.id.change_password).setOnClickListener(this);

		swipeNavigator = new SwipeListener(getContext()) {

		    @Override
		    public void onSwipeRight() {
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                    fragmentManager.popBackStack();
                }
		    }

		};

		return layout;
	}

	@Override
	public void handleTouch(MotionEvent ev) {
		swipeNavigator.onTouch(getView(), ev);

	}


	/**
	 * Check found a valid password
	 * @param candidate String to test
	 * @return true if String is valid password
	 */
	private boolean isValidPassword(String candidate) {

		// The first three checks each need at least one digit, uppercase and lowercase letter
		// anywhere in the text.
		if (!Pattern.compile("[0-9]").matcher(candidate).find()) return false;
		if (!Pattern.compile("[A-Z]").matcher(candidate).find()) return false;
		if (!Pattern.compile("[a-z]").matcher(candidate).find()) return false;
		// The last check allows only ASCII letters and digits, at least 8 of them: "Abcdef12"
		// passes all four, "Abcdef1!" fails here because of "!", and "abcdefg1" already failed the
		// uppercase check.
		if (!Pattern.matches("^[a-zA-Z0-9]{8,}$", candidate)) return false;

		return true;
	}

	private void submitPasswordChange() {
		String userName = STApp.getUserName(getContext());
		// Unlike the About us request these parameters start with &, and are appended to the user
		// URL built from the stored user id.
		String auth = "&token=" + FirebaseInstanceId.getInstance().getToken();
		String params = auth + "&name=" + Uri.encode(userName);
		String url = ServerApi.UrlBuilder.apiUrlWithString(ServerApi.ApiPaths.userPath, STApp.getUserId(getContext())) + params;

		String old = previousPassword.getText().toString();
		String replacement = newPassword.getText().toString();
		String confirm = newPasswordConfirmation.getText().toString();

		// Checks run in this order and each stops with its own alert before any request is sent.
		if (old.isEmpty() || replacement.isEmpty() || confirm.isEmpty()) {
			DialogUtils.showAlert(getActivity(), R.string.please_fill_fields);
			return;
		}
		// Exact comparison, so case and spaces must match.
		if (!replacement.equals(confirm)) {
			DialogUtils.showAlert(getActivity(), R.string.password_match_error);
			return;
		}
		if (!isValidPassword(replacement)) {
			DialogUtils.showAlert(getActivity(), R.string.password_bad_characters);
			return;
		}
		// create HTTP PATCH request


		try {
			Logger.debug("more.password.frag", "UserID" + STApp.getUserId(getContext()));

			// The body built below reads
			// {"_links":{"type":{"href":...}},"pass":[{"existing":old,"value":new}]}.
			JSONObject type = new JSONObject();
			type.put("href", ServerApi.UrlBuilder.siteUrl("/rest/type/user/user"));

			JSONObject links = new JSONObject();
			links.put("type", type);

			JSONObject passObject = new JSONObject();
			passObject.put("existing", old);
			passObject.put("value", replacement);

			JSONArray passArray = new JSONArray();
			passArray.put(passObject);

			JSONObject bodyJson = new JSONObject();
			bodyJson.put("_links", links);
			bodyJson.put("pass", passArray);

			// The entity is typed application/hal+json in UTF-8; its UnsupportedEncodingException,
			// like a JSONException, ends in the empty catch below without sending anything.
			StringEntity body = new StringEntity(bodyJson.toString(), "application/hal+json", "UTF-8");

			Logger.debug("more.password.frag", "url: " + url);

			AsyncHttpClient client = HttpClientFactory.createClient(getContext());
			client.addHeader("Content-Type", "application/hal+json");
			// The stored CSRF token goes with the request; the success path replaces it
			// afterwards.
			client.addHeader("X-CSRF-Token", STApp.getCsrfToken());

			client.patch(getContext(), url, body, "application/hal+json", new PasswordChangeHandler());

		} catch (JSONException | UnsupportedEncodingException e) {}
	}


	private class PasswordChangeHandler extends AsyncHttpResponseHandler{
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			if (responseBody != null) Logger.info("more.password.frag", "code: " + statusCode + " , " +  new String(responseBody));

			// Password change successful: fetch a new CSRF token
			Logger.warning("more.password.frag", "xcsrf.old=" + STApp.getCsrfToken());
			// Fields are cleared before the token refresh, so they are empty even if that refresh
			// fails.
			clearFields();
			ServerApi.getSessionToken(getContext(), new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					String token = new String(responseBody);
					Logger.warning("more.password.frag", "xcsrf.new=" + token);

					// The new token replaces the stored one, so later requests carry it.
					STApp.setCsrfToken(token);
					DialogUtils.showAlert(getActivity(), R.string.password_changed);
					getHostActivity().startActivity(TopicsGridFragment.class);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					if (responseBody != null) Logger.error("more.password.frag", "Error: " + new String(responseBody));
					error.printStackTrace();
					// An alert appears only when no token is stored at all; with the old token
					// still stored the failure is only logged.
					if (STApp.getCsrfToken() == null) {
						DialogUtils.showAlert(getActivity(), R.string.need_internet_first_launch);
					}
				}
			});
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			// 403 ends the session and returns to the splash screen, as AboutUsFragment does for
			// Forbidden; any other code logs the body when present and reports the password as
			// unchanged.
			if (statusCode == 403) {
				STApp.logoutAndRedirectToSplash(getActivity(), true);
			} else {
				if (responseBody != null) Logger.error("more.password.frag", "code: " + statusCode + " , " +  new String(responseBody));
				DialogUtils.showAlert(getActivity(), R.string.password_not_changed);
			}
		}
	}

	private void clearFields() {
		newPasswordConfirmation.setText("");
		newPassword.setText("");
		previousPassword.setText("");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.change_password:
				submitPasswordChange();
				break;
			default:
				super.onClick(v);
		}
	}

}
