/*
 * Builds the guest landing screen: it inflates the layout, gives the toolbar an empty title, a
 * white background, a back arrow and a centred logo, and sends three buttons to one click handler.
 * onClick picks the target by view id. Discover opens GuestTopicFragment. Start quiz opens
 * QuizQuestionFragment with a fixed quiz id and image path. Speak up opens GuestSpeakUpFragment
 * with slide animations. Any other id goes to BaseFragment.
 */
package com.st.stlifeaugmented.fragments.guest;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.st.stlifeaugmented.activities.GuestActivity;
import com.st.stlifeaugmented.quiz.QuizQuestionFragment;
import com.st.stlifeaugmented.router.ToolbarHelper;
import com.st.stlifeaugmented.ui.BaseFragment;
import com.stintegrity.android.R;

public class GuestHomeFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_topics_guest, container, false);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        ToolbarHelper.setBackgroundWithTitle(toolbar, R.string.empty, R.color.colorSTWhite);
        ToolbarHelper.setToolbarNavigation(toolbar, R.drawable.navigation_left, this);
        // Converts 60 dp to pixels by multiplying by the screen density. For example, density 2.0
        // gives 120.0, and the int casts below truncate that to 120.
        float pxWidth = getResources().getDisplayMetrics().density * 60;
        ToolbarHelper.setCenterImage(toolbar, R.drawable.st_logo_slim, (int) pxWidth, 0, (int) pxWidth, 0);

        view.findViewById(R.id.discover).setOnClickListener(this);
        view.findViewById(R.id.start_quizz).setOnClickListener(this);
        view.findViewById(R.id.speak_up).setOnClickListener(this);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.discover) {
            Bundle args = new Bundle();
            getHostActivity().startActivity(GuestTopicFragment.class, args);
        } else if (viewId == R.id.start_quizz) {

            Bundle bundle = new Bundle();
            // The quiz id and image path are fixed here rather than loaded, and the path is
            // relative.
            bundle.putInt("quizz_id_key", 11);
            String imageUrl = "/web/sites/default/files/styles/teaser_news/public/2017-09/code-of-conduct_blue.png?itok=XIwtVsx9";
            bundle.putString("quizz_image_url_key", imageUrl);
            // Unlike the other branches, this one goes through the GuestActivity singleton rather
            // than getHostActivity(), so that instance must exist.
            GuestActivity.getInstance().startActivity(QuizQuestionFragment.class, bundle);
        } else if (viewId == R.id.speak_up) {
            Bundle args = new Bundle();
            // GuestSpeakUpFragment reads this flag in readArguments and then shows the downward
            // back icon instead of the left arrow.
            args.putBoolean("is_from_topic", true);
            getHostActivity().startActivity(GuestSpeakUpFragment.class, args, R.anim.slide_up, 0, 0, R.anim.slide_down, true);
        } else {
            // The toolbar navigation icon also registers this fragment as its listener, so those
            // clicks land here and are passed to the base class.
            super.onClick(view);
        }
    }
}
