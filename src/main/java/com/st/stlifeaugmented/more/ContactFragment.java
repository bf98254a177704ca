/*
 * Shows one contact's details from the JSON text passed in its arguments and turns the phone and
 * email fields into dial and mail actions. readArguments parses that text into the contact field,
 * which onCreateView reads to fill the picture, names, phones, email and bio. Taps on the phone
 * and email views come back to onClick, which builds an intent from the displayed text. A right
 * swipe pops the back stack.
 */
package com.st.stlifeaugmented.more;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.squareup.picasso.Picasso;
import com.st.stlifeaugmented.api.ServerApi;
import com.st.stlifeaugmented.library.TouchListener;
import com.st.stlifeaugmented.gesture.SwipeListener;
import com.st.stlifeaugmented.router.RichTextBuilder;
import com.st.stlifeaugmented.router.ToolbarHelper;
import com.st.stlifeaugmented.ui.BaseFragment;
import com.st.stlifeaugmented.ui.FontTextView;
import com.stintegrity.android.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactFragment extends BaseFragment implements TouchListener {

		private boolean backPressed=false;
		private SwipeListener swipeNavigator;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View layout = inflater.inflate(R.layout.fragment_contact, container, false);

		Toolbar toolbar = layout.findViewById(R.id.toolbar);
		ToolbarHelper.setToolbarBackground(toolbar, R.color.colorSTDarkBlue);
		ToolbarHelper.setToolbarNavigation(toolbar, backPressed ? R.drawable.st_btn_back_down : R.drawable.navigation_left, this);

		LinearLayout expand = layout.findViewById(R.id.expand);
		final TextView desc = layout.findViewById(R.id.description);

		// fill
		try {
		    // getString throws JSONException when a key is missing, jumping to the empty catch:
		    // views after that point keep their layout defaults and the bio section is left as
		    // laid out.
		    ImageView picture = layout.findViewById(R.id.contact_picture);
			// Without a picture key the image view is set to GONE, so it takes no space instead of
			// showing empty.
			if (contact.has("picture")) {
				String src = contact.getString("picture");
				Picasso.get().load(ServerApi.UrlBuilder.rootUrl(src)).into(picture);
			} else {
				picture.setVisibility(View.GONE);
			}

			((FontTextView) layout.findViewById(R.id.contact_name)).setText(contact.getString("name"));
			((FontTextView) layout.findViewById(R.id.contact_function)).setText(contact.getString("function"));
			((FontTextView) layout.findViewById(R.id.contact_location)).setText(contact.getString("location"));
			((FontTextView) layout.findViewById(R.id.contact_phone_work)).setText(contact.getString("work_phone"));
			FontTextView phone = layout.findViewById(R.id.contact_phone_public);
			phone.setText(contact.getString("public_phone"));
			phone.setPaintFlags(phone.getPaintFlags());
			// Clicks reach onClick, which dials the text shown here.
			phone.setOnClickListener(this);

			FontTextView mobile = layout.findViewById(R.id.contact_phone_mobile);
			mobile.setText(contact.getString("mobile_phone"));
			mobile.setPaintFlags(mobile.getPaintFlags());
			mobile.setOnClickListener(this);

			FontTextView email = layout.findViewById(R.id.contact_email);
			email.setText(contact.getString("email"));
			email.setPaintFlags(email.getPaintFlags());
			email.setOnClickListener(this);
			// org.json's getString returns the text "null" for a JSON null, so the equals check
			// hides the bio for a null value as well as for a missing key.
			if (contact.has("bio") && contact.getString("bio") != null && !contact.getString("bio").equals("null")) {
				RichTextBuilder builder = RichTextBuilder.create(getContext());
				builder.setHtml(contact.getString("bio"));
				builder.setLinkClickListener(null);
				builder.into((FontTextView) layout.findViewById(R.id.contact_bio));
			} else {
				// The bio text and its label are hidden together so no empty heading remains.
				View bio = layout.findViewById(R.id.contact_bio);
				bio.setVisibility(View.GONE);

				bio = layout.findViewById(R.id.contact_bio_label);
				bio.setVisibility(View.GONE);
			}

		} catch (JSONException e) {
		}
		// Created after the try block, so swipe-back still works when filling the views failed.
		swipeNavigator = new SwipeListener(getContext()) {

		    @Override
		    public void onSwipeRight() {
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                    fragmentManager.popBackStack();
                }
		    }

		};

		return layout;
	}

	@Override
	public void handleTouch(MotionEvent ev) {
		swipeNavigator.onTouch(getView(), ev);

	}


	/**
	 * Set by readArguments; stays null when no arguments arrive and unchanged when the text is not
	 * valid JSON.
	 */
	private JSONObject contact;
	@Override
	public void readArguments(Bundle args) {
		if (args == null) {
			return;
		}
		try {
			// Parses the text AboutUsFragment.onItemClick stored under contact_json.
			contact = new JSONObject(args.getString("contact_json"));
		} catch (JSONException e) {
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.contact_phone_mobile:
			case R.id.contact_phone_public:
			case R.id.contact_phone_work:
				// Dials exactly the displayed text; ACTION_DIAL opens the dialer with the number
				// filled in without placing the call.
				String phone =  ((FontTextView) v).getText().toString();
				Intent pIntent = new Intent(Intent.ACTION_DIAL);
				pIntent.setData(Uri.parse("tel:" + phone));
				startActivity(pIntent);
			break;
			case R.id.contact_email:
				String mail =  ((FontTextView) v).getText().toString();
				Intent mIntent = new Intent(Intent.ACTION_SENDTO);
				// The address is encoded before going into the mailto URI; ACTION_SENDTO offers
				// only apps that handle mailto, and the chooser lets the user pick one.
				mIntent.setData(Uri.parse("mailto:" + Uri.encode(mail)));
				startActivity(Intent.createChooser(mIntent, getString(R.string.settings_email_chooser)));
			break;
			default:
				super.onClick(v);
		}
	}

}
