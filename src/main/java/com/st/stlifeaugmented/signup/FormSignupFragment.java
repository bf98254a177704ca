/*
 * Registers a user from the local part of a company email address, the main sign-up path, with a
 * link to the manual request form for people who cannot use it. submitForm checks the terms box
 * and that the address field is not empty, appends the fixed mail domain from resources and calls
 * ServerApi.createUser. FormResponseHandler moves the sign-up activity to the completion screen in
 * REGISTER mode on success and turns known failure codes into specific messages. termsAccepted
 * follows the checkbox image in the same way as in the manual form.
 */
package com.st.stlifeaugmented.signup;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.st.stlifeaugmented.activities.SignupActivity;
import com.st.stlifeaugmented.api.ServerApi;
import com.st.stlifeaugmented.router.Logger;
import com.st.stlifeaugmented.router.RichTextBuilder;
import com.st.stlifeaugmented.router.ToolbarHelper;
import com.st.stlifeaugmented.ui.BaseFragment;
import com.st.stlifeaugmented.ui.DialogUtils;
import com.stintegrity.android.R;

import cz.msebera.android.httpclient.Header;

public class FormSignupFragment extends BaseFragment implements
        View.OnClickListener {
    private EditText preMailField;
    private ImageButton checkbox;
    private boolean termsAccepted = false;


    private void submitForm() {
        if (!termsAccepted) {
            DialogUtils.showAlert(getActivity(), R.string.signup_conditions);
            return;
        }

        // Only the part before the domain is typed, so an empty field is rejected before the
        // domain is appended.
        if (preMailField.getText().length() == 0) {
            DialogUtils.showAlert(getActivity(), R.string.please_fill_fields);
            return;
        }

        String premail = preMailField.getText().toString();
        // The full address is the typed prefix followed by the extension string resource, so the
        // user never types the domain.
        String mail = premail + getResources().getString(R.string.strmicroelectronics_mail_extension);

        // Both the bare prefix and the full address are sent.
        ServerApi.createUser(getContext(), premail, mail, new FormResponseHandler());
    }

    private class FormResponseHandler extends AsyncHttpResponseHandler {
        @Override
        public void onSuccess(int code, Header[] headers, byte[] responseBody) {
            if (responseBody != null)
                Logger.debug("signup.form", "response: " + new String(responseBody));

            // A null activity means the fragment was detached before the reply arrived; nothing is
            // shown then.
            SignupActivity signupActivity = (SignupActivity) getActivity();
            if (signupActivity != null) {
                Bundle args = new Bundle();
                args.putString("TYPE", SignupCompleteFragment.SignupType.REGISTER.name());
                signupActivity.showFragment(SignupCompleteFragment.class, args, true);
            }
        }

        @Override
        public void onFailure(int code, Header[] headers,
                              byte[] responseBody, Throwable ex) {
            if (responseBody != null) {
                Logger.debug("signup.form", "code: " + code);
                Logger.debug("signup.form", new String(responseBody));
            }

            int message = R.string.error_data_load;

            // Status 403 becomes an unknown-address message and 422 an already-registered message;
            // every other code keeps the generic load error.
            switch (code) {
                case 403:
                    message = R.string.signup_address_unknown;
                    break;
                case 422:
                    message = R.string.signup_user_exist;
            }

            DialogUtils.showAlert(getActivity(), message);
        }
    }

    // The checkbox is checked when it shows the cross drawable
    private void toggleCheckbox() {
        // A null drawable means unticked, so the click ticks it and shows the cross; otherwise
        // resource 0 clears the image and the flag becomes false.
        termsAccepted = checkbox.getDrawable() == null;
        checkbox.setImageResource(termsAccepted ? R.drawable.checkbox_cross : 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fragment_signup_form,
                container, false);

        checkbox = layout.findViewById(R.id.checkbox1);
        checkbox.setOnClickListener(this);

        preMailField = layout.findViewById(R.id.premail);
        // Blocks the text selection menu (copy, paste) on the address field
        preMailField.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            // Returning false here stops the action mode from starting, so no copy or paste menu
            // appears on the address field.
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });

        TextView terms = layout.findViewById(R.id.terms);
        // Makes the links in the terms text tappable.
        terms.setMovementMethod(LinkMovementMethod.getInstance());

        RichTextBuilder builder = RichTextBuilder.create(getContext());
        builder.setHtml(getString(R.string.agree_terms_policy));
        builder.setLinkClickListener(null);
        builder.into(terms);

        layout.findViewById(R.id.custom_mail).setOnClickListener(this);
        layout.findViewById(R.id.register).setOnClickListener(this);

        ToolbarHelper.setToolbarTitle(getActivity(), R.string.signup);

        return layout;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register:
                submitForm();
                break;
            case R.id.custom_mail:
                // Switches to the manual request form with slide animations for entering and for
                // going back.
                SignupActivity signupActivity = (SignupActivity) getActivity();

                if (signupActivity != null) {
                    signupActivity.startActivity(CustomSignupFragment.class, null,
                            R.anim.slide_in_right, R.anim.slide_out_left,
                            android.R.anim.slide_in_left, android.R.anim.slide_out_right, true);

                }
                break;
            case R.id.checkbox1:
                toggleCheckbox();
                break;
            default:
                break;
        }
    }
}
