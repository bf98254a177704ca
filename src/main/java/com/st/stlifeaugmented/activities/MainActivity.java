/*
 * Hosts the app's main screen: a five-tab bottom bar above a frame that shows one full-screen
 * fragment at a time. Within this class, fragments are opened through the seven-argument
 * startActivity, whether from a tab tap, from other code through the ActivityLauncher methods, or
 * from notification extras in onCreate. That method creates the fragment, replaces the frame's
 * content and then highlights the tab the fragment belongs to. Back-stack changes re-run that tab
 * mapping, and back on a tab's root fragment closes the activity. Each onResume fetches the news
 * list and shows the unread count as a badge on tab 1.
 */
package com.st.stlifeaugmented.activities;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationAdapter;
import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.st.stlifeaugmented.BaseActivity;
import com.st.stlifeaugmented.STApp;
import com.st.stlifeaugmented.api.ServerApi;
import com.st.stlifeaugmented.data.HttpClientFactory;
import com.st.stlifeaugmented.library.LibraryFragment;
import com.st.stlifeaugmented.more.AboutUsFragment;
import com.st.stlifeaugmented.more.ContactFragment;
import com.st.stlifeaugmented.more.MoreFragment;
import com.st.stlifeaugmented.more.PasswordFragment;
import com.st.stlifeaugmented.more.RetaliationContactsFragment;
import com.st.stlifeaugmented.more.SpeakUpFragment;
import com.st.stlifeaugmented.news.NewsDetailFragment;
import com.st.stlifeaugmented.news.NewsListFragment;
import com.st.stlifeaugmented.quiz.QuizHomeFragment;
import com.st.stlifeaugmented.quiz.QuizQuestionFragment;
import com.st.stlifeaugmented.quiz.QuizResultFragment;
import com.st.stlifeaugmented.fragments.topics.TopicDetailFragment;
import com.st.stlifeaugmented.fragments.topics.TopicsGridFragment;
import com.st.stlifeaugmented.news.NewsReadTracker;
import com.st.stlifeaugmented.ui.BaseFragment;
import com.stintegrity.android.R;

import cz.msebera.android.httpclient.Header;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity
        implements ActivityLauncher,
        AHBottomNavigation.OnTabSelectedListener,
        FragmentManager.OnBackStackChangedListener {

    /**
     * Set by the constructor, so getInstance returns the most recently constructed MainActivity,
     * or null before any exists; nothing here clears it.
     */
    private static MainActivity instance = null;
    /**
     * Kept after onCreate because onTabSelected maps tapped positions back to menu item ids
     * through it.
     */
    private AHBottomNavigationAdapter bottomNavigationHelper;
    private AHBottomNavigation bottomNavigation;
    /**
     * Layer under the fragment frame that holds the outgoing fragment's view during an animated
     * switch; see startActivity.
     */
    private FrameLayout frameLayoutUnder;

    public MainActivity() {
        instance = this;
    }

    /**
     * The five fragments the tabs open directly; back on any of them closes the activity instead
     * of popping the back stack.
     */
    private boolean isRootFragment(BaseFragment fragment) {
        return fragment instanceof TopicsGridFragment ||
                fragment instanceof NewsListFragment ||
                fragment instanceof QuizHomeFragment ||
                fragment instanceof LibraryFragment ||
                fragment instanceof MoreFragment;
    }

    /**
     * Maps a fragment to its tab by class: 0 topics, 1 news, 2 quiz, 3 library, 4 the more section
     * and its pages. A class not listed leaves position at -1, which is passed to the bar
     * unchanged.
     */
    private void selectTabFor(BaseFragment fragment) {

        int position = -1;

        if (fragment instanceof TopicsGridFragment ||
            fragment instanceof TopicDetailFragment) {
            position = 0;
        } else if (fragment instanceof NewsListFragment ||
            fragment instanceof NewsDetailFragment) {
            position = 1;
        } else if (fragment instanceof QuizHomeFragment ||
            fragment instanceof QuizQuestionFragment ||
            fragment instanceof QuizResultFragment) {
            position = 2;
        } else if (fragment instanceof LibraryFragment) {
            position = 3;
        } else if (fragment instanceof MoreFragment ||
            fragment instanceof PasswordFragment ||
            fragment instanceof RetaliationContactsFragment ||
            fragment instanceof SpeakUpFragment ||
            fragment instanceof ContactFragment ||
            fragment instanceof AboutUsFragment) {
            position = 4;
        }

        // Callbacks are off so highlighting a tab does not run onTabSelected, which would open
        // that tab's root fragment on top of this one.
        bottomNavigation.setCurrentItem(position, false /* useCallback */);
    }

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    public void startActivity(Class<?> fragmentClass) {
        this.startActivity(fragmentClass, null);
    }

    @Override
    public void startActivity(Class<?> fragmentClass, Bundle args) {
        startActivity(fragmentClass, args, 0, 0, 0, 0, true);
    }

    /**
     * Creates the fragment by reflection, so the class must be a BaseFragment with an accessible
     * no-argument constructor. Zero animation ids mean no animation; inStack false leaves no
     * back-stack entry, as for the first fragment in onCreate.
     */
    @Override
    public void startActivity(Class<?> fragmentClass, Bundle args, int enterAnim, int exitAnim, int popEnterAnim, int popExitAnim, boolean inStack) {
        BaseFragment fragment = null;
        try {
            fragment = (BaseFragment) fragmentClass.newInstance();
        } catch (InstantiationException | IllegalAccessException ignored) {
        }
        if (args != null) fragment.setArguments(args);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        View fragmentUnderView = null;

        Fragment currentUnderFragment = fragmentManager.findFragmentById(R.id.frame_layout);
        // For an animated entry, the current fragment's view is detached from its container and
        // parked in frameLayoutUnder, so the old screen stays visible beneath the incoming one
        // while it slides in; a view can have only one parent, hence removeView first. Without an
        // enter animation the layer is just hidden.
        if (currentUnderFragment != null && enterAnim > 0) {
            fragmentUnderView = currentUnderFragment.getView();
            ((ViewGroup)fragmentUnderView.getParent()).removeView(fragmentUnderView);
            frameLayoutUnder.removeAllViews();
            frameLayoutUnder.addView(fragmentUnderView);
            frameLayoutUnder.setVisibility(View.VISIBLE);
        } else {
            frameLayoutUnder.setVisibility(View.GONE);
        }

        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.setCustomAnimations(enterAnim, exitAnim, popEnterAnim, popExitAnim);
        fragmentTransaction.replace(R.id.frame_layout, fragment);

        if (inStack)
            fragmentTransaction.addToBackStack(fragment.getClass().getName());

        fragmentTransaction.commit();

        // Uses the new fragment object directly, so the tab updates at once even though commit
        // runs the transaction later.
        this.selectTabFor(fragment);
    }

    @Override
    public boolean onTabSelected(int position, boolean wasSelected) {
        switch(bottomNavigationHelper.getMenuItem(position).getItemId()) {
            case R.id.news:
                startActivity(NewsListFragment.class);
                return true;

            case R.id.key_topics:
                startActivity(TopicsGridFragment.class);
                return true;

            case R.id.quiz:
                startActivity(QuizHomeFragment.class);
                return true;

            case R.id.library:
                startActivity(LibraryFragment.class);
                return true;

            case R.id.more:
                startActivity(MoreFragment.class);
                return true;
        }
        return true;
    }

    @Override
    public void onBackStackChanged() {
        // Runs after every push and pop, so back navigation, which does not go through
        // startActivity, still re-highlights the right tab.
        BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.frame_layout);
        selectTabFor(fragment);
    }

    /**
     * Counts news items at least as new as the last read time. With a last read time of 5000 ms,
     * items dated "5" and "6" (seconds, becoming 5000 and 6000 ms) count and "4" does not, giving
     * a badge of 2. The Firebase token and the user name go in the query; only the name is
     * URL-encoded.
     */
    public void refreshNewsBadge() {
        AsyncHttpClient client = HttpClientFactory.createClient(this);

        final String userName = STApp.getUserName(this);
        final String deviceId = FirebaseInstanceId.getInstance().getToken();

        String path = ServerApi.ApiPaths.newsPath + "?token=" + deviceId + "&name=" + Uri.encode(userName);

        client.get(ServerApi.UrlBuilder.apiUrl(path), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                int nbUnread = 0;
                long cutDate = NewsReadTracker.getLastReadTime(MainActivity.this);

                try {
                    JSONObject jResponse = new JSONObject(new String(responseBody));
                    JSONArray dataArray = jResponse.getJSONArray("data");

                    for (int i = 0; i < dataArray.length(); i++) {
                        long dateInSeconds = Long.parseLong(dataArray.getJSONObject(i).getString("date"));
                        long dateInMillis = dateInSeconds * 1000;
                        if (cutDate <= dateInMillis) {
                            nbUnread++;
                        }
                    }
                } catch (JSONException e) {
                    // A malformed body stops the count where parsing failed; whatever was counted
                    // so far is still shown.
                    e.printStackTrace();
                }

                // Zero unread gives an empty label rather than "0"; index 1 is the news tab.
                String strLabel = (nbUnread > 0) ? String.valueOf(nbUnread) : "";
                bottomNavigation.setNotification(strLabel, 1);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    @Override
    public void onBackPressed() {
        final FragmentManager fragmentManager = getSupportFragmentManager();

        BaseFragment fragment = (BaseFragment) fragmentManager.findFragmentById(R.id.frame_layout);
        // A root fragment closes the activity even when tab taps have stacked entries, so back
        // never walks from tab to tab; any other fragment pops one entry, and onBackStackChanged
        // then re-highlights the tab.
        if (fragment !=null && this.isRootFragment(fragment)) {
            finish();
        } else {
            fragmentManager.popBackStack();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // Notification channels exist only from API 26; creating the same id on every launch does
        // not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId  = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_LOW));
        }

        bottomNavigationHelper = new AHBottomNavigationAdapter(this, R.menu.bottom_navigation);
        bottomNavigation = findViewById(R.id.bottom_navigation);
        bottomNavigationHelper.setupWithBottomNavigation(bottomNavigation);

        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);

        bottomNavigation.setDefaultBackgroundColor(Color.WHITE);
        int notificationBackgroundColor = ContextCompat.getColor(this, R.color.colorSTPink);
        bottomNavigation.setNotificationBackgroundColor(notificationBackgroundColor);
        bottomNavigation.setAccentColor(ContextCompat.getColor(this, R.color.bottomNavigationActive));
        bottomNavigation.setInactiveColor(ContextCompat.getColor(this, R.color.bottomNavigationInactive));
        bottomNavigation.setSelectedBackgroundVisible(true);
        bottomNavigation.setOnTabSelectedListener(this);

        // disable click on underneath views
        frameLayoutUnder = findViewById(R.id.frame_layout_under);
        frameLayoutUnder.setClickable(false);
        // consume every touch event on the underneath layer
        frameLayoutUnder.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Registered so pops from onBackPressed also re-highlight the tab.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // The first fragment is kept off the back stack, so popping every entry returns to the
        // topics grid.
        this.startActivity(TopicsGridFragment.class, null, 0, 0, 0, 0, false);

        // open the news list or a news item requested by the intent extras
        final Intent intent = getIntent();
        if (intent != null && (intent.hasExtra("news") || intent.hasExtra("news-list"))) {
            // Timer runs its task on a background thread one second after onCreate, so the
            // fragment work is posted back to the UI thread.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // "news-list" is a string extra; only text parsing as true
                                // (case-insensitive) opens the list, by selecting tab 1 with
                                // callbacks on so onTabSelected opens NewsListFragment. Otherwise
                                // "news" is parsed as an int id, e.g. "42" gives news_key 42 and
                                // the detail slides up, sliding down when popped; a non-numeric id
                                // throws, is caught below and leaves the grid shown.
                                if (intent.hasExtra("news-list") && Boolean.parseBoolean(
                                                intent.getStringExtra("news-list"))) {

                                    bottomNavigation.setCurrentItem(1);

                                } else if (intent.hasExtra("news")) {

                                    String newsId = intent.getStringExtra("news");

                                    Bundle args = new Bundle();

                                    args.putInt("news_key", Integer.parseInt(newsId));

                                    MainActivity.this.startActivity(NewsDetailFragment.class, args, R.anim.slide_up, 0, 0, R.anim.slide_down, true);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }, 1000);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first display and on every return to the activity, so the badge is refreshed
        // each time the screen comes back.
        refreshNewsBadge();
    }

    public AHBottomNavigation getBottomNavigation() {
        return bottomNavigation;
    }
}
