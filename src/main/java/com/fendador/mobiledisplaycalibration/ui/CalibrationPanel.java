/*
 * Runs the calibration settings drawer of an Activity: it sets up the action bar and drawer
 * toggle, looks up the drawer's widgets, and attaches listeners that open the settings dialogs,
 * save choices to SharedPreferences and pass changes on to ProfileManager and the PanelListener.
 * The context must be an Activity, since nearly every method casts it to one. Calls must come in
 * order: setupActionBar before the drawer methods, bindViews before setListeners and the text and
 * toggle accessors, and bindMenu before the calibrate button is first touched. showNoProfileState
 * swaps in disabled-state listeners, so it only sticks when called after setListeners.
 */
package com.fendador.mobiledisplaycalibration.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.fendador.colortrue.profile.ProfileManager;
import com.fendador.mobiledisplaycalibration.R;
import com.fendador.mobiledisplaycalibration.dialogs.CiecamSettingsDialog;
import com.fendador.mobiledisplaycalibration.dialogs.IccProfileDialog;
import com.fendador.mobiledisplaycalibration.dialogs.PrinterProfileDialog;
import com.fendador.mobiledisplaycalibration.dialogs.RenderingIntentDialog;
import com.fendador.mobiledisplaycalibration.dialogs.SettingsDisabledDialog;
import com.fendador.mobiledisplaycalibration.dialogs.SoftproofSettingsDialog;
import com.fendador.mobiledisplaycalibration.dialogs.UnprofiledDialog;
import com.fendador.mobiledisplaycalibration.dialogs.WhitePointDialog;

import java.util.Locale;

/**
 * Coordinates the calibration drawer panel, which is comprised of several components.
 */
public class CalibrationPanel {

  /**
   * Callbacks for the host: onCieCamToggled gets each new state of the CIECAM switch, and
   * onSettingsChanged follows a soft-proof toggle change and each press or release of the
   * calibrate button.
   */
  public interface PanelListener {
    void onCieCamToggled(boolean isEnabled);
    void onSettingsChanged();
  }

  /**
   * Selects the summary TextView that setProfileText writes; each value maps to exactly one view.
   */
  public enum ProfileSetting {
    WHITE_POINT,
    RENDERING,
    SOURCE_PROFILE,
    PRINTER_PROFILE
  }

  /**
   * Selects a switch for setToggleChecked and isToggleChecked: AMBIENT is the CIECAM switch and
   * PRINTER_PROFILE the soft-proof switch.
   */
  public enum ToggleSetting {
    PRINTER_PROFILE,
    AMBIENT
  }

  /**
   * Holds the first panel constructed; later constructor calls leave it unchanged.
   */
  private static CalibrationPanel instance;

  private ActionBar actionBar;
  private MenuItem calibrateMenuItem;
  /**
   * Only showNoProfileState sets this, and nothing here resets it to false.
   */
  private boolean noProfile; // no display profile found: each menu bound says so
  /**
   * Cast to Activity in most methods and to FragmentActivity in onDrawerSlide, so the drawer can
   * only slide without a ClassCastException when it is a FragmentActivity.
   */
  private Context context;
  /**
   * Created in setupActionBar; applyConfiguration, onMenuItemSelected and syncDrawerToggle
   * dereference it, so they need that call first.
   */
  private android.support.v4.app.ActionBarDrawerToggle drawerToggle;
  private DrawerLayout drawerLayout;
  private LinearLayout drawerContent;
  private SharedPreferences preferences;
  private PanelListener listener;
  private RelativeLayout overlayLayout;

  /**
   * These widget fields stay null until bindViews looks them up.
   */
  private Switch cieCamToggle;
  private Switch softproofToggle;
  private TextView sourceProfileText;
  private TextView whitePointText;
  private TextView renderingIntentText;
  private TextView printerProfileText;
  private LinearLayout sourceProfileLayout;
  private LinearLayout whitePointLayout;
  private LinearLayout renderingIntentLayout;
  private LinearLayout softProofProfileLayout;
  private RelativeLayout cieCamLayout;
  private RelativeLayout softproofLayout;

  private TextView calibrationHeading;
  private CheckBox calibrateCheckbox;
  private ImageView calibrateButton;

  private CalibrationPanel() {
    // Prevent direct access
  }

  /**
   * Only stores its collaborators and touches no views, so the setup methods must be called
   * afterwards.
   */
  public CalibrationPanel(Context context, SharedPreferences preferences, PanelListener listener) {
    this.context = context;
    this.listener = listener;
    this.preferences = preferences;
    if (instance == null) {
      instance = this;
    }
  }

  /**
   * Drawer listener that also drives the action bar's drawer indicator; on open and close it swaps
   * the title between the settings and app name strings and asks the Activity to rebuild its
   * options menu so menu items can follow the drawer state.
   */
  private class DrawerToggle extends android.support.v4.app.ActionBarDrawerToggle {

    public DrawerToggle(Activity activity, DrawerLayout drawerLayout, int menuIcon, int openDescription, int closeDescription) {
      super(activity, drawerLayout, menuIcon, openDescription, closeDescription);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
      actionBar.setTitle(R.string.settings);
      actionBar.setSubtitle("Example Color Co.");
      ((Activity) context).invalidateOptionsMenu();
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
      // The super call updates the drawer indicator for the current slide offset; the menu is then
      // invalidated on every slide step.
      super.onDrawerSlide(drawerView, slideOffset);
      ((android.support.v4.app.FragmentActivity) context).supportInvalidateOptionsMenu();
      // Raising the drawer content to the top of the DrawerLayout's child order keeps it drawn
      // above the other children while it slides.
      drawerLayout.bringChildToFront(drawerContent);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
      actionBar.setTitle(context.getString(R.string.app_name));
      actionBar.setSubtitle("Example Color Co.");
      ((Activity) context).invalidateOptionsMenu();
    }
  }

  /**
   * Fades the calibrate button in or out to match the checkbox; INVISIBLE rather than GONE keeps
   * its space in the layout, so nothing else shifts.
   */
  private void animateCalibrateButton(boolean isChecked) {
    if (!isChecked) {
      calibrateButton.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
      calibrateButton.setVisibility(View.INVISIBLE);
    } else {
      calibrateButton.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
      calibrateButton.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Sets up the page title and background color.
   */
  public void setupActionBar() {
    // Caches the action bar for DrawerToggle's callbacks; the Activity must have an action bar, as
    // the next lines use it without a null check.
    actionBar = ((Activity) context).getActionBar();
    actionBar.setSubtitle("Example Color Co.");
    actionBar.setTitle(context.getString(R.string.app_name));
    // Home-as-up plus an enabled home button let the app icon act as the drawer toggle, with its
    // clicks routed through onMenuItemSelected.
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setHomeButtonEnabled(true);
    actionBar.setBackgroundDrawable(new ColorDrawable((context.getResources()
        .getColor(R.color.actionBarTransparency))));

    // The drawer and its content view are cached here for the toggle, openDrawer and
    // refreshLayout.
    drawerLayout = (DrawerLayout) ((Activity) context).findViewById(R.id.drawerLayout);
    drawerContent = (LinearLayout) ((Activity) context).findViewById(R.id.drawerLinearLayout);
    drawerToggle = new DrawerToggle((Activity) context,
                                    drawerLayout,
                                    R.drawable.ic_navigation_drawer,
                                    R.string.drawerOpenDescription,
                                    R.string.drawerCloseDescription);
    // Registering the toggle as the drawer listener is what makes its open, slide and close
    // callbacks run.
    drawerLayout.setDrawerListener(drawerToggle);
  }

  /**
   * Re-reads the action bar after a configuration change and lets the toggle adjust its indicator;
   * a null configuration only refreshes the cached action bar.
   */
  public void applyConfiguration(Configuration newConfig) {
    actionBar = ((Activity) context).getActionBar();
    if (newConfig != null) {
      drawerToggle.onConfigurationChanged(newConfig);
    }
  }

  /**
   * Must be handed a menu holding the calibrateText item; the calibrate button's touch listener
   * writes this item's title, and if showNoProfileState already ran the no-profile title is
   * applied here.
   */
  public void bindMenu(Menu menu) {
    calibrateMenuItem = menu.findItem(R.id.calibrateText);
    if (noProfile) {
      calibrateMenuItem.setTitle("No Display Profile Found");
    }
  }

  /**
   * Needs bindViews first; the enum value picks the TextView, so for example
   * setProfileText(WHITE_POINT, text) writes the white point summary row.
   */
  public void setProfileText(ProfileSetting settingName, String text) {
    TextView target = null;
    switch (settingName) {
      case RENDERING:
        target = renderingIntentText;
        break;
      case WHITE_POINT:
        target = whitePointText;
        break;
      case SOURCE_PROFILE:
        target = sourceProfileText;
        break;
      case PRINTER_PROFILE:
        target = printerProfileText;
        break;
    }

    target.setText(text);
  }

  /**
   * setChecked notifies the switch's listener when the state actually changes, so after
   * setListeners, checking PRINTER_PROFILE saves SoftproofPreference, restyles the print rows and
   * calls ProfileManager just as a user tap would.
   */
  public void setToggleChecked(ToggleSetting toggleName, boolean isChecked) {
    Switch target = null;
    switch (toggleName) {
      case AMBIENT:
        target = cieCamToggle;
        break;
      case PRINTER_PROFILE:
        target = softproofToggle;
        break;
    }
    target.setChecked(isChecked);
  }

  /**
   * Handles click actions for menu items.
   */
  public boolean onMenuItemSelected(MenuItem item) {
    // Returns true only when the drawer toggle handled the item (the home button), which lets the
    // caller skip its own menu handling.
    return drawerToggle.onOptionsItemSelected(item);
  }

  /**
   * Reads the switch's current state, so it reflects both user taps and setToggleChecked.
   */
  public boolean isToggleChecked(ToggleSetting toggleName) {
    Switch target = null;
    switch (toggleName) {
      case AMBIENT:
        target = cieCamToggle;
        break;
      case PRINTER_PROFILE:
        target = softproofToggle;
        break;
    }
    return target.isChecked();
  }

  /**
   * Looks up every drawer widget and restores the calibrate checkbox and button visibility from
   * shallShowCalibrateButton; run it before setListeners, setProfileText and the toggle methods.
   */
  public void bindViews() {
    // Bind drawer widgets into variables
    this.calibrationHeading = (TextView) ((Activity) context).findViewById(R.id.calibrationSecondaryHeading);

    this.calibrateCheckbox = (CheckBox) ((Activity) context).findViewById(R.id.calibrateCheckbox);
    // A missing preference defaults to true, so on first run the checkbox is checked and the
    // button shown.
    this.calibrateCheckbox.setChecked(preferences.getBoolean("shallShowCalibrateButton", true));
    // The checkbox listener is attached later in setListeners, so this restore saves nothing and
    // plays no animation; the heading is therefore set by hand here.
    calibrationHeading.setText(calibrateCheckbox.isChecked() ? context.getString(R.string.enabled) : context.getString(R.string.disabled));

    this.whitePointText = (TextView) (((Activity) context).findViewById(R.id.whitePointSelected));

    this.cieCamToggle = (Switch) ((Activity) context).findViewById(R.id.cieCamToggle);
    this.softproofToggle = (Switch) ((Activity) context).findViewById(R.id.softproofToggle);

    this.sourceProfileText = (TextView) (((Activity) context).findViewById(R.id.sourceProfileSelected));
    this.sourceProfileLayout = (LinearLayout) ((Activity) context).findViewById(R.id.sourceProfileLayout);

    this.cieCamLayout = (RelativeLayout) ((Activity) context).findViewById(R.id.cieCamLayout);
    this.softproofLayout = (RelativeLayout) ((Activity) context).findViewById(R.id.softproofLayout);

    this.printerProfileText = (TextView) (((Activity) context).findViewById(R.id.softProofProfileSelectionSelected));
    this.renderingIntentText = (TextView) (((Activity) context).findViewById(R.id.renderingIntentSelected));
    this.overlayLayout = (RelativeLayout) (((Activity) context).findViewById(R.id.relativeLayoutForOverlay));

    // Set toggle text based on locale
    String currentLocale = Locale.getDefault().getDisplayName();
    if (currentLocale.equals(Locale.FRENCH.getDisplayName()) || currentLocale.equals(Locale.FRANCE.getDisplayName())
        || currentLocale.equals(Locale.CANADA_FRENCH.getDisplayName())) {
      cieCamToggle.setTextOn("OUI");
      cieCamToggle.setTextOff("NON");
      softproofToggle.setTextOn("OUI");
      softproofToggle.setTextOff("NON");
    } else if (currentLocale.equals("português (Portugal)")) {
      cieCamToggle.setTextOn("SIM");
      cieCamToggle.setTextOff("NÃO");
      softproofToggle.setTextOn("SIM");
      softproofToggle.setTextOff("NÃO");
    } else if (currentLocale.equals(Locale.ITALIAN.getDisplayName()) || currentLocale.equals(Locale.ITALY.getDisplayName())) {
      cieCamToggle.setTextOn("ON");
      cieCamToggle.setTextOff("OFF");
      softproofToggle.setTextOn("ON");
      softproofToggle.setTextOff("OFF");
    }

    this.whitePointLayout = (LinearLayout) ((Activity) context).findViewById(R.id.whitePointLayout);
    this.renderingIntentLayout = (LinearLayout) ((Activity) context).findViewById(R.id.renderingIntentLayout);
    this.softProofProfileLayout = (LinearLayout) ((Activity) context).findViewById(R.id.softProofProfileSelectionLayout);
    this.calibrateButton = (ImageView) ((Activity) context).findViewById(R.id.calibrateButton);

    // The button starts with its on image and follows the same preference as the checkbox;
    // bringToFront raises it above its siblings so it stays drawn on top and touchable.
    calibrateButton.setImageResource(R.drawable.profile_on);
    calibrateButton.setVisibility(preferences.getBoolean("shallShowCalibrateButton", true) ? View.VISIBLE : View.INVISIBLE);
    calibrateButton.bringToFront();
  }

  /**
   * Attaches all drawer listeners; needs bindViews first, and the calibrate button's listener also
   * needs bindMenu to have run before the first touch.
   */
  public void setListeners() {
    // Settings state listeners
    sourceProfileLayout.setOnClickListener(
        new OnClickListener() {
          @Override
          public void onClick(View v) {
            new IccProfileDialog(context).show();
          }
        });

    cieCamLayout.setOnClickListener(
        new OnClickListener() {
          @Override
          public void onClick(View v) {
            new CiecamSettingsDialog(context).show();
          }
        });

    softproofLayout.setOnClickListener(
        new OnClickListener() {
          @Override
          public void onClick(View v) {
            new SoftproofSettingsDialog(context).show();
          }
        });

    // Hide overlay when it's clicked
    overlayLayout.setOnClickListener(
        new OnClickListener() {
          @Override
          public void onClick(View v) {
            // The drawer content is raised before the overlay is hidden so the drawer draws on top
            // once the overlay is gone.
            if (overlayLayout.getVisibility() == View.VISIBLE) {
              drawerContent.bringToFront();
              drawerContent.invalidate();
              overlayLayout.setVisibility(View.INVISIBLE);
            }
          }
        });

    // Soft-proof switch: saves SoftproofPreference and shows the rendering intent and printer
    // profile rows as active or greyed out; their dialogs are attached only while the switch is
    // on, so taps on those rows do nothing when it is off.
    softproofToggle.setOnCheckedChangeListener(
        new OnCheckedChangeListener() {

          @SuppressLint("ResourceAsColor")
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
            Editor editor = preferences.edit();
            if (checked) {
              editor.putBoolean("SoftproofPreference", true);

              // Enabled text colors
              ((TextView) ((Activity) context).findViewById(R.id.renderingIntentHeading)).setTextColor(context.getResources().getColor(R.color.AntiqueWhite));
              ((TextView) ((Activity) context).findViewById(R.id.renderingIntentSelected)).setTextColor(context.getResources().getColor(R.color.Gray));
              ((ImageView) (((Activity) context).findViewById(R.id.renderingIntentIcon))).setImageResource(R.drawable.print_simulation_rendering_intent);
              // Each check sets a fresh listener that replaces the previous one, so repeated
              // toggling never stacks dialogs.
              renderingIntentLayout.setOnClickListener(
                  new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      new RenderingIntentDialog(context).show();
                    }
                  });

              ((TextView) ((Activity) context).findViewById(R.id.softProofProfileSelectionHeading)).setTextColor(context.getResources().getColor(R.color.AntiqueWhite));
              ((TextView) ((Activity) context).findViewById(R.id.softProofProfileSelectionSelected)).setTextColor(context.getResources().getColor(R.color.Gray));
              ((ImageView) (((Activity) context).findViewById(R.id.softProofProfileSelectionIcon))).setImageResource(R.drawable.print_simulation_print_profile);
              softProofProfileLayout.setOnClickListener(
                  new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      new PrinterProfileDialog(context).show();
                    }
                  });

            } else {
              editor.putBoolean("SoftproofPreference", false);

              // Disabled text colors
              ((TextView) ((Activity) context).findViewById(R.id.renderingIntentHeading)).setTextColor(context.getResources().getColor(R.color.DisableGray));
              ((TextView) ((Activity) context).findViewById(R.id.renderingIntentSelected)).setTextColor(context.getResources().getColor(R.color.DisableGray));
              ((ImageView) (((Activity) context).findViewById(R.id.renderingIntentIcon))).setImageResource(R.drawable.print_simulation_rendering_intent_disabled);
              // A null listener removes the dialog action while soft-proofing is off.
              renderingIntentLayout.setOnClickListener(null);

              ((TextView) ((Activity) context).findViewById(R.id.softProofProfileSelectionHeading)).setTextColor(context.getResources().getColor(R.color.DisableGray));
              ((TextView) ((Activity) context).findViewById(R.id.softProofProfileSelectionSelected)).setTextColor(context.getResources().getColor(R.color.DisableGray));
              ((ImageView) (((Activity) context).findViewById(R.id.softProofProfileSelectionIcon))).setImageResource(R.drawable.print_simulation_print_profile_disabled);
              softProofProfileLayout.setOnClickListener(null);
            }

            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so ProfileManager and the listener, called next, already see the new
            // SoftproofPreference value.
            editor.apply();
            ProfileManager.getInstance().apply(checked);
            listener.onSettingsChanged();
          }
        });

    // The CIECAM switch saves nothing itself; the listener decides what the new state means.
    cieCamToggle.setOnCheckedChangeListener(
        new OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            listener.onCieCamToggled(isChecked);
          }
        });

    whitePointLayout.setOnClickListener(
        new OnClickListener() {
          @Override
          public void onClick(View v) {
            new WhitePointDialog(context).show();
          }
        });


    // Press-and-hold preview: touching down disables the display profile and shows the
    // uncalibrated title and off image, and lifting or cancelling restores both, so the user
    // compares the two views while holding.
    calibrateButton.setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          calibrateMenuItem.setTitle(context.getString(R.string.uncalibratedUpperCase));
          calibrateButton.setImageResource(R.drawable.profile_off);
          ProfileManager.getInstance().setEnabled(false);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
          // An empty title clears the uncalibrated label once the profile is back on.
          calibrateMenuItem.setTitle("");
          calibrateButton.setImageResource(R.drawable.profile_on);
          ProfileManager.getInstance().setEnabled(true);
        } else {
          // Other actions such as moves are consumed without notifying the listener, so it fires
          // once per press and once per release.
          return true;
        }
        listener.onSettingsChanged();
        // Returning true claims the whole gesture, so the up or cancel event reaches this listener
        // after the down.
        return true;
      }
    });

    // Saves whether the calibrate button is shown, then updates the heading and fades the button.
    calibrateCheckbox.setOnCheckedChangeListener(
        new OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Editor editor = preferences.edit();
            editor.putBoolean("shallShowCalibrateButton", isChecked);
            // commit() writes synchronously on this thread, unlike the soft-proof toggle's
            // apply().
            editor.commit();
            calibrationHeading.setText(isChecked ? context.getString(R.string.enabled) : context.getString(R.string.disabled));
            animateCalibrateButton(isChecked);
          }
        });

  }

  /**
   * Invoked to show the help overlay UI if it hasn't already been seen.
   */
  public void showHelpOverlayIfNeeded() {
    // Defaulting to true means the overlay is toggled on the first call only; the flag is then
    // saved as false so later calls do nothing.
    if (preferences.getBoolean("shouldShowHelpOverlay", true)) {
      toggleHelpOverlay();
      Editor editor = preferences.edit();
      editor.putBoolean("shouldShowHelpOverlay", false);
      editor.commit();
    }
  }

  /**
   * Toggles the help overlay UI.
   */
  public void toggleHelpOverlay() {
    // Flips between VISIBLE and INVISIBLE; invalidate forces a redraw when it is shown.
    if (overlayLayout.getVisibility() == View.VISIBLE) {
      overlayLayout.setVisibility(View.INVISIBLE);
    } else {
      overlayLayout.setVisibility(View.VISIBLE);
      overlayLayout.invalidate();
    }
  }

  /**
   * Puts the drawer into its no-profile state: flags it for bindMenu, makes the calibrate button
   * only explain the missing profile, routes the settings rows to SettingsDisabledDialog, disables
   * both switches, greys the headings and shows UnprofiledDialog after 3000 ms. The replacement
   * listeners only hold if setListeners has already run, because a later setListeners would
   * overwrite them.
   */
  public void showNoProfileState() {
    // Update profile button
    noProfile = true;
    // The menu may not be bound yet; then the noProfile flag lets bindMenu set the title later.
    if (calibrateMenuItem != null) {
      calibrateMenuItem.setTitle("No Display Profile Found");
    }
    calibrateButton.setImageResource(R.drawable.profile_off);
    // A view has one touch listener, so this replaces the press-and-hold preview; only the down
    // event opens the dialog, but all events are consumed.
    calibrateButton.setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          UnprofiledDialog unprofiledDialog = new UnprofiledDialog(context);
          unprofiledDialog.show();
        }
        return true;
      }
    });

    // Alter input profile options
    sourceProfileLayout.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        SettingsDisabledDialog settingsDisabledDialog = new SettingsDisabledDialog(context);
        settingsDisabledDialog.show();
      }
    });
    // Disabling the switch stops it being toggled; its row gets a SettingsDisabledDialog listener
    // instead.
    cieCamToggle.setEnabled(false);
    whitePointLayout.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        SettingsDisabledDialog settingsDisabledDialog = new SettingsDisabledDialog(context);
        settingsDisabledDialog.show();
      }
    });
    cieCamLayout.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        SettingsDisabledDialog settingsDisabledDialog = new SettingsDisabledDialog(context);
        settingsDisabledDialog.show();
      }
    });

    // Alter softproof profile options
    softproofLayout.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        SettingsDisabledDialog settingsDisabledDialog = new SettingsDisabledDialog(context);
        settingsDisabledDialog.show();
      }
    });
    // Same for the soft-proof switch; the four section headings are then recoloured with the gray
    // resource.
    softproofToggle.setEnabled(false);

    // Change colors to disabled
    int color = context.getResources().getColor(R.color.Gray);
    ((TextView) ((Activity) context).findViewById(R.id.sourceProfileHeading)).setTextColor(color);
    ((TextView) ((Activity) context).findViewById(R.id.whitePointHeading)).setTextColor(color);
    ((TextView) ((Activity) context).findViewById(R.id.cieCamHeading)).setTextColor(color);
    ((TextView) ((Activity) context).findViewById(R.id.softproofHeading)).setTextColor(color);

    // Display an alert to further explain.
    new Handler().postDelayed(new Runnable() {
      // Posted through a Handler bound to the calling thread's Looper, so this method must run on
      // a Looper thread, normally the UI thread; the dialog appears 3000 ms after the state
      // change.
      public void run() {
        UnprofiledDialog unprofiledDialog = new UnprofiledDialog(context);
        unprofiledDialog.show();
      }
    }, 3000);
  }

  /**
   * Raises the DrawerLayout and its content in the view order and requests layout before opening
   * the START drawer, so the drawer is drawn above sibling views.
   */
  public void openDrawer() {
    drawerLayout.bringToFront();
    drawerLayout.bringChildToFront(drawerContent);
    drawerContent.bringToFront();
    drawerLayout.requestLayout();
    drawerContent.requestLayout();
    drawerLayout.openDrawer(Gravity.START);
  }

  /**
   * Closes every open drawer.
   */
  public void closeDrawer() {
    drawerLayout.closeDrawers();
  }

  /**
   * Same reordering as openDrawer plus a redraw, without opening; posted with runOnUiThread so it
   * can be called from a background thread, and it runs at once when already on the UI thread.
   */
  public void refreshLayout() {
    ((Activity) context).runOnUiThread(new Runnable() {
      public void run() {
        drawerLayout.bringToFront();
        drawerLayout.bringChildToFront(drawerContent);
        drawerContent.bringToFront();
        drawerLayout.requestLayout();
        drawerContent.requestLayout();
        drawerLayout.invalidate();
        drawerContent.invalidate();
      }
    });
  }

  /**
   * Matches the drawer indicator to whether the drawer is open; needs setupActionBar first.
   */
  public void syncDrawerToggle() {
    drawerToggle.syncState();
  }
}
