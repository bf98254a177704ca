/*
 * Confirmation screen shown after either sign-up path, in one of two modes. readArguments reads
 * the "TYPE" string into the enum, which must happen before onCreateView, because that method uses
 * the type to choose both the layout and the toolbar title. A close button in the toolbar ends the
 * whole sign-up activity.
 */
package com.st.stlifeaugmented.signup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.st.stlifeaugmented.router.ToolbarHelper;
import com.st.stlifeaugmented.ui.BaseFragment;
import com.stintegrity.android.R;

public class SignupCompleteFragment extends BaseFragment {
    public enum SignupType {
        ASK_ACCOUNT,
        REGISTER
    }

    private SignupType type;

    /**
     * Maps each mode to its layout; 0 is returned for any value not listed.
     */
    private int getLayoutId() {
        switch (type) {
            case ASK_ACCOUNT:
                return R.layout.fragment_signup_complete_ask;
            case REGISTER:
                return R.layout.fragment_signup_complete_register;
            default:
                return 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutId = getLayoutId();

        // Any type other than ASK_ACCOUNT gets the registration title.
        int title = type == SignupType.ASK_ACCOUNT ? R.string.singup_ask_confirm : R.string.signup_confirm;

        ToolbarHelper.setToolbarTitle(getActivity(), title);

        ToolbarHelper.setNavigationButton(getActivity(), R.drawable.navigation_close, this);

        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void readArguments(Bundle args) {
        try {
            // valueOf throws for a missing or unknown name; the exception is printed and type
            // stays unset.
            type = SignupType.valueOf(args.getString("TYPE"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.toolbar_navigation) {
            // Closing finishes the whole host activity instead of returning to the previous
            // sign-up screen.
            getActivity().finish();
        } else {
            super.onClick(v);
        }
    }
}
