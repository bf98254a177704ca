/*
 * Hosts the sign-up form: a dark-blue toolbar titled with the sign-up string, whose back icon uses
 * this activity as click listener, above a FormSignupFragment shown without a back-stack entry.
 * The constructor stores each new instance in a static field so other code can reach the current
 * activity through getInstance.
 */
package com.st.stlifeaugmented.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.st.stlifeaugmented.BaseActivity;
import com.st.stlifeaugmented.signup.FormSignupFragment;
import com.st.stlifeaugmented.router.ToolbarHelper;
import com.stintegrity.android.R;

public class SignupActivity extends BaseActivity implements View.OnClickListener
{
    private static SignupActivity instance;

    public SignupActivity() {
        instance = this;
    }

    public static SignupActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signup);

        Toolbar toolbar = findViewById(R.id.toolbar);
        ToolbarHelper.setBackgroundWithTitle(toolbar, R.string.signup, R.color.colorSTDarkBlue);
        ToolbarHelper.setToolbarNavigation(toolbar, R.drawable.navigation_left, this);

        showFragmentWithoutArgs(FormSignupFragment.class, false /* inBackStack */);
    }
}
