/*
 * Shows one news article, with its title, date, optional picture and rich HTML body fetched from
 * the server by the id given in the arguments. readArguments must run before onCreateView, because
 * onCreateView builds the request URL from mNewsId and starts the load at once. onLoaded fills the
 * views from the "data" object and then logs a view-item analytics event with the id, the title
 * and the origin key passed in as "from_key". A Forbidden load logs the user out, other failures
 * show an alert, and a right swipe pops the back stack.
 */
package com.st.stlifeaugmented.news;

import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.picasso.Picasso;
import com.st.stlifeaugmented.STApp;
import com.st.stlifeaugmented.activities.MainActivity;
import com.st.stlifeaugmented.api.ServerApi;
import com.st.stlifeaugmented.data.CacheManager;
import com.st.stlifeaugmented.data.DataLoader;
import com.st.stlifeaugmented.library.TouchListener;
import com.st.stlifeaugmented.gesture.SwipeListener;
import com.st.stlifeaugmented.ui.BaseFragment;
import com.st.stlifeaugmented.ui.DialogUtils;
import com.st.stlifeaugmented.router.DateFormatter;
import com.st.stlifeaugmented.router.RichTextBuilder;
import com.st.stlifeaugmented.router.ToolbarHelper;
import com.stintegrity.android.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsDetailFragment extends BaseFragment implements DataLoader.DataCallback, TouchListener {

    /**
     * Read from "news_key" in readArguments. It must be set before onCreateView builds the request URL,
     * or id 0 is requested.
     */
    private int mNewsId;
    /**
     * Origin label read from "from_key"; it is used only as the analytics item location and is
     * null if the argument is absent.
     */
    private String mFromKey;
    private TextView mTitleView;
    private TextView mContentView;
    private TextView mDateView;
    private ImageView mPictureView;
    private SwipeListener navigationHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_detail, container, false);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        ToolbarHelper.setToolbarBackground(toolbar, R.color.colorSTBlue);
        ToolbarHelper.setToolbarNavigation(toolbar, R.drawable.navigation_left, this);
        ToolbarHelper.setRightImage(toolbar, R.drawable.st_news_bar_img_lastnews);

        mTitleView = view.findViewById(R.id.title);
        mDateView = view.findViewById(R.id.date);
        mPictureView = view.findViewById(R.id.picture);
        mContentView = view.findViewById(R.id.content);

        mContentView.setMovementMethod(LinkMovementMethod.getInstance());

        String query = "?token=" + FirebaseInstanceId.getInstance().getToken()
                + "&name=" + Uri.encode(STApp.getUserName(getActivity()));
        // The article id goes into the path through apiUrlWithInt, and the token and URL-encoded
        // user name go into the query.
        String url = ServerApi.UrlBuilder.apiUrlWithInt(ServerApi.ApiPaths.newsItemPath, mNewsId) + query;

        DataLoader.createLoader(getContext(), url,
                CacheManager.StorageLocation.INTERNAL,
                DataLoader.LoadPolicy.FROM_NETWORK_THEN_CACHE).start(this);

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
        String jsonString = new String(content);

        JSONObject object = new JSONObject(jsonString);
        JSONObject data = object.getJSONObject("data");

        String title = data.getString("title");
        String text = data.getString("content_long");
        String picture = data.getString("picture");
        // A JSON null comes through getString as the text "null", so both that string and a Java
        // null hide the picture. Otherwise the path goes through rootUrl to form the URL that
        // Picasso loads into the view in the background.
        if (picture != null && !picture.equals("null")) {
            mPictureView.setVisibility(View.VISIBLE);
            picture = ServerApi.UrlBuilder.rootUrl(picture);
            Picasso.get().load(picture).into(mPictureView);
        } else {
            mPictureView.setVisibility(View.GONE);
        }
        // date holds seconds and is scaled by 1000 to the milliseconds DateFormatter takes; for
        // example "1600000000" becomes 1600000000000L.
        long time = Long.parseLong(data.getString("date")) * 1000L;
        String date = DateFormatter.formatDayFirst(time);

        mTitleView.setText(title);
        mContentView.setMovementMethod(LinkMovementMethod.getInstance());
        mDateView.setText(date);

        RichTextBuilder builder = RichTextBuilder.create(getContext());
        builder.setHtml(text);
        builder.enableStrong();
        builder.setLinkClickListener(null);
        // Unlike the list preview, the detail view also renders images embedded in the HTML.
        builder.enableImages();
        builder.into(mContentView);

        Bundle params = new Bundle();
        // The event uses the id from the arguments, not one from the response, and is logged only
        // after every view has been filled.
        params.putString(FirebaseAnalytics.Param.ITEM_ID, Integer.toString(mNewsId));
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, title);
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "news");
        params.putString(FirebaseAnalytics.Param.ITEM_LOCATION_ID, mFromKey);

        // The analytics instance is obtained through MainActivity's static instance rather than
        // this fragment's context.
        FirebaseAnalytics.getInstance(MainActivity.getInstance()).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
    }

    @Override
    public void readArguments(Bundle args) {
        if (args == null) return;
        // getInt returns 0 when "news_key" is missing.
        mNewsId = args.getInt("news_key");
        mFromKey = args.getString("from_key");
    }
}
