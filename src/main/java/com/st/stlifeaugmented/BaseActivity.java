/*
 * Hosts every screen's fragments in one container, R.id.frame_layout, and routes toolbar back
 * clicks, touches and fragment switches through it. All startActivity and showFragment overloads
 * end in the seven-argument startActivity. That overload instantiates the fragment class and
 * replaces whatever the container holds. It can record the change on the back stack, so that back
 * returns to the fragment that was replaced.
 */
package com.st.stlifeaugmented;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.st.stlifeaugmented.activities.ActivityLauncher;
import com.st.stlifeaugmented.library.TouchListener;
import com.stintegrity.android.R;

/**
 * Base of every activity: the toolbar's navigation button goes back, fragments are pushed into
 * R.id.frame_layout, and touches reach the fragment there when it is a TouchListener.
 */
public class BaseActivity extends AppCompatActivity implements View.OnClickListener, ActivityLauncher {

    @Override
    public void onClick(View v) {
        // Any other id is ignored here; subclasses that add their own clickable views handle those
        // ids first and pass the rest to this method.
        if (v.getId() == R.id.toolbar_navigation) {
            onBackPressed();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_layout);
        // The fragment only observes the touch: the event always continues to super, so the
        // fragment cannot consume it.
        if (fragment instanceof TouchListener) {
            ((TouchListener) fragment).handleTouch(event);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void startActivity(Class<?> fragmentClass) {
        startActivity(fragmentClass, null);
    }

    @Override
    public void startActivity(Class<?> fragmentClass, Bundle args) {
        // Zero animation resources mean no custom animation, and these two overloads always push
        // onto the back stack.
        startActivity(fragmentClass, args, 0, 0, 0, 0, true);
    }

    /**
     * Builds fragmentClass through its public no-argument constructor and shows it in
     * R.id.frame_layout.
     */
    @Override
    public void startActivity(Class<?> fragmentClass, Bundle args, int enterAnim, int exitAnim, int popEnterAnim, int popExitAnim, boolean inStack) {
        Fragment fragment;
        try {
            // The class needs an accessible no-argument constructor, otherwise the failure
            // surfaces as IllegalArgumentException; a class that isn't a Fragment throws
            // ClassCastException instead.
            fragment = (Fragment) fragmentClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
        if (args != null) fragment.setArguments(args);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(enterAnim, exitAnim, popEnterAnim, popExitAnim);
        transaction.replace(R.id.frame_layout, fragment);
        if (inStack) {
            // Without this entry back has no transaction to undo, so it leaves the container's
            // fragment in place and goes to the activity's own back handling.
            transaction.addToBackStack(fragment.getClass().getName());
        }
        transaction.commit();
    }

    public void showFragment(Class<?> fragmentClass, Bundle args, boolean inBackStack) {
        // Unlike the startActivity overloads, this lets the caller keep the fragment off the back
        // stack, as GuestActivity does for its first screen.
        startActivity(fragmentClass, args, 0, 0, 0, 0, inBackStack);
    }

    public void showFragmentWithoutArgs(Class<?> fragmentClass, boolean inBackStack) {
        showFragment(fragmentClass, null, inBackStack);
    }
}
