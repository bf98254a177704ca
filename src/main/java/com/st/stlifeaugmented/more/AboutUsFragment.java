/*
 * Shows an About us screen whose contact list is filled from a content request, and lets the user
 * open one contact in detail. onCreate builds the adapter, onCreateView attaches it to the list
 * and keeps the inflater that the adapter later uses for rows, then starts the loader. The loader
 * answers through onLoaded, which replaces the adapter's items with the contact objects, or
 * through onError. Tapping a row passes that contact as JSON text to a ContactFragment, and a
 * right swipe pops the back stack.
 */
package com.st.stlifeaugmented.more;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.picasso.Picasso;
import com.st.stlifeaugmented.BaseActivity;
import com.st.stlifeaugmented.STApp;
import com.st.stlifeaugmented.activities.MainActivity;
import com.st.stlifeaugmented.api.ServerApi;
import com.st.stlifeaugmented.library.TouchListener;
import com.st.stlifeaugmented.gesture.SwipeListener;
import com.st.stlifeaugmented.data.CacheManager;
import com.st.stlifeaugmented.data.DataLoader;
import com.st.stlifeaugmented.router.ToolbarHelper;
import com.st.stlifeaugmented.ui.AdaptiveListView;
import com.st.stlifeaugmented.ui.BaseFragment;
import com.st.stlifeaugmented.ui.DialogUtils;
import com.st.stlifeaugmented.ui.FontTextView;
import com.stintegrity.android.R;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutUsFragment extends BaseFragment implements DataLoader.DataCallback,
		AdapterView.OnItemClickListener, TouchListener {


	/** The contact list. */
	private AdaptiveListView contactList;

	/** The adapter. */
	private ContactAdapter adapter;
	/**
	 * Set in onCreateView and read by ContactAdapter.getView to inflate new rows.
	 */
	private LayoutInflater inflater;

	/**
	 * Turns the touch events handed to handleTouch into a back navigation on a right swipe.
	 */
	private SwipeListener swipeNavigator;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View layout = inflater.inflate(R.layout.fragment_more_aboutus, container, false);

		Toolbar toolbar = layout.findViewById(R.id.toolbar);
		ToolbarHelper.setBackgroundWithTitle(toolbar, R.string.about_us_title, R.color.colorSTBlue);
		ToolbarHelper.setRightImage(toolbar, R.drawable.st_more_bar_img);
		// Passing this sends the navigation button's clicks to onClick, which hands them on to the
		// base class.
		ToolbarHelper.setToolbarNavigation(toolbar, R.drawable.navigation_left, this);

        FontTextView contactText = layout.findViewById(R.id.about_us_contact_add);
        // LinkMovementMethod lets links inside the contact text react to taps.
        contactText.setMovementMethod(LinkMovementMethod.getInstance());

		contactList = layout.findViewById(R.id.contacts);
		contactList.setAdapter(adapter);
		contactList.setOnItemClickListener(this);

		// call the loader
		String userName = STApp.getUserName(getContext());
		// Token and user name go in the query string; Uri.encode escapes spaces and characters
		// such as & in the name, so "Ann Lee" becomes "Ann%20Lee" and cannot split the parameters.
		String auth = "?token=" + FirebaseInstanceId.getInstance().getToken();
		String params = auth + "&name=" + Uri.encode(userName);
		String contentUrl = ServerApi.UrlBuilder.apiUrlWithInt(
				ServerApi.ApiPaths.contentPath, 10)
				+ params;
		// Reads internal cache first, then the network; results come back to this fragment through
		// onLoaded or onError.
		DataLoader.createLoader(getContext(), contentUrl,
				CacheManager.StorageLocation.INTERNAL, DataLoader.LoadPolicy.FROM_CACHE_THEN_NETWORK).start(this);

		swipeNavigator = new SwipeListener(getContext()) {

		    @Override
		    public void onSwipeRight() {
                FragmentManager fragmentManager = getFragmentManager();
                // getFragmentManager returns null when the fragment is not attached, and the swipe
                // then does nothing.
                if (fragmentManager != null) {
                    fragmentManager.popBackStack();
                }
		    }

		};

		return layout;
	}

	@Override
	public void handleTouch(MotionEvent ev) {
		// getView() is the root view built in onCreateView.
		swipeNavigator.onTouch(getView(), ev);

	}


	@Override
	public void onError(DataLoader.LoadStatus status) {
		// Forbidden ends the session and returns to the splash screen; every other status only
		// shows an alert and leaves the list as it was.
		if (status == DataLoader.LoadStatus.Forbidden) {
			STApp.logoutAndRedirectToSplash(getActivity(), true);
		} else {
			DialogUtils.showAlert(getActivity(), R.string.error_data_load);
		}
	}

	@Override
	public void onLoaded(File localFile, byte[] content) throws JSONException {
		// Decodes with the platform default charset and expects {"data":{"contact":[...]}}; a
		// missing key throws JSONException out of this method before the adapter is touched.
		String data = new String(content);
		JSONObject json = new JSONObject(data);

		json = json.getJSONObject("data");
		JSONArray contacts = json.getJSONArray("contact");
		// Clearing first makes each delivered payload replace the list, so a second delivery does
		// not append duplicate rows.
		adapter.clear();
		for  (int i = 0; i < contacts.length(); i++) {
			adapter.add(contacts.getJSONObject(i));
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here because onCreate runs before onCreateView, which sets this adapter on the
		// list.
		adapter = new ContactAdapter(getContext(), R.layout.item_contact);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// With only a default case, every click, the toolbar navigation included, goes to
		// BaseFragment.onClick.
		switch (id) {

		default:
			super.onClick(v);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		JSONObject contact = adapter.getItem(position);
		Bundle data = new Bundle();
		// The whole contact goes as JSON text under "contact_json", the key
		// ContactFragment.readArguments parses.
		data.putString("contact_json", contact.toString());
		// Both branches start ContactFragment with the same arguments and animations; only the way
		// the host activity is reached differs, getHostActivity for MainActivity and a cast to
		// BaseActivity otherwise.
		if (getActivity() instanceof MainActivity) {
			getHostActivity().startActivity(ContactFragment.class, data, R.anim.slide_in_right, R.anim.slide_out_left, android.R.anim.slide_in_left,	android.R.anim.slide_out_right, true);
		} else {
			((BaseActivity)getActivity()).startActivity(ContactFragment.class, data, R.anim.slide_in_right, R.anim.slide_out_left, android.R.anim.slide_in_left,	android.R.anim.slide_out_right, true);
		}
	}

	/**
	 * The Class ContactAdapter.
	 */
	private class ContactAdapter extends ArrayAdapter<JSONObject> {

		/**
		 * Instantiates a new contact adapter.
		 *
		 * @param context the context
		 * @param layout the layout
		 */
		ContactAdapter(final Context context, final int layout) {
			// getView inflates item_contact itself with the stored inflater rather than relying on
			// this layout id.
			super(context, layout);
		}

		/* (non-Javadoc)
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(final int position, final View recycledView, final ViewGroup parent) {

			View contentView = recycledView;
			// A recycled row is reused as is; inflation happens only when there is none.
			if (contentView == null) {
				contentView = inflater.inflate(R.layout.item_contact, parent, false);
			}

			JSONObject contact = getItem(position);
			try {
				TextView name = contentView.findViewById(R.id.contact_name);
				TextView function = contentView.findViewById(R.id.contact_function);
				ImageView picture = contentView.findViewById(R.id.contact_picture);
				// name, function and picture are optional; a missing name or function leaves an empty
				// value, a missing picture leaves none.
				String txtName = "";
				if (contact.has("name")) {
					txtName = contact.getString("name");
				}
				String txtFunction = "";
				if (contact.has("function")) {
					txtFunction = contact.getString("function");
				}
				String txtPicture = null;
				if (contact.has("picture")) {
					// rootUrl turns the picture path from the JSON into the full address Picasso
					// loads.
					txtPicture = ServerApi.UrlBuilder.rootUrl(contact.getString("picture"));
				}

				name.setText(txtName);
				function.setText(txtFunction);
				Picasso.get().load(txtPicture).into(picture);
			} catch (JSONException e) {
				// On JSONException the row is still returned, holding whatever text was set before
				// the failure.
				e.printStackTrace();
			}

			return contentView;
		}
	}

}
