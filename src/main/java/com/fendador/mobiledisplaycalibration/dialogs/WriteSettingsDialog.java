/*
 * Shows a cancelable notice whose button opens the system screen for letting this app modify
 * system settings. The constructor casts its context to CalibrationPlaceDeviceScreen, so only that
 * activity can host it, and the screen receives the outcome as an activity result.
 */
package com.fendador.mobiledisplaycalibration.dialogs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.fendador.mobiledisplaycalibration.CalibrationPlaceDeviceScreen;
import com.fendador.mobiledisplaycalibration.R;

public class WriteSettingsDialog extends BaseDialog {
    Button dismissButton;
    CalibrationPlaceDeviceScreen screen;

    public WriteSettingsDialog(Context context) {
        super(context);
        screen = (CalibrationPlaceDeviceScreen) context;
    }

    @Override
    protected void initViews() {
        dismissButton = (Button) findViewById(R.id.MSDdismissButton);
    }

    @Override
    protected void bindListeners() {
        dismissButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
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

        dismissButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The "package:" URI makes the settings screen open on this app's own entry rather
                // than on a list of all apps.
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + screen.getPackageName()));
                // The intent is launched from the screen rather than the dialog, so the result is
                // delivered to that activity's onActivityResult with request code 201; the dialog
                // closes right after.
                screen.startActivityForResult(intent, 201);

                dismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_settings_dialog);

        initViews();
        bindListeners();

        setCancelable(true);
    }
}
