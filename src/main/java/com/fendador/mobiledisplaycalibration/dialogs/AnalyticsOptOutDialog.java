/*
 * Shows a non-cancelable opt-in/opt-out choice for analytics and reports it to an optional
 * AnalyticsListener. onCreate sets the layout, then initViews looks up both buttons, and only then
 * does bindListeners attach handlers to them. Each button gives press feedback through a touch
 * listener. On click, it calls onOptChanged with true for opt-in or false for opt-out and then
 * dismisses the dialog.
 */
package com.fendador.mobiledisplaycalibration.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.fendador.mobiledisplaycalibration.R;
import com.fendador.mobiledisplaycalibration.listeners.AnalyticsListener;

public class AnalyticsOptOutDialog extends BaseDialog {

    Button optInButton;
    Button optOutButton;
    /**
     * Optional and may be set any time before a click; with a null listener the choice is simply
     * not reported, though the dialog still closes.
     */
    AnalyticsListener listener;
    Context context;

    public AnalyticsOptOutDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void initViews() {
        optInButton = (Button) findViewById(R.id.AOOoptInButton);
        optOutButton = (Button) findViewById(R.id.AOOoptOutButton);
    }

    public void setAnalyticsListener(AnalyticsListener listener) {
        this.listener = listener;
    }

    @Override
    protected void bindListeners() {

        optOutButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Alpha 120 of 255 gives a translucent dark grey while the finger is down; the
                    // up event resets it to fully transparent.
                    optOutButton.setBackgroundColor(Color.argb(120,50,50,50));
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    optOutButton.setBackgroundColor(Color.argb(0,0,0,0));
                }
                else {
                    return false;
                }
                // Returning false leaves the event unconsumed, so the button still handles it and
                // the click listener below fires.
                return false;
            }
        });

        optOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onOptChanged(false);
                }
                dismiss();
            }
        });

        optInButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    optInButton.setBackgroundColor(Color.argb(120,50,50,50));
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    optInButton.setBackgroundColor(Color.argb(0,0,0,0));
                }
                else {
                    return false;
                }
                return false;
            }
        });

        optInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onOptChanged(true);
                }
                dismiss();
            }
        });
    }

    @Override protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView(R.layout.analytics_opt_out);

        initViews();
        bindListeners();

        // Back and outside taps cannot close the dialog, so one of the two buttons is the only way
        // to dismiss it.
        setCancelable(false);
    }

}
