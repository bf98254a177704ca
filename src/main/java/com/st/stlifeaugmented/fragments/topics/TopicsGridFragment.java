/*
 * Grid of key topics. onCreate creates the adapter. onCreateView adds a footer, attaches the
 * adapter and starts a cache-then-network load of the topic list, with the token and user name in
 * the query. onLoaded replaces the adapter contents with each "data" entry after turning its
 * "picto" path into a full URL. The adapter shows the title, loads the icon with Picasso, and
 * colours each tile by position. Tapping a tile opens TopicDetailFragment with the topic id, and
 * tapping the informational toast opens SpeakUpFragment. A Forbidden status logs the user out;
 * other errors show an alert.
 */
package com.st.stlifeaugmented.fragments.topics;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.picasso.Picasso;
import com.st.stlifeaugmented.STApp;
import com.st.stlifeaugmented.api.ServerApi;
import com.st.stlifeaugmented.more.SpeakUpFragment;
import com.st.stlifeaugmented.data.CacheManager;
import com.st.stlifeaugmented.data.DataLoader;
import com.st.stlifeaugmented.ui.BaseFragment;
import com.st.stlifeaugmented.ui.DialogUtils;
import com.stintegrity.android.R;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicsGridFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener, DataLoader.DataCallback {

    /**
     * Built once when the class loads and holds no query; the per-user parameters are appended on
     * each load.
     */
    private static final String topicsUrl = ServerApi.UrlBuilder.apiUrl(ServerApi.ApiPaths.topicsPath);
    private TopicAdapter topicAdapter;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_topics_grid, container, false);
        GridViewWithHeaderAndFooter gridView = view.findViewById(R.id.gridview);
        // The grid is passed only for layout parameters; addFooterView attaches the footer.
        View footerView = inflater.inflate(R.layout.item_topics_footer, gridView, false);
        gridView.addFooterView(footerView);

        gridView.setOnItemClickListener(this);
        // topicAdapter is created in onCreate, which must have run by now or the grid gets a null
        // adapter.
        gridView.setAdapter(topicAdapter);


        view.findViewById(R.id.keytopic_informative_toast).setOnClickListener(this);

        String accountName = STApp.getUserName(getContext());
        String token = FirebaseInstanceId.getInstance().getToken();
        String params = "?token=" + token + "&name=" + Uri.encode(accountName);

        // Unlike the name, the token is not encoded.
        String topicsListUrl = topicsUrl + params;
        DataLoader.createLoader(getContext(), topicsListUrl, CacheManager.StorageLocation.INTERNAL, DataLoader.LoadPolicy.FROM_CACHE_THEN_NETWORK).start(this);

        return view;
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
    public void onLoaded(File file, byte[] buffer) throws JSONException {
        String result = new String(buffer);

        JSONObject json = new JSONObject(result);
        JSONArray data = json.getJSONArray("data");

        // Clearing first makes each load replace the list. Without it, a cached result followed by
        // a network result would show every topic twice.
        topicAdapter.clear();

        for (int i = 0; i < data.length(); i++) {
            JSONObject topic = data.getJSONObject(i);
            String pictoUrl = topic.getString("picto");

            // The rewritten absolute URL is stored back into the topic object, so getView passes
            // it straight to Picasso.
            pictoUrl = ServerApi.UrlBuilder.rootUrl(pictoUrl);
            topic.put("picto", pictoUrl);

            topicAdapter.add(topic);
        }
        topicAdapter.notifyDataSetChanged();
    }

    /**
     * Non-static so that it can call the fragment's getResources.
     */
    private class TopicAdapter extends ArrayAdapter<JSONObject> {
        private int[] colors;
        private LayoutInflater inflater;

        TopicAdapter(Context context, int layoutId) {
            super(context, layoutId);
            inflater = LayoutInflater.from(context);
            // Colours are read once per adapter from the same array that TopicDetailFragment uses
            // for its toolbar.
            colors = getResources().getIntArray(R.array.topic_grid);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, and its icon, title and colour are all overwritten below.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_topic, parent, false);
            }

            JSONObject item = getItem(position);
            try {
                String title = item.getString("title");
                String pictoUrl = item.getString("picto");

                ImageView imageView = convertView.findViewById(R.id.topic_icon);
                // Picasso loads asynchronously into the view; when a row is reused, the new
                // request replaces the old one for that ImageView.
                Picasso.get().load(pictoUrl).into(imageView);

                TextView titleView = convertView.findViewById(R.id.topic_title);
                titleView.setText(title);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The colours cycle by position. For example, with 4 colours, position 5 gets
            // colors[1].
            int backgroundColor = colors[position % colors.length];
            convertView.setBackgroundColor(backgroundColor);
            return convertView;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter must exist before onCreateView passes it to the grid and before onLoaded
        // fills it.
        topicAdapter = new TopicAdapter(getContext(), R.layout.item_topic);
    }

    @Override
    public void onClick(View v) {
        // Only the toast is handled; clicks on other views are not passed on to BaseFragment.
        if (v.getId() == R.id.keytopic_informative_toast) {
            Bundle args = new Bundle();
            args.putBoolean("is_from_topic", true);
            getHostActivity().startActivity(SpeakUpFragment.class, args, R.anim.slide_up, 0, 0, R.anim.slide_down, true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle bundle = new Bundle();
        try {
            // If the id cannot be read, TOPIC_ID_KEY is left out and TopicDetailFragment reads 0.
            bundle.putInt("TOPIC_ID_KEY", topicAdapter.getItem(position).getInt("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Becomes locationId in TopicDetailFragment's analytics event.
        bundle.putString("FROM_KEY", "keytopics");
        getHostActivity().startActivity(TopicDetailFragment.class, bundle, R.anim.slide_in_right, R.anim.slide_out_left, android.R.anim.slide_in_left, android.R.anim.slide_out_right, true);
    }
}
