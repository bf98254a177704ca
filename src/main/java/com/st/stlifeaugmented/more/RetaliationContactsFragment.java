/*
 * Shows a screen with a description loaded from the server and a tappable list of contacts read
 * from a JSON file bundled in the app's raw resources. onCreate parses that bundled file once and
 * fills the adapter, and onCreateView later attaches the adapter to the list, so the rows come
 * from the app rather than the network. onCreateView also sets up the toolbar and starts an
 * asynchronous load of a content item, and onLoaded renders that item's "data.content" HTML into
 * the description view. A Forbidden load logs the user out and other failures show an alert.
 * Tapping a row hands that contact's JSON, as a string, to ContactFragment, and a right swipe pops
 * the back stack.
 */
package com.st.stlifeaugmented.more;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.st.stlifeaugmented.STApp;
import com.st.stlifeaugmented.api.ServerApi;
import com.st.stlifeaugmented.data.CacheManager;
import com.st.stlifeaugmented.data.DataLoader;
import com.st.stlifeaugmented.library.TouchListener;
import com.st.stlifeaugmented.gesture.SwipeListener;
import com.st.stlifeaugmented.ui.BaseFragment;
import com.st.stlifeaugmented.ui.DialogUtils;
import com.st.stlifeaugmented.ui.FontTextView;
import com.st.stlifeaugmented.router.RichTextBuilder;
import com.st.stlifeaugmented.router.ToolbarHelper;
import com.stintegrity.android.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RetaliationContactsFragment extends BaseFragment
        implements DataLoader.DataCallback, AdapterView.OnItemClickListener, TouchListener {

    /**
     * Kept from onCreateView so the adapter's getView can inflate rows; rows are only requested
     * once the list exists, after this is set.
     */
    private LayoutInflater inflater;
    /**
     * Parsed array from the bundled file; onItemClick indexes it by list position, which lines up
     * because onCreate adds its objects to the adapter in the same order.
     */
    private JSONArray contacts;
    private ContactAdapter adapter;
    private TextView descriptionView;
    /**
     * Created in onCreateView; handleTouch forwards every event to it.
     */
    private SwipeListener navigationHelper;

    // Reads the bundled contacts JSON from the raw resources.
    public static JSONObject loadContacts(final Resources resources) {
        // The resource is copied through a 1024-char buffer into a StringWriter, decoded as UTF-8,
        // then parsed as one JSON object. The stream is closed in finally even if reading fails;
        // an I/O or parse error is printed and turned into a null return, which callers must
        // check.
        try {
            InputStream is = resources.openRawResource(R.raw.non_retaliation_contacts);
            Writer writer = new StringWriter();
            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                int n;
                // read returns the number of chars it filled, up to 1024, or -1 at end of stream;
                // only the first n chars are written, so a short last read adds no leftover buffer
                // content.
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                is.close();
            }
            return new JSONObject(writer.toString());
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_more_retaliation, container, false);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        ToolbarHelper.setTitleColor(toolbar, R.color.colorSTDarkBlue);
        ToolbarHelper.setToolbarNavigation(toolbar, R.drawable.navigation_left, this);
        ToolbarHelper.setBackgroundWithTitle(toolbar, R.string.retaliation_title, R.color.colorSTYellow);
        ToolbarHelper.setNavigationBackground(toolbar, R.drawable.toolbar_circle_button_background_darkblue);

        descriptionView = view.findViewById(R.id.description);

        ListView list = view.findViewById(R.id.list);
        // The adapter was filled in onCreate, which runs before onCreateView, so the list has its
        // rows as soon as it is shown.
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        String name = STApp.getUserName(getContext());
        // The user name is percent-encoded with Uri.encode so spaces or '&' cannot split the query
        // string; the token is appended as returned.
        String query = "?token=" + FirebaseInstanceId.getInstance().getToken() + "&name=" + Uri.encode(name);

        final String urlPath = ServerApi.UrlBuilder.apiUrlWithInt(ServerApi.ApiPaths.contentPath, 19);
        // Cached content, if present, is served first and then refreshed from the network, so
        // onLoaded may run more than once; each run rewrites the description.
        DataLoader.createLoader(getContext(), urlPath + query, CacheManager.StorageLocation.INTERNAL,
                DataLoader.LoadPolicy.FROM_CACHE_THEN_NETWORK).start(this);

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
        // Touch events arrive through the TouchListener interface and are passed to the swipe
        // detector together with the fragment's root view.
        navigationHelper.onTouch(getView(), event);
    }

    @Override
    public void onError(DataLoader.LoadStatus status) {
        // Forbidden means the server refused the session, so the user is logged out and sent to
        // the splash screen instead of being shown an alert.
        if (status == DataLoader.LoadStatus.Forbidden) {
            STApp.logoutAndRedirectToSplash(getActivity(), true);
        } else {
            DialogUtils.showAlert(getActivity(), R.string.error_data_load);
        }
    }

    @Override
    public void onLoaded(File file, byte[] content) throws JSONException {
        // Bytes are decoded with the platform default charset. The response must be an object
        // holding a "data" object with a "content" string; if either is missing, a JSONException
        // goes back to the loader.
        String json = new String(content);
        JSONObject object = new JSONObject(json).getJSONObject("data");

        // LinkMovementMethod makes link spans in the rendered HTML respond to taps.
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        RichTextBuilder builder = RichTextBuilder.create(getContext());
        builder.setHtml(object.getString("content"));
        builder.setLinkClickListener(null);
        builder.enableStrong();
        builder.into(descriptionView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ContactAdapter(getContext(), R.layout.item_non_retaliation_policy_contact);
        // The list shows the bundled contacts; loadContacts returns null if they can't be read.
        JSONObject json = loadContacts(getResources());
        if (json != null) {
            // Rows are added in array order, so a list position maps back to the same index in
            // contacts.
            contacts = json.optJSONArray("contacts");
            for (int i = 0; i < contacts.length(); i++) {
                adapter.add(contacts.optJSONObject(i));
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        try {
            // The tapped position indexes the contacts array directly; the contact is passed as a
            // string because a Bundle cannot hold a JSONObject.
            JSONObject contact = contacts.getJSONObject(position);
            Bundle arguments = new Bundle();
            arguments.putString("contact_json", contact.toString());
            getHostActivity().startActivity(ContactFragment.class, arguments);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders each contact JSON object as a row showing only its "function" string.
     */
    private class ContactAdapter extends ArrayAdapter<JSONObject> {

        public ContactAdapter(Context context, int itemId) {
            super(context, itemId);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A null convertView means no row is available for reuse, so one is inflated with the
            // fragment's inflater; otherwise the recycled row is reused and only its text is
            // rewritten.
            if (convertView == null) {
                convertView = RetaliationContactsFragment.this.inflater.inflate(R.layout.item_non_retaliation_policy_contact, parent, false);
            }

            JSONObject contact = getItem(position);

            FontTextView functionTitle = convertView.findViewById(R.id.contact_function);
            try {
                // A missing "function" key only prints the exception; setText is skipped, leaving
                // whatever text the row already had.
                functionTitle.setText(contact.getString("function"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }
}
