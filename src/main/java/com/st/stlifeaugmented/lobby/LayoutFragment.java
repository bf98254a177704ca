/*
 * Shows one layout given as a resource id. newInstance stores the id in the fragment arguments,
 * readArguments copies it into layoutRes, and onCreateView inflates it with nothing bound to it.
 */
package com.st.stlifeaugmented.lobby;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.st.stlifeaugmented.ui.BaseFragment;

public class LayoutFragment extends BaseFragment
{
    /**
     * Holds 0 until readArguments copies the stored id, so readArguments has to run before
     * onCreateView.
     */
    private int layoutRes;

    public static LayoutFragment newInstance(int layoutRes)
    {
        LayoutFragment lf = new LayoutFragment();
        // The resource id goes in the arguments, which a recreated fragment gets back.
        Bundle args = new Bundle();
        args.putInt("LAYOUT_RES_KEY", layoutRes);
        lf.setArguments(args);
        return lf;
    }

    @Override
    protected void readArguments(Bundle args)
    {
        layoutRes = args.getInt("LAYOUT_RES_KEY");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(layoutRes, container, false);
    }
}
