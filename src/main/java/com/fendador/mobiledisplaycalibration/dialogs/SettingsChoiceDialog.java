/*
 * Holds the shared body of the enum-backed choice dialogs: a subclass supplies each choice's
 * label, its stored name, the default and how to apply it, and this class builds the radio group
 * and saves picks in the ConfigurationPreferences file. onCreate sets the layout and opens the
 * preferences before building the views, because initViews reads the saved name. Checking a radio
 * button saves, applies and dismisses at once, while the close button only dismisses.
 */
package com.fendador.mobiledisplaycalibration.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fendador.mobiledisplaycalibration.R;
import com.fendador.mobiledisplaycalibration.listeners.SettingsListener;

/**
 * A gallery setting chosen from a list: one radio button per choice, the saved one checked.
 * Choosing saves it under the setting's preference key and hands it to the gallery.
 */
abstract public class SettingsChoiceDialog<T extends Enum<T>> extends BaseDialog {

    private final int title;
    private final String preferenceKey;
    private final T[] choices;
    private RadioGroup choiceGroup;
    private Button closeButton;
    protected SharedPreferences prefs;
    protected SettingsListener galleryActivity;

    protected SettingsChoiceDialog(Context context, int title, String preferenceKey, T[] choices) {
        super(context);
        // The hosting context must implement SettingsListener, or this cast throws
        // ClassCastException.
        galleryActivity = (SettingsListener) context;
        this.title = title;
        this.preferenceKey = preferenceKey;
        this.choices = choices;
    }

    /** The text of a choice. */
    abstract protected CharSequence labelOf(T choice);

    /** How a choice is saved under the preference key. */
    abstract protected String savedName(T choice);

    /** The saved name when nothing was chosen yet. */
    abstract protected String defaultName();

    /** Hands the chosen setting to the gallery. */
    abstract protected void apply(T choice);

    @Override
    protected void initViews() {
        // The saved string is compared with each choice's savedName, so a value that matches no
        // choice leaves every button unchecked.
        String saved = prefs.getString(preferenceKey, defaultName());

        ((TextView) findViewById(R.id.SCStitle)).setText(title);
        choiceGroup = (RadioGroup) findViewById(R.id.SCSradioGroup);
        for (T choice : choices) {
            RadioButton button = new RadioButton(getContext());
            button.setText(labelOf(choice));
            button.setTextColor(Color.WHITE);
            // The enum is kept as the button's tag so that the change listener can get it back
            // from the checked id.
            button.setTag(choice);
            choiceGroup.addView(button);
            // Checking happens before bindListeners sets the change listener, so the initial check
            // neither saves nor dismisses.
            button.setChecked(savedName(choice).equals(saved));
        }

        closeButton = (Button) findViewById(R.id.SCScloseButton);
    }

    @Override
    protected void bindListeners() {
        choiceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            @SuppressWarnings("unchecked")
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                T choice = (T) group.findViewById(checkedId).getTag();
                prefs.edit().putString(preferenceKey, savedName(choice)).apply();
                apply(choice);
                dismiss();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_choice);

        // Opened before initViews, which reads it; prefs stays null until onCreate runs.
        prefs = getContext().getSharedPreferences("ConfigurationPreferences", Context.MODE_PRIVATE);

        initViews();
        bindListeners();

        setCancelable(true);
    }

}
