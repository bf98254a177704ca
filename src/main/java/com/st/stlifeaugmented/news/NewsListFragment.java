/*
 * Shows the news feed as a pull-to-refresh list, newest first, and opens NewsDetailFragment for
 * items flagged as having more content. onCreate creates the adapter; onCreateView attaches it,
 * marks news as read, clears a bottom-navigation notification and calls loadNews, and each
 * pull-to-refresh calls loadNews again. onLoaded parses "data", sorts it by date and replaces the
 * adapter's contents, stopping the refresh spinner on success and on failure. On a non-Forbidden
 * error or a parse failure the empty view's text changes to the unavailable message, which is
 * visible only while the list has no rows.
 */
package com.st.stlifeaugmented.news;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.picasso.Picasso;
import com.st.stlifeaugmented.STApp;
import com.st.stlifeaugmented.activities.MainActivity;
import com.st.stlifeaugmented.api.ServerApi;
import com.st.stlifeaugmented.data.CacheManager;
import com.st.stlifeaugmented.data.DataLoader;
import com.st.stlifeaugmented.ui.BaseFragment;
import com.st.stlifeaugmented.ui.FontTextView;
import com.st.stlifeaugmented.router.DateFormatter;
import com.st.stlifeaugmented.router.RichTextBuilder;
import com.st.stlifeaugmented.router.ToolbarHelper;
import com.stintegrity.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsListFragment extends BaseFragment
        implements AdapterView.OnItemClickListener,
                   SwipeRefreshLayout.OnRefreshListener , DataLoader.DataCallback {

    private SwipeRefreshLayout refreshLayout;
    /**
     * Saved for NewsAdapter.getView, which inflates rows with it.
     */
    private LayoutInflater inflater;
    /**
     * Registered as the list's empty view, so it appears only while the adapter has no rows.
     */
    private FontTextView emptyView;

    private NewsAdapter adapter;
    /**
     * Built once when the class is loaded, since it does not depend on the user; the per-user
     * query is appended in loadNews.
     */
    private final static String newsUrl = ServerApi.UrlBuilder.apiUrl(ServerApi.ApiPaths.newsPath);

    private void loadNews() {
        String name = STApp.getUserName(getContext());
        // The token and URL-encoded user name are read again on each call, so a refresh uses the
        // current values.
        String query = "?token=" + FirebaseInstanceId.getInstance().getToken() + "&name=" + Uri.encode(name);
        DataLoader.createLoader(getContext(), newsUrl + query, CacheManager.StorageLocation.INTERNAL,
                DataLoader.LoadPolicy.FROM_NETWORK_THEN_CACHE).start(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_news_list, container, false);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        ToolbarHelper.setBackgroundWithTitle(toolbar, R.string.news_title, R.color.colorSTBlue);
        ToolbarHelper.setLeftImage(toolbar, R.drawable.st_news_bar_img);
        ToolbarHelper.hideNavigation(toolbar);

        emptyView = view.findViewById(R.id.empty);

        ListView listView = view.findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setEmptyView(emptyView);

        refreshLayout = view.findViewById(R.id.swipeContainer);
        refreshLayout.setOnRefreshListener(this);

        // Opening the list counts as reading the news: the tracker is updated and the
        // bottom-navigation notification at index 1 is set to an empty string.
        NewsReadTracker.markNewsRead(getContext());
        MainActivity activity = (MainActivity)getActivity();
        activity.getBottomNavigation().setNotification("", 1);

        loadNews();

        return view;
    }

    @Override
    public void onError(DataLoader.LoadStatus status) {
        if (status == DataLoader.LoadStatus.Forbidden) {
            STApp.logoutAndRedirectToSplash(getActivity(), true);
        } else {
            // The spinner is stopped here too; otherwise a failed pull-to-refresh would keep
            // spinning.
            refreshLayout.setRefreshing(false);
            emptyView.setText(R.string.news_unavailable);
        }
    }

    @Override
    public void onLoaded(File file, byte[] content) {
        String json = new String(content);

        try {
            // Expects {"data": [...]}. One malformed item aborts the whole update, keeping the
            // previous rows; the spinner stops and an empty list shows the unavailable text.
            JSONArray news = new JSONObject(json).getJSONArray("data");
            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < news.length(); i++) {
                list.add(news.getJSONObject(i));
            }
            // Newest first
            Collections.sort(list, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject t0, JSONObject t1) {
                    try {
                        // Dates are parsed from strings and sorted in descending order by
                        // subtracting t0's date from t1's. For dates 100 and 200, compare(item100,
                        // item200) returns 100, a positive value, so item200 sorts first. An item
                        // without a date compares as equal to the other.
                        long v0 = Long.parseLong(t0.getString("date"));
                        long v1 = Long.parseLong(t1.getString("date"));
                        return (int) (v1 - v0);
                    } catch (JSONException e) {
                        return 0;
                    }
                }
            });
            // Rows are replaced in one pass, clear then addAll then notify, so the list never
            // mixes the old and new feeds.
            adapter.clear();
            adapter.addAll(list);
            adapter.notifyDataSetChanged();
            refreshLayout.setRefreshing(false);
        } catch (JSONException e) {
            e.printStackTrace();
            refreshLayout.setRefreshing(false);
            emptyView.setText(R.string.news_unavailable);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new NewsAdapter(getContext(), R.layout.item_news);
    }

    @Override
    public void onRefresh() {
        // The reload is posted through runOnUiThread, which runs it at once when the caller is
        // already on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadNews();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            JSONObject newsItem = adapter.getItem(position);
            // Items whose "more" flag is false have no detail screen, so the tap does nothing; a
            // missing flag throws, and the exception is printed.
            if (!newsItem.getBoolean("more")) return;

            // The id arrives as a string and is parsed to the int that NewsDetailFragment reads
            // from "news_key"; "from_key" marks the list as the origin in that screen's analytics
            // event.
            int newsId = Integer.parseInt(newsItem.getString("id"));
            Bundle arguments = new Bundle();
            arguments.putInt("news_key", newsId);
            arguments.putString("from_key", "news");

            getHostActivity().startActivity(NewsDetailFragment.class, arguments,
                    R.anim.slide_in_right, R.anim.slide_out_left,
                    android.R.anim.slide_in_left, android.R.anim.slide_out_right, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private class NewsAdapter extends ArrayAdapter<JSONObject> {

        private NewsAdapter(Context context, int itemId) {
            super(context, itemId);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = NewsListFragment.this.inflater.inflate(R.layout.item_news, parent, false);
            }

            JSONObject object = getItem(position);
            try {
                TextView date = convertView.findViewById(R.id.date);
                ImageView picture = convertView.findViewById(R.id.image);
                TextView content = convertView.findViewById(R.id.content);
                // Cleared first, so an item missing a field below shows nothing of the recycled row.
                content.setText(null);
                date.setText(null);
                picture.setVisibility(View.GONE);

                String text = object.getString("content");
                // Same seconds-to-milliseconds scaling as the detail screen: "1600000000" is
                // formatted from 1600000000000L.
                String dateText = DateFormatter.formatDayFirst(Long.parseLong(object.getString("date")) * 1000L);

                String pictureUrl = object.getString("picture");
                // A JSON null picture comes through as the text "null" and leaves the image
                // hidden; otherwise the rootUrl result is loaded in the background by Picasso.
                if (pictureUrl != null && !pictureUrl.equals("null")) {
                    picture.setVisibility(View.VISIBLE);
                    pictureUrl = ServerApi.UrlBuilder.rootUrl(pictureUrl);
                    Picasso.get().load(pictureUrl).into(picture);
                } else {
                    picture.setVisibility(View.GONE);
                }

                RichTextBuilder builder;

                // Items with more content open a detail screen, so links stay inactive in the preview
                if (object.getBoolean("more")) {
                    // The read-more marker is shown and the text gets no movement method, so links
                    // in the preview do not respond to taps.
                    convertView.setFocusable(false);

                    content.setMovementMethod(null);
                    convertView.findViewById(R.id.read_more).setVisibility(View.VISIBLE);

                    builder = RichTextBuilder.create(getContext());
                    builder.setHtml(text);
                } else {
                    // Items without more content have no detail screen, so links in their text are
                    // made tappable in place and the read-more marker is hidden.
                    convertView.setFocusable(true);

                    convertView.findViewById(R.id.read_more).setVisibility(View.GONE);
                    content.setMovementMethod(LinkMovementMethod.getInstance());


                    builder = RichTextBuilder.create(getContext());
                    builder.setHtml(text);
                    builder.setLinkClickListener(null);
                }
                // Both branches render into the same content view; only the branch without more
                // content also calls setLinkClickListener(null).
                builder.into(content);

                // The date is set last, so if an earlier field throws, the date stays blank from
                // the clearing step.
                date.setText(dateText);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }
}
