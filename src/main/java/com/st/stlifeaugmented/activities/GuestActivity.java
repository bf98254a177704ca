/*
 * Runs visitor mode: a bottom navigation built from a menu resource switches the BaseActivity
 * container between the guest home and the public library. Back from either of those roots closes
 * the activity. Each construction overwrites a static reference, so getInstance returns the most
 * recently created guest activity.
 */
package com.st.stlifeaugmented.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationAdapter;
import com.st.stlifeaugmented.BaseActivity;
import com.st.stlifeaugmented.fragments.guest.GuestHomeFragment;
import com.st.stlifeaugmented.library.LibraryFragment;
import com.stintegrity.android.R;

/**
 * Public content for visitors without an account: the guest home and the public library, each
 * behind a tab.
 */
public class GuestActivity extends BaseActivity implements AHBottomNavigation.OnTabSelectedListener {

    /**
     * Replaced on every construction and never cleared here.
     */
    private static GuestActivity instance;

    public GuestActivity() {
        instance = this;
    }

    public static GuestActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        AHBottomNavigation bottomNavigation = findViewById(R.id.bottom_navigation);
        new AHBottomNavigationAdapter(this, R.menu.guest_navigation).setupWithBottomNavigation(bottomNavigation);
        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
        bottomNavigation.setOnTabSelectedListener(this);

        // Kept off the back stack, so back has no empty container to return to.
        showFragmentWithoutArgs(GuestHomeFragment.class, false);
    }

    @Override
    public boolean onTabSelected(int position, boolean wasSelected) {
        // Position 0 is the home and any other position opens the library; both go through the
        // overload that pushes onto the back stack, so every tab switch is recorded.
        startActivity(position == 0 ? GuestHomeFragment.class : LibraryFragment.class);
        return true;
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_layout);
        // On a tab root, back finishes the activity instead of popping the recorded tab switches;
        // deeper fragments such as a topic or a quiz pop normally.
        if (fragment instanceof GuestHomeFragment || fragment instanceof LibraryFragment) {
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
