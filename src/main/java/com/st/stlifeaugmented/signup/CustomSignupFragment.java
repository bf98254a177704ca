/*
 * Lets a user ask for an account by hand when they cannot use the regular sign-up form, by
 * entering last name, first name, email and employee number. A press on register runs submitForm,
 * which first requires the terms box to be ticked and every field to be non-empty, then hands the
 * values to ServerApi.requestAccount. SignupResponseHandler then either moves the sign-up activity
 * to the completion screen in its ASK_ACCOUNT mode or shows an error. The accepted-terms flag is
 * derived from whether the checkbox currently shows an image.
 */
package com.st.stlifeaugmented.signup;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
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

public class CustomSignupFragment extends BaseFragment implements
        View.OnClickListener {

    private EditText nameField;
    private EditText firstNameField;
    private EditText emailField;
    private EditText employeeNumberField;
    private ImageButton checkbox;
    private boolean termsAccepted = false;

    private void submitForm() {
        // The terms check comes first, so an unticked box is reported even when fields are also
        // empty.
        if (!termsAccepted) {
            DialogUtils.showAlert(getActivity(), R.string.signup_conditions);
            return;
        }

        String name = nameField.getText().toString();
        String email = emailField.getText().toString();
        String employeeNumber = employeeNumberField.getText().toString();
        String firstName = firstNameField.getText().toString();

        // Only empty text is rejected; a field holding only spaces passes.
        if (name.length() == 0 || email.length() == 0 || employeeNumber.length() == 0 || firstName.length() == 0) {
            DialogUtils.showAlert(getActivity(), R.string.please_fill_fields);
            return;
        }

        ServerApi.requestAccount(getContext(), name, firstName, email, employeeNumber, new SignupResponseHandler());
    }

    /**
     * Runs on the response of the account request, after the fragment may already be gone.
     */
    private class SignupResponseHandler extends AsyncHttpResponseHandler {
        @Override
        public void onSuccess(int code, Header[] headers, byte[] responseBody) {
            if (responseBody != null)
                Logger.debug("signup.custom", "response: " + new String(responseBody));

            // getActivity can be null if the fragment was detached before the reply arrived; the
            // completion screen is then skipped.
            SignupActivity signupActivity = (SignupActivity) getActivity();
            if (signupActivity != null) {
                Bundle args = new Bundle();
                // The type name travels as a string and SignupCompleteFragment turns it back into
                // the enum to pick its layout and title.
                args.putString("TYPE", SignupCompleteFragment.SignupType.ASK_ACCOUNT.name());
                signupActivity.showFragment(SignupCompleteFragment.class, args, true);
            }
        }

        @Override
        public void onFailure(int code, Header[] headers,
                              byte[] responseBody, Throwable ex) {
            // Every failure, whatever the status code, shows the same generic error.
            DialogUtils.showAlert(getActivity(), R.string.error_data_load);
            ex.printStackTrace();

            if (responseBody != null)
                Logger.error("signup.custom", "error: " + new String(responseBody));
        }
    }

    // The checkbox is checked when it shows the cross drawable
    private void toggleCheckbox() {
        // An empty checkbox means it was unticked, so this click ticks it: null drawable gives
        // true and shows the cross, while a shown cross gives false and resource 0 clears the
        // image.
        termsAccepted = checkbox.getDrawable() == null;
        checkbox.setImageResource(termsAccepted ? R.drawable.checkbox_cross : 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fragment_signup_custom,
                container, false);

        ToolbarHelper.setToolbarTitle(getActivity(), R.string.signup);

        layout.findViewById(R.id.register).setOnClickListener(this);

        emailField = layout.findViewById(R.id.email);
        nameField = layout.findViewById(R.id.name);
        firstNameField = layout.findViewById(R.id.employeeFirstName);
        employeeNumberField = layout.findViewById(R.id.employeeNumber);

        checkbox = layout.findViewById(R.id.checkbox1);
        checkbox.setOnClickListener(this);

        TextView terms = layout.findViewById(R.id.terms);

        // Needed so links inside the terms text respond to taps.
        terms.setMovementMethod(LinkMovementMethod.getInstance());

        RichTextBuilder builder = RichTextBuilder.create(getContext());
        builder.setHtml(getString(R.string.agree_terms_policy));
        builder.setLinkClickListener(null);
        builder.into(terms);

        return layout;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register:
                submitForm();
                break;
            case R.id.checkbox1:
                toggleCheckbox();
                break;
            default:
                break;
        }
    }
}
