package com.fendador.mobiledisplaycalibration.dialogs;

import android.content.Context;
import android.os.Bundle;

import com.fendador.mobiledisplaycalibration.R;

/**
 * Tells the user that no display profile exists yet, so the photos are shown uncalibrated.
 */
public class UnprofiledDialog extends BaseDialog {

    private final int message;

    public UnprofiledDialog(Context context) {
        this(context, R.string.unprofiledExplanation);
    }

    protected UnprofiledDialog(Context context, int message) {
        super(context);
        this.message = message;
    }

    @Override
    protected void initViews() {
        setMessage(getContext().getString(message));
    }

    @Override
    protected void bindListeners() {
        setButton(BUTTON_POSITIVE, getContext().getString(R.string.ok), (OnClickListener) null);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        // The message and button go in before the dialog builds its views
        initViews();
        bindListeners();

        super.onCreate(savedInstanceState);
        setCancelable(true);
    }

}
