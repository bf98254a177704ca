/*
 * Shows a swipeable onboarding pager: three tutorial layouts on a first launch and then a user
 * lobby page, or the lobby alone otherwise. The adapter decides the pages once and marks the first
 * launch done as it does so; onCreate takes the last index from it, and both page listeners lock
 * swiping once that last page is reached, so the user cannot swipe back into the tutorial.
 */
package com.st.stlifeaugmented.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.st.stlifeaugmented.BaseActivity;
import com.st.stlifeaugmented.STApp;
import com.st.stlifeaugmented.lobby.LayoutFragment;
import com.st.stlifeaugmented.lobby.UserLobbyFragment;
import com.st.stlifeaugmented.ui.BaseFragment;
import com.st.stlifeaugmented.ui.CustomViewPager;
import com.stintegrity.android.R;

import java.util.ArrayList;

public class OnBoardActivity extends BaseActivity
        implements ViewPager.OnPageChangeListener {

    private OnBoardPagerAdapter pagerAdapter;
    private CustomViewPager viewPager;

    /**
     * Index of the lobby page: 3 with the tutorial, 0 without.
     */
    private int lastPageIndex;
    private boolean showTutorial;

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Reaching lastPageIndex here means the lobby is the leftmost visible page, so swiping
        // locks even if no selection event fired, as when the lobby is the only page.
        if (position >= lastPageIndex) {
            viewPager.setSwipeEnabled(false);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (position >= lastPageIndex) {
            viewPager.setSwipeEnabled(false);
        }
    }

    private class OnBoardPagerAdapter extends FragmentPagerAdapter {
        private ArrayList<BaseFragment> pages = new ArrayList<>();

        public OnBoardPagerAdapter(FragmentManager fm) {
            super(fm);

            // showTutorial must be set before the adapter is built, since it is read here.
            if (showTutorial) {
                pages.add(LayoutFragment.newInstance(R.layout.layout_tuto_1));
                pages.add(LayoutFragment.newInstance(R.layout.layout_tuto_2));
                pages.add(LayoutFragment.newInstance(R.layout.layout_tuto_3));
            }

            // Marked while the pages are built, so a later fresh start without saved state shows
            // only the lobby.
            STApp.markFirstLaunchDone(OnBoardActivity.this);

            pages.add(new UserLobbyFragment());
        }

        @Override
        public Fragment getItem(int position) {
            return this.pages.get(position);
        }

        @Override
        public int getCount() {
            return this.pages.size();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_onboard);

        // A recreated activity keeps the pages it had, whose fragments and position it restores.
        showTutorial = savedInstanceState != null
                ? savedInstanceState.getBoolean("SHOW_TUTORIAL_KEY")
                : STApp.isFirstLaunch(getApplicationContext());
        pagerAdapter = new OnBoardPagerAdapter(getSupportFragmentManager());

        viewPager = findViewById(R.id.pager);

        viewPager.setAdapter(pagerAdapter);
        // A limit of 4 covers every page the adapter can hold, so no page fragment is dropped
        // while swiping.
        viewPager.setOffscreenPageLimit(4);

        viewPager.addOnPageChangeListener(this);

        // Computed once the adapter exists; with the three tutorial pages this is 3.
        lastPageIndex = pagerAdapter.getCount() - 1;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("SHOW_TUTORIAL_KEY", showTutorial);
    }
}
