/*
 * Base for fragments that share one frame layout. onCreate passes any arguments to readArguments,
 * which subclasses override. onCreateView inflates R.layout.fragment_frame into rootView and
 * routes clicks on its toolbar navigation button to onClick, which triggers the activity's back
 * handling. Subclasses that override onClick must call super to keep that back action, and
 * getHostActivity gives them the host as an ActivityLauncher.
 */
package com.st.stlifeaugmented.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.st.stlifeaugmented.activities.ActivityLauncher;
import com.st.stlifeaugmented.router.Logger;
import com.stintegrity.android.R;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {

	/**
	 * Set in onCreateView, so it is null before the view is created; subclasses look up their
	 * views in it.
	 */
	protected View rootView;

	private Class<?> fragmentClass = getClass();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			readArguments(getArguments());
		}
	}

	/**
	 * Reads the arguments the fragment was given; onCreate calls it only when there are some.
	 */
	protected void readArguments(Bundle args) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.info("fragment", "savedInstanceState != null = " + (savedInstanceState != null));
		// Inflated with the container for layout params only; the fragment framework attaches the
		// returned view.
		rootView = inflater.inflate(R.layout.fragment_frame, container, false);

		View button = rootView.findViewById(R.id.toolbar_navigation);

		// A layout without a toolbar_navigation view simply gets no back button listener.
		if(button != null) {
			button.setOnClickListener(this);
		}

		if (fragmentClass == null) {
			throw new IllegalStateException("shouldnt");
		}

		return rootView;
	}
	
	public ActivityLauncher getHostActivity() {
		// Throws ClassCastException if getActivity() returns anything but an ActivityLauncher.
		return (ActivityLauncher)getActivity();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.toolbar_navigation) {
			// getActivity() returns null once the fragment is detached, so this relies on the
			// click arriving while the fragment is attached.
			getActivity().onBackPressed();
		}
	}
}
