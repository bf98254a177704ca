/*
 * Shows a one-button alert and a two-button prompt as custom Dialogs. Each method inflates its
 * layout, sets the message, gives the window a transparent background and wires buttons that
 * dismiss the dialog and run an optional listener. It then posts show() to the UI thread and
 * returns the dialog at once, so the dialog may not be showing yet when the call returns.
 */
package com.st.stlifeaugmented.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.stintegrity.android.R;

public class DialogUtils {
    /**
     * Shows the alert with no extra action on OK.
     */
    public static Dialog showAlert(final Activity activity, final int id) {
        return showAlertWithAction(activity, id, null);
    }

    public static Dialog showAlertWithAction(final Activity activity, final int id, final View.OnClickListener action) {
        // A null activity makes the alert return null, so callers must check the result;
        // showPrompt has no such check.
        if (activity == null) {
            return null;
        }

        // id is a string resource id, resolved through the activity.
        String message = activity.getString(id);

        LayoutInflater inflater = LayoutInflater.from(activity);

        View layout = inflater.inflate(R.layout.dialog_alert, null, false);

        TextView msgView = layout.findViewById(R.id.message);
        msgView.setText(message);
        // Replaces the message's layout params with wrap_content in both directions.
        msgView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(layout);
        // A transparent window background leaves only the inflated layout visible, without the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        layout.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The alert dismisses before running the action, while showPrompt runs its action
                // first and dismisses afterwards.
                dialog.dismiss();

                if (action != null) {
                    action.onClick(v);
                }
            }
        });

        // Posting to the UI thread lets this be called from any thread. Any exception from show(),
        // such as a window error while the activity is going away, is ignored.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    dialog.show();
                } catch (Exception ignored) {
                }
            }
        });

        return dialog;
    }
    
    /**
     * firstOption labels the R.id.ok button and secondOption the R.id.cancel button; either action
     * may be null, in which case the button only dismisses.
     */
    public static Dialog showPrompt(final Activity activity, final String message, final String firstOption,
                                    final String secondOption, final View.OnClickListener firstOptionAction,
                                    final View.OnClickListener secondOptionAction) {
        LayoutInflater inflater = LayoutInflater.from(activity);

        View layout = inflater.inflate(R.layout.dialog_prompt, null, false);

        TextView msgView = layout.findViewById(R.id.message);
        msgView.setText(message);
        msgView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(layout);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        Button opt1Button = layout.findViewById(R.id.ok);
        opt1Button.setText(firstOption);
        opt1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (firstOptionAction != null) {
                    firstOptionAction.onClick(v);
                }

                dialog.dismiss();
            }
        });

        Button opt2Button = layout.findViewById(R.id.cancel);
        opt2Button.setText(secondOption);
        opt2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (secondOptionAction != null) {
                    secondOptionAction.onClick(v);
                }

                dialog.dismiss();
            }
        });

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unlike showAlert, exceptions from show() here are not caught and surface on the
                // UI thread.
                dialog.show();
            }
        });

        return dialog;
    }
}
