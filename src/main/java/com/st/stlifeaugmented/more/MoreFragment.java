/*
 * Top-level More menu with six rows, each routed to onClick. About us, Speak up and Password push
 * fragments through the host activity with the same slide animations, and the About us and Speak
 * up taps first log a view_item analytics event. Terms of use and data privacy both open
 * TermsAndPolicyActivity, told which page to show by the TYPE extra, and logout is passed to
 * STApp.confirmLogout.
 */
package com.st.stlifeaugmented.more;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.st.stlifeaugmented.STApp;
import com.st.stlifeaugmented.activities.MainActivity;
import com.st.stlifeaugmented.activities.TermsAndPolicyActivity;
import com.st.stlifeaugmented.router.ToolbarHelper;
import com.st.stlifeaugmented.ui.BaseFragment;
import com.stintegrity.android.R;

/**
 * The Class MoreFragment.
 */
public class MoreFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_more, container, false);

		Toolbar toolbar = layout.findViewById(R.id.toolbar);
		ToolbarHelper.setBackgroundWithTitle(toolbar, R.string.more, R.color.colorSTBlue);

		ToolbarHelper.setRightImage(toolbar, R.drawable.st_more_bar_img);
		// The navigation icon is hidden here, unlike the screens this menu opens, which all set
		// one.
		ToolbarHelper.hideNavigation(toolbar);

		layout.findViewById(R.id.about_us).setOnClickListener(this);
		layout.findViewById(R.id.speak_up).setOnClickListener(this);
		layout.findViewById(R.id.password).setOnClickListener(this);
		layout.findViewById(R.id.terms_of_use).setOnClickListener(this);
		layout.findViewById(R.id.data_privacy_policy).setOnClickListener(this);
		layout.findViewById(R.id.logout).setOnClickListener(this);
		return layout;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
			case R.id.about_us:
				Bundle params = new Bundle();
				// Both analytics events use this key set and differ only in item_id and item_name;
				// item_location_id "more" records where the tap came from.
				params.putString("item_id", "aboutus");
				params.putString("item_name", "aboutus");
				params.putString("item_category", "content");
				params.putString("item_location_id", "more");
				// The analytics instance takes MainActivity.getInstance() as its context, not this
				// fragment's activity.
				FirebaseAnalytics.getInstance(MainActivity.getInstance()).logEvent("view_item", params);
				getHostActivity().startActivity(AboutUsFragment.class, null, R.anim.slide_in_right, R.anim.slide_out_left,
						android.R.anim.slide_in_left, android.R.anim.slide_out_right, true);
				break;
			case R.id.speak_up:
				Bundle speakUpParams = new Bundle();
				speakUpParams.putString("item_id", "speakup");
				speakUpParams.putString("item_name", "speakup");
				speakUpParams.putString("item_category", "content");
				speakUpParams.putString("item_location_id", "more");
				FirebaseAnalytics.getInstance(MainActivity.getInstance()).logEvent("view_item", speakUpParams);
				getHostActivity().startActivity(SpeakUpFragment.class, null, R.anim.slide_in_right, R.anim.slide_out_left,
						android.R.anim.slide_in_left, android.R.anim.slide_out_right, true);
				break;
			case R.id.password:
				// Password is opened without an analytics event.
				getHostActivity().startActivity(PasswordFragment.class, null, R.anim.slide_in_right, R.anim.slide_out_left,
						android.R.anim.slide_in_left, android.R.anim.slide_out_right, true);
				break;
			case R.id.terms_of_use:
				intent = new Intent(getActivity(), TermsAndPolicyActivity.class);
				// The TYPE extra selects the page; "TYPE_DATA_PRIVACY" below opens the same
				// activity on the privacy page.
				intent.putExtra("TYPE", "TYPE_TERMS");
				getActivity().startActivity(intent);
				// overridePendingTransition takes effect only when called right after
				// startActivity, so this order is required.
				getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				break;
			case R.id.data_privacy_policy:
				intent = new Intent(getActivity(), TermsAndPolicyActivity.class);
				intent.putExtra("TYPE", "TYPE_DATA_PRIVACY");
				getActivity().startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				break;
			case R.id.logout:
				STApp.confirmLogout(getActivity());
				break;
			default:
				super.onClick(v);
		}
	}
}
