/*
 * Shows a content page whose HTML description and expandable sections come from the server, plus
 * two buttons that open the contacts screen and the about-us screen. readArguments records whether
 * the screen was opened from a topic, and onCreateView uses that flag to pick the back icon. Each
 * onResume starts a cache-then-network load of one content item. onLoaded renders "data.content"
 * into the description and rebuilds the sections from "data.tabs". A Forbidden load logs the user
 * out, other failures show an alert, and a right swipe pops the back stack.
 */
package com.st.stlifeaugmented.more;

import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.st.stlifeaugmented.STApp;
import com.st.stlifeaugmented.activities.MainActivity;
import com.st.stlifeaugmented.api.ServerApi;
import com.st.stlifeaugmented.data.CacheManager;
import com.st.stlifeaugmented.data.DataLoader;
import com.st.stlifeaugmented.library.TouchListener;
import com.st.stlifeaugmented.gesture.SwipeListener;
import com.st.stlifeaugmented.ui.BaseFragment;
import com.st.stlifeaugmented.ui.DialogUtils;
import com.st.stlifeaugmented.ui.ExpandableBlock;
import com.st.stlifeaugmented.router.RichTextBuilder;
import com.st.stlifeaugmented.router.ToolbarHelper;
import com.stintegrity.android.R;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeakUpFragment extends BaseFragment implements DataLoader.DataCallback, TouchListener {

    private LinearLayout mTabsContainer;
    private TextView mDescriptionView;
    private SwipeListener navigationHelper;
    /**
     * Set from "is_from_topic" in readArguments. It must be set before onCreateView builds the toolbar,
     * where true selects the downward back icon instead of the left arrow.
     */
    private boolean fromTopic = false;

    /**
     * Builds one expandable section from a tab object. A missing "title" or "content" becomes an
     * empty string rather than an exception; any JSONException is printed and only that tab is
     * skipped.
     */
    private void addTab(JSONObject tab) {
        try {
            String title = tab.has("title") ? tab.getString("title") : "";
            String content = tab.has("content") ? tab.getString("content") : "";

            View block = ExpandableBlock.createBlock(getContext(), mTabsContainer, title, content);
            mTabsContainer.addView(block);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // The load starts on every resume, not once in onCreateView, so coming back to this screen
        // refreshes the content; onCreateView has already run by then, so the views that onLoaded
        // fills exist.
        super.onResume();

        String name = STApp.getUserName(getContext());
        String query = "?token=" + FirebaseInstanceId.getInstance().getToken() + "&name=" + Uri.encode(name);
        final String urlPath = ServerApi.UrlBuilder.apiUrlWithInt(ServerApi.ApiPaths.contentPath, 18);
        DataLoader.createLoader(getContext(), urlPath + query, CacheManager.StorageLocation.INTERNAL, DataLoader.LoadPolicy.FROM_CACHE_THEN_NETWORK).start(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_speak_up, container, false);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        ToolbarHelper.setToolbarBackground(toolbar, R.color.colorSTDarkBlue);
        ToolbarHelper.setToolbarNavigation(toolbar, fromTopic ? R.drawable.st_btn_back_down : R.drawable.navigation_left, this);
        mTabsContainer = view.findViewById(R.id.expand);

        mDescriptionView = view.findViewById(R.id.description);

        // Both buttons route to this fragment's onClick, which opens the matching screen.
        view.findViewById(R.id.retaliation_more).setOnClickListener(this);
        view.findViewById(R.id.contact_us).setOnClickListener(this);

        // Swiping right goes back to the previous screen
        navigationHelper = new SwipeListener(getContext()) {
            @Override
            public void onSwipeRight() {
                FragmentManager manager = getFragmentManager();
                if (manager != null) manager.popBackStack();
            }
        };

        return view;
    }

    @Override
    public void handleTouch(MotionEvent event) {
        navigationHelper.onTouch(getView(), event);
    }

    @Override
    public void onError(DataLoader.LoadStatus status) {
        if (status == DataLoader.LoadStatus.Forbidden) {
            STApp.logoutAndRedirectToSplash(getActivity(), true);
        } else {
            DialogUtils.showAlert(getActivity(), R.string.error_data_load);
        }
    }

    @Override
    public void onLoaded(File file, byte[] content) throws JSONException {
        String json = new String(content);
        JSONObject object = new JSONObject(json).getJSONObject("data");
        mDescriptionView.setMovementMethod(LinkMovementMethod.getInstance());

        RichTextBuilder builder = RichTextBuilder.create(getContext());
        builder.setHtml(object.getString("content"));
        builder.enableStrong();
        builder.setLinkClickListener(null);
        builder.into(mDescriptionView);

        // Old sections are removed first because the cache-then-network policy can deliver twice;
        // without this, each delivery would append another copy of every tab.
        mTabsContainer.removeAllViews();
        // getJSONArray throws if "tabs" is absent, and by then the description has already been
        // rendered.
        JSONArray tabs = object.getJSONArray("tabs");
        for (int i = 0; i < tabs.length(); i++) {
            addTab(tabs.getJSONObject(i));
        }
    }

    @Override
    public void readArguments(Bundle args) {
        if (args == null) return;
        // getBoolean returns false when the key is missing, so the left-arrow icon is the default.
        fromTopic = args.getBoolean("is_from_topic");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.contact_us:
                // Opens the about-us screen with a slide-in-from-right enter animation and the
                // reverse slide when it is popped.
                MainActivity.getInstance().startActivity(AboutUsFragment.class, null,
                        R.anim.slide_in_right, R.anim.slide_out_left, android.R.anim.slide_in_left, android.R.anim.slide_out_right,
                        true);
                break;
            case R.id.retaliation_more:
                // Same animations as the about-us screen, opening the retaliation contacts list.
                MainActivity.getInstance().startActivity(RetaliationContactsFragment.class, null,
                        R.anim.slide_in_right, R.anim.slide_out_left, android.R.anim.slide_in_left, android.R.anim.slide_out_right,
                        true);
                break;
            default:
                // Any other id is handled by BaseFragment's onClick.
                super.onClick(view);
        }
    }
}
