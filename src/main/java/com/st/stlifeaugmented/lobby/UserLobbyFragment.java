/*
 * Entry screen with three buttons, each opening its own activity: login, sign-up or guest mode.
 * The fragment is the click listener for all three and routes each click by view id in onClick. It
 * also fills the version label.
 */
package com.st.stlifeaugmented.lobby;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.st.stlifeaugmented.activities.GuestActivity;
import com.st.stlifeaugmented.activities.LoginActivity;
import com.st.stlifeaugmented.activities.SignupActivity;
import com.st.stlifeaugmented.ui.BaseFragment;
import com.st.stlifeaugmented.ui.FontTextView;
import com.stintegrity.android.R;

public class UserLobbyFragment extends BaseFragment
{
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.activity_user_lobby, container, false);
        // Because the fragment itself is the listener, onClick must handle every id registered
        // here.
        root.findViewById(R.id.login).setOnClickListener(this);
        root.findViewById(R.id.register).setOnClickListener(this);
        root.findViewById(R.id.guest).setOnClickListener(this);

        FontTextView versionTextView = root.findViewById(R.id.version);
        // Produces "1.8 (3656)": the version name, then the number in parentheses.
        versionTextView.setText(String.format("%s (%s)", "1.8", 3656));

        return root;
    }

    @Override
    public void onClick(View view)
    {
        // Any id not matched below is ignored, since there is no default branch.
        switch (view.getId())
        {
            case R.id.register:
            {
                Intent activity = new Intent(getContext(), SignupActivity.class);
                startActivity(activity);
                break;
            }
            case R.id.login:
            {
                Intent activity = new Intent(getContext(), LoginActivity.class);
                startActivity(activity);
                break;
            }

            case R.id.guest:
            {
                Intent activity = new Intent(getContext(), GuestActivity.class);
                startActivity(activity);
                // Only the guest path replaces the default transition with a slide from the right.
                // The call must come straight after startActivity to apply to that launch.
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            }
        }
    }
}
