/*
 * Shows the profile_error_dialog layout with a single dismiss button, which finishes the hosting
 * activity with a slide-out transition and then dismisses the dialog.
 */
package com.fendador.mobiledisplaycalibration.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.fendador.mobiledisplaycalibration.R;

/**
 * Tells the user that no display profile could be made from the measurements; dismissing it leaves the screen.
 */
public class ProfileErrorDialog extends BaseDialog {
    Context context;

    Button dismissButton;

    /**
     * The context must be an Activity, since the click handler casts it in order to finish it.
     */
    public ProfileErrorDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void initViews() {
        dismissButton = (Button) findViewById(R.id.PEDdismissButton);
    }

    @Override
    protected void bindListeners() {
        dismissButton.setOnTouchListener(new android.view.View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Darkens the button while pressed and clears the tint on release; returning false
                // in every case leaves the event to the button, so its click listener still fires.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    dismissButton.setBackgroundColor(Color.argb(120, 50, 50, 50));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    dismissButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
                } else {
                    return false;
                }
                return false;
            }
        });

        dismissButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((Activity) context).finish();
                ((Activity) context).overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                dismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_error_dialog);

        // initViews must follow setContentView, since it looks the button up in that layout, and
        // must precede bindListeners, which uses it.
        initViews();
        bindListeners();

        // Back presses and outside touches do nothing, so the button is the only way out.
        setCancelable(false);
    }
}
