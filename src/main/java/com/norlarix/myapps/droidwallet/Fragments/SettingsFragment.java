/*
 * Builds the app's settings screen from a preferences XML resource and attaches listeners that
 * open numbered dialogs for dates, charts, currency, theme, PIN and recovery e-mail, local
 * database files, CSV conversion and Dropbox sync. A listener asks for a dialog by id through the
 * host activity's showDialog, and onCreateDialog maps that id to a builder method. Most handlers
 * close with removeDialog, so the next request builds a fresh dialog from current state.
 * Parameters pass from the click to the builder in the shared dialogBundle, which is saved and
 * restored with instance state, while dbporter keeps the chosen database file or CSV folder across
 * the chain of file dialogs. Settings are read from and committed to the default
 * SharedPreferences, Dropbox work runs through DropBoxHelperV2 with asynchronous callbacks, and
 * the static checkAutoExport counts transactions to trigger automatic exports.
 */
package com.norlarix.myapps.droidwallet.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.norlarix.myapps.droidwallet.DropBox.DownloadTask;
import com.norlarix.myapps.droidwallet.DropBox.DropBoxHelperV2;
import com.norlarix.myapps.droidwallet.DropBox.ListFolderTask;
import com.norlarix.myapps.droidwallet.DropBox.UploadTask;
import com.norlarix.myapps.droidwallet.ImportExportDB;
import com.norlarix.myapps.droidwallet.ManageCategories;
import com.norlarix.myapps.droidwallet.PinEntry;
import com.norlarix.myapps.droidwallet.R;
import com.norlarix.myapps.droidwallet.SettingsFragmentHolder;
import com.norlarix.myapps.droidwallet.TabsActivity;
import com.norlarix.myapps.droidwallet.helpers.GlobalSettings;
import com.norlarix.myapps.droidwallet.helpers.OnlyDB;
import com.norlarix.myapps.droidwallet.helpers.PinSetterHelper;
import com.norlarix.myapps.droidwallet.helpers.StaticMethods;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Before any showDialog call whose builder reads dialogBundle, the caller must first store that
 * builder's keys in the bundle, because builders read them without checking that they exist.
 */
public class SettingsFragment extends PreferenceFragmentOld  {


    /**
     * Holds the database path, export folder and ".dw.db" extension, plus the file (MFile) or CSV
     * folder (MFolder) picked in one dialog and used by the next; the cancel paths reset these
     * selections.
     */
    private ImportExportDB dbporter;
    /**
     * Scratch bundle shared by the dialog builders. Keys used here are "fromenable"; "prefkey",
     * "header", "default", "id" and "reset"; "flag", "showauto", "type" and "name"; and "names".
     * It is created lazily, and onSaveInstanceState writes it out so a dialog rebuilt after
     * recreation finds its parameters.
     */
    private Bundle dialogBundle;
    /**
     * Set only when onCreateDialog builds id 21. Until then the two CSV progress update methods do
     * nothing.
     */
    private ProgressDialog csvDialog;
    private SharedPreferences sp;
    /**
     * Rebuilt from the activity whenever the theme choice changes, so the values pushed to
     * StaticMethods reflect the new theme.
     */
    private GlobalSettings gs;



    /**
     * Dialog ids for the theme and animation pickers. Like the constants below, they are passed to
     * the activity's showDialog and matched in onCreateDialog.
     */
    final int SHOW_THEME_DIALOG = 998;

    final int SHOW_ANIMATION_DIALOG = 997;

    //dialog ids
    private static final int DIALOG_SETTINGS_HELP = 0;
    /**
     * Shared confirmation dialog. dialogBundle "flag" picks the action: 1 overwrites an export
     * file, 2 deletes a file, 3 overwrites a CSV folder.
     */
    private static final int OK_CANCEL_OPTION = 5;
    private static final int DIALOG_AUTO_SAVE_CHANGER = 6;
    private static final int DIALOG_PASSWORD_SETTING = 8;
    private static final int DIALOG_CURRENCY_SELECTION = 9;
    private static final int DIALOG_EMAIL_SETTING = 10;
    private static final int DIALOG_LIST_PREFERENCE = 11;
    private static final int DIALOG_LIST_PREFERENCE_NON_INT = 12;
    private static final int EXPORT = 13;
    private static final int DIALOG_IMPORT = 14;
    private static final int CSV_DIALOG = 15;
    private static final int SELECT_FILE_SETTINGS = 16;
    private static final int CSV_SELECTED_DIALOG = 17;
    private static final int DIALOG_COLOR_DISPLAY_FILTER = 26;
    private static final int DIALOG_UPLOADING_DROP_BOX_FILE = 42;
    private static final int DIALOG_DOWNLOADING_DROP_BOX_FILE = 43;
    private static final int DIALOG_IMPORT_DROP_BOX_FILE = 44;
    private static final int SHOW_DROP_BOX_SETTINGS_HELP = 46;
    private static final int DIALOG_UPLOAD_TO_DROP_BOX_INPUT = 47;
    private static final int DIALOG_OVERWRITE_DROP_BOX_FILES = 48;
    private static final int DIALOG_SHOW_DROP_BOX_LIST_FILES = 49;
    private static final int DIALOG_CONFIRMED_OVERWRITE_DROP_BOX = 50;
    private static final int DIALOG_DOWNLOADING_FROM_DROP_BOX = 52;
    private static final int DIALOG_UPLOADING_TO_DROP_BOX = 53;
    private static final int DIALOG_DOWNLOADING_LIST_DROP_BOX = 56;

    //request code for PIN entry and result code for going back
    private static final int ENTER_STARRED = 1099;
    /**
     * Result code that onActivityResult passes up through the activity before finishing it.
     */
    private static final int RESULT_BACK = 999;

    /**
     * Locales whose currencies are appended to the currency list when no available locale has
     * already supplied the same currency code, so those currencies can still be offered.
     */
    public static Locale[] defaultLocations = {Locale.UK, Locale.GERMANY, Locale.CHINA, Locale.KOREA, Locale.TAIWAN,
            new Locale("sv", "SE"), new Locale("ru", "RU"), new Locale("no","NO"), new Locale("pl","PL"),
            new Locale("en","IN"), new Locale("th","TH"), new Locale("id","ID"), new Locale("en","AR"),
            new Locale("en","ZA"), new Locale("tk","TR")};

    /**
     * Created in onCreate after the listeners are attached. The listeners read the field only when
     * clicked, and several recreate it if it is null.
     */
    private DropBoxHelperV2 mDropBoxHelper;

    /**
     * Regular expression for validating E-mail
     */
    public final Pattern EMAIL_ADDRESS_PATTERN = Pattern
            .compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}"
                    + "(\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");


    /**
     * Order matters. The preference XML must be loaded before any findPreference call in the setup
     * methods, and dbporter and sp must exist before setAutoPreferenceSummary and the restore step
     * use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        gs= new GlobalSettings(getActivity());


        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_screens);

        // Same constructor arguments as the static exportDB, so manual and automatic exports share
        // a location and an extension.
        dbporter=new ImportExportDB(getActivity(), "data/com.norlarix.myapps.droidwallet/databases/MoneyDB", "/DroidWallet", ".dw.db");
        sp = PreferenceManager
                .getDefaultSharedPreferences(getActivity());

        //Use savedInstancestate to retrieve previously saved instance data
        if(savedInstanceState!=null){
            // Restores the pending dialog parameters and dbporter's selections so a dialog rebuilt
            // after recreation reads the same values it had before.
            dialogBundle=savedInstanceState.getBundle("bundle");
            dbporter.restoreInfo(savedInstanceState.getBundle("dbporter"));
        }

        //set up the date preference listeners
        setupDateOptions();

        //sets up the default chart option
        setupChartOptions();

        //Set up database import, export, delete, and csv conversion
        createDBpreferences();

        //setup the income and expense categories management preference
        createCategoriesPreferences();

        //setup Default currency summary text
        setupCurrencySummary();

        //set up default currency Listener
        defaultCurrencyPreference();

        //Set up listeners for the User PIN setting
        setPasswordListener();

        setQuickPreferences();

        setLinkedClickedListener();

        setThemeAndAnimationListener();

        syncToDropBoxListener();

        restoreFromDropBowListener();

        setDropBoxLinkAndUnlink();

        // Created after the Dropbox listeners are registered. setDropBoxPreferenceSummary would
        // otherwise create it lazily.
        mDropBoxHelper = new DropBoxHelperV2(getActivity());

        setDropBoxPreferenceSummary();

    }

    public void setQuickPreferences(){
    }

    /**
     * Single-choice theme picker. The checked row is the stored "defaultTheme" index, which
     * defaults to 1 when unset.
     */
    public Dialog createThemeDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final String [] items = getResources().getStringArray(R.array.theme_selection);
        final int current = sp.getInt("defaultTheme", 1);

        builder.setSingleChoiceItems(items, current, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dInterface, int i) {
                // Saves the tapped index at once. There is no confirm step, and tapping a row is
                // what dismisses the dialog.
                sp.edit().putInt("defaultTheme",i).commit();
                // Only a real change, compared with the value read when the dialog was built,
                // marks the holder activity for reset and refreshes the global settings.
                // Re-picking the current theme only saves and dismisses. The cast requires the
                // host activity to be a SettingsFragmentHolder.
                if(i!=current) {
                    ((SettingsFragmentHolder) getActivity()).resetApp =true;
                    gs = new GlobalSettings(getActivity());
                    if (null != gs) {
                        gs.updateGlobalSettings(getActivity());
                    }
                    StaticMethods.updateGlobalVariables(getActivity(), gs);
                    Toast.makeText(getActivity(),R.string.note_changing_themes,Toast.LENGTH_LONG).show();
                }
                dInterface.dismiss();
            }
        });
        builder.setTitle(getString(R.string.theme_choice_title));
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dInterface, int i) {
                dInterface.dismiss();
            }
        });
        return builder.create();
    }

    /**
     * Stores the tapped index under "defaultAnimation" (default 0) and dismisses the dialog.
     * Unlike the theme picker, it triggers no reset.
     */
    public Dialog showAnimationDialog(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setSingleChoiceItems(getResources().getStringArray(R.array.animation_selection), sp.getInt("defaultAnimation", 0), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dInterface, int i) {
                sp.edit().putInt("defaultAnimation",i).commit();
                dInterface.dismiss();
            }
        });
        builder.setTitle(getString(R.string.animation_choice_title));
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dInterface, int i) {
                dInterface.dismiss();
            }
        });
        return builder.create();

    }

    /**
     * Routes a theme click to SHOW_THEME_DIALOG. Returning true marks the click as handled.
     */
    public void setThemeAndAnimationListener(){
        Preference themePreference = findPreference("defaultTheme");
        int currentTheme = sp.getInt("defaultTheme", 1);
        themePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                getActivity().showDialog(SHOW_THEME_DIALOG);
                return true;
            }
        });

    }

    /**
     * The checkbox may be absent from the XML, hence the null check.
     */
    public void setLinkedClickedListener(){
        CheckBoxPreference cbp = (CheckBoxPreference) findPreference("linkedDateRange");
        if(null!=cbp) {
            cbp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Warns only when linking is being turned on. Returning true accepts either
                    // change, so the checkbox value is always saved.
                    if (newValue.equals(true)) {
                        Toast.makeText(getActivity(), "Linking Date Range might cause current Date Range to reset.", Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
            });
        }
    }



    //setup the currency summary text to be whatever the default currency is
    public void setupCurrencySummary(){
        // Maps the stored currency index back to a locale through the same list-building rules the
        // currency dialog uses, then shows that currency's symbol. An out-of-range index is reset
        // to 0 inside getLocaleForDefaultCurrency.
        int currentCurrencyIndex = sp.getInt("defaultCurrencyCode", 0);
        Locale mLocal = getLocaleForDefaultCurrency(getActivity(),currentCurrencyIndex);
        Currency mCurrency = Currency.getInstance(mLocal);
        setCurrencySummary(mCurrency.getSymbol());
    }

    /**
     * Builds and shows the PIN dialog. Both callers put "fromenable" into dialogBundle before
     * showDialog. It is true when the user is enabling protection without a stored PIN, so a
     * cancel then unchecks protection.
     */
    public Dialog createPinSetterDialog(){
        boolean fromEnable = dialogBundle.getBoolean("fromenable");
        final View dialogPassword = (View) LayoutInflater.from(
                getActivity()).inflate(R.layout.dialog_pin_entry_set_pin,
                null);
        final PinSetterHelper helper = new PinSetterHelper(getActivity(), true);
        final CheckBoxPreference enablePass = (CheckBoxPreference) findPreference("password_protection");
        final Preference pass = findPreference("password_set");
        final Preference pass_register = findPreference("password_register");

        final EditText old_password = (EditText) dialogPassword.findViewById(R.id.password_oldpassword);
        final EditText new_password = (EditText) dialogPassword.findViewById(R.id.password_pin);
        final EditText confirm_pass = (EditText) dialogPassword.findViewById(R.id.password_confirm);

        //A new PIN has no old PIN to enter, so hide the old PIN fields
        if(sp.getString("pinValue", "droid_wallet_not_answered**&&").equals("droid_wallet_not_answered**&&")){
            helper.setIsNewPin(true);
            setPinSetterNewPin(dialogPassword);
    	}
        else{
            helper.setIsNewPin(false);
        }
        //request focus based on passwordText
        if(old_password.getVisibility()==View.VISIBLE){
            old_password.requestFocus();
        }
        else{
            new_password.requestFocus();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.pin_setter));
        builder.setView(dialogPassword);

        // Shared by the Cancel button and by back. Only when the dialog was opened from enabling
        // does it undo the half-finished enable by unchecking protection and disabling the two PIN
        // preferences.
        final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

                        @Override
                           public void onClick(DialogInterface dialog,
                                   int which) {
                               getActivity().removeDialog(DIALOG_PASSWORD_SETTING);
                               if(fromEnable==true) {
                                   Toast.makeText(getActivity(), "No PIN set, PIN Protection disabled.", Toast.LENGTH_SHORT).show();
                                   enablePass.setChecked(false);
                                   pass.setEnabled(false);
                                   pass_register.setEnabled(false);

                               }
                           }
                    };

        // Placeholder listener. The real handler is attached to the button after show(), because a
        // builder-set listener would close the dialog even when the PIN is rejected.
        builder.setPositiveButton(getString(R.string.save),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton(getString(R.string.cancel), cancelListener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Back does what Cancel does.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                });

        // getButton returns the positive button only after the dialog has been shown, which is why
        // show() precedes the listener replacement below.
        final AlertDialog dialog = builder.create();
        dialog.show();

        //keeps the dialog open when the PIN is not valid
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PinSetterHelper validates and saves. On success the dialog is removed; on
                // failure it stays open and the toast depends on whether an old PIN was required.
                boolean canSave = helper.startSaveProcess(old_password.getText().toString(), new_password.getText().toString(), confirm_pass.getText().toString());
                if(canSave){
                    getActivity().removeDialog(DIALOG_PASSWORD_SETTING);
                }
                else{
                    if(helper.isNewPin()){
                        Toast.makeText(getActivity(), "Please make sure PIN is 4 digits, and that the two PINs match.", Toast.LENGTH_LONG).show();
                    }
                    else{
                        Toast.makeText(getActivity(), "Please make sure your OLD PIN is Correct, and the NEW PIN is four digits, and that the two NEW PINs match.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        return dialog;
    }
    /**
     * Hides the old-PIN input and its two labels for a first-time PIN. Because the old field is
     * then GONE, focus goes to the new-PIN field.
     */
    public void setPinSetterNewPin(View dialogPassword){
        dialogPassword.findViewById(R.id.password_text_enter_old).setVisibility(View.GONE);
        dialogPassword.findViewById(R.id.password_text_enter_new).setVisibility(View.GONE);
        dialogPassword.findViewById(R.id.password_oldpassword).setVisibility(View.GONE);
    }
    /**
     * Shows "Not Set" when the stored address is null or equals the unset marker string. Otherwise
     * it appends the stored address under the "current" label.
     */
    public void updateEmailMessage(TextView message, String email){
        String eMessage="Not Set";
        if(email==null||email.equals("droid_wallet_not_answered**&&")){

        }
        else{
            eMessage=email;
        }

        message.setText(getActivity().getResources().getString(R.string.pin_register_message)+"\n\n"+getActivity().getResources().getString(R.string.current)+"\n"+eMessage);
    }
    /**
     * The dialog text shows the currently stored recovery address, read with the same unset marker
     * used for the PIN.
     */
    public Dialog createEmailSetter(){
        final Preference pass_register = findPreference("password_register");
        final View dialogEmail = (View) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_email_register, null);
        final EditText input = (EditText) dialogEmail.findViewById(R.id.di_edittext);
        String email_address = sp.getString("email_recovery","droid_wallet_not_answered**&&");
        updateEmailMessage((TextView) dialogEmail.findViewById(R.id.di_message),
                email_address);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.register_title));



        builder.setPositiveButton(getString(R.string.save),
                new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
                          // Three outcomes. Typing the literal word "null" clears the stored
                          // address and shows the unregistered summary. A non-empty address
                          // matching the pattern is saved and marks the preference registered.
                          // Anything else only shows a toast and stores nothing.
                          String e_mail=input.getText().toString();
                          if(e_mail.equals("null")){

                              getActivity().removeDialog(DIALOG_EMAIL_SETTING);
                              SharedPreferences.Editor editor = sp.edit();
                              editor.putString("email_recovery", "droid_wallet_not_answered**&&");
                              editor.commit();
                              Toast.makeText(getActivity(), "Pin Recovery Disabled", Toast.LENGTH_LONG).show();
                              pass_register.setEnabled(true);
                              pass_register.setSummary(R.string.register_summary);
                          }
                          else if(!e_mail.equals("") && checkEmail(e_mail)){

                              getActivity().removeDialog(DIALOG_EMAIL_SETTING);
                              SharedPreferences.Editor editor = sp.edit();
                              editor.putString("email_recovery", e_mail);
                              editor.commit();
                              pass_register.setEnabled(true);
                              pass_register.setSummary(R.string.register_done);
                          }
                          else{
                              Toast.makeText(getActivity(), "Please enter valid E-mail address",
                                      Toast.LENGTH_SHORT).show();
                              }
                    }
                  })
                  .setNegativeButton(R.string.cancel,
                          new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog,
                                       int which) {

                                 getActivity().removeDialog(DIALOG_EMAIL_SETTING);
                              }
                         });
        builder.setView(dialogEmail);
        return builder.create();
    }
    private boolean checkEmail(String email) {
        return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }

    /**
     * Four color-bar styles. The tapped position, 0 to 3, is stored under
     * "filterByDateColorDisplay", and the dialog is removed at once.
     */
    public Dialog createColorViewDialog(){
        int display = sp.getInt("filterByDateColorDisplay",0);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String[] items = {getString(R.string.color_bar_option_expense_type),
                getString(R.string.color_bar_option_equal),
                getString(R.string.color_bar_option_count),
                getString(R.string.color_bar_option_amount)};
        builder.setTitle("Select Color Bar Style:");
        builder.setSingleChoiceItems(items, display,
                (dialog, which) -> {
                    sp.edit().putInt("filterByDateColorDisplay",which).commit();
                    getActivity().removeDialog(DIALOG_COLOR_DISPLAY_FILTER);
                });


        builder.setNegativeButton(R.string.cancel,
                (dialog, which) -> {
                    getActivity().removeDialog(DIALOG_COLOR_DISPLAY_FILTER);
                });
        return builder.create();

    }

    /**
     * Wires the three PIN preferences. Setting the PIN, registering an e-mail, and toggling
     * protection each lead to a dialog or to the PIN entry activity.
     */
    public void setPasswordListener(){
        final CheckBoxPreference enablePass = (CheckBoxPreference) findPreference("password_protection");
        final Preference pass =  findPreference("password_set");
        final Preference pass_register = findPreference("password_register");
        pass.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference p) {

                if(dialogBundle ==null){
                    dialogBundle = new Bundle();
                }

                // false tells the PIN dialog it was opened directly, so cancelling leaves
                // protection untouched.
                dialogBundle.putBoolean("fromenable", false);
                getActivity().showDialog(DIALOG_PASSWORD_SETTING);

                return true;
            }
        });
        pass_register.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference p) {
                getActivity().showDialog(DIALOG_EMAIL_SETTING);
                return true;
            }
        });

        // Returning true from both branches means the checkbox flips right away. Disabling is
        // reverted later in onActivityResult if the PIN check does not return RESULT_OK.
        enablePass.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference pref,
                                              Object newValue) {


                String pinValue = sp.getString("pinValue", "droid_wallet_not_answered**&&");
                if (newValue.equals(true)) {
                    pass.setEnabled(true);
                    pass_register.setEnabled(true);
                    // Enabling with no stored PIN forces the setter dialog with "fromenable" true,
                    // so cancelling it turns protection back off.
                    if (pinValue.equals("droid_wallet_not_answered**&&")) {
                        Toast.makeText(getActivity(),"PIN is not set, please set your PIN now.", Toast.LENGTH_SHORT).show();
                        if(dialogBundle ==null){
                            dialogBundle = new Bundle();
                        }

                        dialogBundle.putBoolean("fromenable", true);
                        getActivity().showDialog(DIALOG_PASSWORD_SETTING);

                    }

                    return true;
                }
                else{
                    Toast.makeText(getActivity(),"You must enter your PIN to Disable PIN protection", Toast.LENGTH_SHORT).show();
                    Intent enter = new Intent(getActivity(), PinEntry.class);
                    enter.putExtra("show_ads", false);
                    // The PIN must be confirmed before protection is removed. The result arrives
                    // in onActivityResult under ENTER_STARRED.
                    startActivityForResult(enter, ENTER_STARRED);
                    return true;
                }

            }

        });
        // Sets the initial enabled state of the PIN setter from the checkbox. Later changes are
        // handled by the listeners above.
        if (enablePass.isChecked()) {
            pass.setEnabled(true);
        } else {
            pass.setEnabled(false);
        }


    }

    public void setCurrencySummary(String text){
        Preference p = findPreference("defaultCurrency");
        p.setSummary("Current currency: "+text);
    }

    //setup default currency preference
    public void defaultCurrencyPreference() {
        // Opens the currency list. Returning false leaves the click unconsumed.
        Preference pr = findPreference("defaultCurrency");
        pr.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                getActivity().showDialog(DIALOG_CURRENCY_SELECTION);
                return false;
            }
        });
    }

    /**
     * Each date preference records its key, title, default and string array in dialogBundle before
     * showing the shared list dialog. Numeric preferences use DIALOG_LIST_PREFERENCE, and the date
     * format uses the text-valued variant.
     */
    public void setupDateOptions(){
        // setup manage months/weeks/days listeners

        Preference startDay = findPreference("defaultDayWeek");
        startDay.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The stored value is a position in R.array.days kept as a string; "0" selects the
                // first entry when nothing is stored.
                createDialogBundle(preference.getKey(),
                        preference.getTitle().toString(), "0", R.array.days, true);
                getActivity().showDialog(DIALOG_LIST_PREFERENCE);
                return true;
            }
        });

        Preference typeDisplay = findPreference("defaultDateDisplay");
        typeDisplay.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The date format is stored as the array's own text rather than a position, so it
                // goes to the non-integer dialog.
                createDialogBundle(preference.getKey(),
                        preference.getTitle().toString(), "MM/dd/yyyy", R.array.datetypes, false);
                getActivity().showDialog(DIALOG_LIST_PREFERENCE_NON_INT);
                return true;
            }
        });

        Preference timeRange = findPreference("defaultTimeRange");
        timeRange.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Log.d("DW","Clicked Date Range: " + preference.getKey()+ " "+ preference.getTitle().toString());
                createDialogBundle(preference.getKey(),
                        preference.getTitle().toString(), "4", R.array.time_intervals, false);
                getActivity().showDialog(DIALOG_LIST_PREFERENCE);
                return true;
            }
        });

        Preference weekOffset = findPreference("defaultWeekOffset");
        weekOffset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                createDialogBundle(preference.getKey(),
                        preference.getTitle().toString(), "0", R.array.week_offsets, true);
                getActivity().showDialog(DIALOG_LIST_PREFERENCE);
                return true;
            }
        });


        Preference dayOffset = findPreference("defaultDayOffset");
        dayOffset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                createDialogBundle(preference.getKey(),
                        preference.getTitle().toString(), "0", R.array.day_offsets, true);
                getActivity().showDialog(DIALOG_LIST_PREFERENCE);
                return false;
            }
        });



    }

    /**
     * The default pie chart is stored as a position string in R.array.chart_types, using the same
     * numeric list dialog.
     */
    public void setupChartOptions(){
        Preference pieChart = findPreference("pref_pie_default_chart");
        pieChart.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                createDialogBundle(preference.getKey(),
                        preference.getTitle().toString(), "0", R.array.chart_types, false);
                getActivity().showDialog(DIALOG_LIST_PREFERENCE);
                return true;
            }
        });

    }

    /**
     * All list-preference dialogs share dialogBundle, so each click overwrites the key, title,
     * default and array id before showing. Both buttons and back remove the dialog, so the next
     * show rebuilds it from the new values.
     */
    public void createDialogBundle(String key, String header, String defValue, int arrayId, boolean isIntVal){
        if(dialogBundle==null){
            dialogBundle=new Bundle();
        }
        dialogBundle.putString("prefkey", key);
        dialogBundle.putString("header", header);
        dialogBundle.putString("default", defValue);
        dialogBundle.putInt("id", arrayId);
        dialogBundle.putBoolean("reset", isIntVal);
    }

    /**
     * Reads the parameters that createDialogBundle stored. The preference holds a position as a
     * string, so with default "4" and nothing stored, the fifth entry of the array starts checked.
     */
    public Dialog createStringValueListPreferenceDialog() {
        if(dialogBundle==null){
            dialogBundle=new Bundle();
        }
        String prefKey = dialogBundle.getString("prefkey");
        String header = dialogBundle.getString("header");
        String def = dialogBundle.getString("default");

        // The stored text must parse as an integer, because it becomes the checked index of the
        // list.
        int index= Integer.parseInt(sp.getString(prefKey, def));


        int arrayId = dialogBundle.getInt("id");
        String[] items = getResources().getStringArray(arrayId);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(header);
        dialogBuilder.setSingleChoiceItems(items, index, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int option) {

                // Saves the tapped position as a string, for example "2". The preference stays a
                // String for this family of settings.
                sp.edit().putString(prefKey, Integer.toString(option)).commit();
                getActivity().removeDialog(DIALOG_LIST_PREFERENCE);

            }
        });

        dialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                getActivity().removeDialog(DIALOG_LIST_PREFERENCE);
            }
        });
        // Back also removes the dialog, so reopening rebuilds it with the latest dialogBundle
        // contents.
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                getActivity().removeDialog(DIALOG_LIST_PREFERENCE);
            }
        });

        return dialogBuilder.create();
    }

    /**
     * For preferences whose value is the item text itself. The stored string is matched against
     * the array to find the checked row.
     */
    public Dialog createStringValueListPreferenceDialogNonInteger() {
        if(dialogBundle==null){
            dialogBundle=new Bundle();
        }
        String prefKey = dialogBundle.getString("prefkey");
        String header = dialogBundle.getString("header");
        String def = dialogBundle.getString("default");
        int arrayId = dialogBundle.getInt("id");
        String storedValue = sp.getString(prefKey,def);

        final String[] items = getResources().getStringArray(arrayId);

        // A linear search for the stored text. If nothing matches, including when the default is
        // not an array entry, the first row is checked.
        int index=0;
        for(int i=0;i<items.length;i++){
            if(items[i].equals(storedValue)){
                index=i;
                break;
            }
        }



        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(header);
        dialogBuilder.setSingleChoiceItems(items, index, new DialogInterface.OnClickListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onClick(DialogInterface dialogInterface, int option) {

                getActivity().removeDialog(DIALOG_LIST_PREFERENCE_NON_INT);
                // Stores the selected text itself, not its position.
                sp.edit().putString(prefKey, items[option]).commit();
            }
        });

        dialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                getActivity().removeDialog(DIALOG_LIST_PREFERENCE_NON_INT);
            }
        });

        return dialogBuilder.create();

    }

    /**
     * Rebuilds the currency list in the same order as createLocalesCurrencyDialog, so a position
     * saved from that dialog maps back to the same locale. Position 0 is always the US locale
     * because it is added first.
     */
    public static Locale getLocaleForDefaultCurrency(Context context, int sharedPrefCurrencyIndex){
        Locale[] mLocals = Locale.getAvailableLocales();
        ArrayList<Locale> setLocationList = new ArrayList<>();
        ArrayList<String> currencies = new ArrayList<>();

        // Any locale whose currency code equals the Indian code is represented by the en-IN locale
        // rather than by the locale found.
        Currency mINCurrency = Currency.getInstance(new Locale("en","IN"));

        currencies.add(Currency.getInstance(Locale.US).getCurrencyCode());
        setLocationList.add(Locale.US);

        // Each currency code is kept once, at the position where it first appears. Locales whose
        // currency cannot be resolved throw and are skipped by the empty catch.
        for(Locale locale : mLocals){

            try{
                String code = Currency.getInstance(locale).getCurrencyCode();
                if(code==mINCurrency.getCurrencyCode() && !currencies.contains(mINCurrency.getCurrencyCode())){
                    currencies.add(mINCurrency.getCurrencyCode());
                    setLocationList.add(new Locale("en","IN"));
                }
                else if(!currencies.contains(code)){
                    currencies.add(code);
                    setLocationList.add(locale);
                }
            }
            catch(Exception exception){

            }
        }

        // Appends any currency from defaultLocations that no available locale supplied, at the end
        // of the list.
        for(int i=0;i<defaultLocations.length;i++){
            String code = Currency.getInstance(defaultLocations[i]).getCurrencyCode();
            if(!currencies.contains(code)){
                Log.d("Settings", "doesn't have it in there.");
                currencies.add(code);
                setLocationList.add(defaultLocations[i]);
            }

        }

        // An index past the end of the list, for example 120 when the device yields 100
        // currencies, throws and lands in the catch. The catch stores 0, warns the user and
        // returns the US locale.
        try{
            return setLocationList.get(sharedPrefCurrencyIndex);
        }
        catch(Exception exception){
            Log.d("Settings", "Error getting default currency...reset "+ exception.getMessage());
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("defaultCurrencyCode", 0).commit();
            Toast.makeText(context, "Error getting Currency code, currency reset to default.  Please change in Settings.",Toast.LENGTH_LONG).show();
            return setLocationList.get(0);
        }

    }

    /**
     * Builds three parallel lists with the same rules as getLocaleForDefaultCurrency: codes for
     * de-duplication, locales for lookup, and labels of the form symbol, " - ", code. Keeping both
     * builders in step keeps stored positions valid.
     */
    public Dialog createLocalesCurrencyDialog(){
        ArrayList<String> currencyLabels = new ArrayList<>();
        ArrayList<String> currencies = new ArrayList<>();
        ArrayList<Locale> setLocationList = new ArrayList<>();
        Locale[] mLocals = Locale.getAvailableLocales();

        Currency mINCurrency = Currency.getInstance(new Locale("en", "IN"));
        Currency mUSCurrency = Currency.getInstance(Locale.US);
        String usCode = mUSCurrency.getCurrencyCode();

        currencies.add(usCode);
        setLocationList.add(Locale.US);
        currencyLabels.add(mUSCurrency.getSymbol()+" - "+usCode);

        for(Locale locale : mLocals){
            try{
                Currency mNewCurrency = Currency.getInstance(locale);
                String code = Currency.getInstance(locale).getCurrencyCode();
                if(code==mINCurrency.getCurrencyCode() && !currencies.contains(mINCurrency.getCurrencyCode())){
                    currencyLabels.add(mINCurrency.getSymbol()+" - "+mINCurrency.getCurrencyCode());
                    currencies.add(mINCurrency.getCurrencyCode());
                    setLocationList.add(new Locale("en","IN"));
                }
                else if(!currencies.contains(code)){
                    currencyLabels.add(mNewCurrency.getSymbol()+" - "+code);
                    setLocationList.add(locale);
                    currencies.add(code);

                }
            }
            catch(Exception exception){

            }
        }
        for(int i=0;i<defaultLocations.length;i++){
            Currency mNewCurrency = Currency.getInstance(defaultLocations[i]);
            String code = mNewCurrency.getCurrencyCode();
            if(!currencies.contains(code)){
                currencyLabels.add(mNewCurrency.getSymbol()+" - "+code);
                currencies.add(code);
                setLocationList.add(defaultLocations[i]);
            }
        }


        final String[] items = currencyLabels.toArray(new String[currencyLabels.size()]);
        final Locale[] setLocationArray = setLocationList.toArray(new Locale[setLocationList.size()]);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(R.string.select_currency);

        // The stored position is used directly as the checked row, so it must stay consistent with
        // the list order built above.
        int i = sp.getInt("defaultCurrencyCode", 0);

        dialogBuilder.setSingleChoiceItems(items, i, new DialogInterface.OnClickListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onClick(DialogInterface dialogInterface, int option) {

                getActivity().removeDialog(DIALOG_CURRENCY_SELECTION);

                // Stores the list position, not the currency code, then refreshes the summary from
                // the locale at that same position.
                sp.edit().putInt("defaultCurrencyCode", option).commit();
                Log.d("Settings","locale : "+ setLocationArray[option]);
                Currency mNewCurrency = Currency.getInstance(setLocationArray[option]);
                setCurrencySummary(mNewCurrency.getSymbol());

            }
        });

        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                getActivity().removeDialog(DIALOG_CURRENCY_SELECTION);
            }
        });

        return dialogBuilder.create();
    }

    /**
     * Both entries open ManageCategories with request code 12345. "t_type" is 1 for income and 0
     * for expense. The only handling of that result here is the RESULT_BACK branch of
     * onActivityResult.
     */
    public void createCategoriesPreferences() {
        Preference incomCats = findPreference("manage_income");
        incomCats.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(getActivity(), ManageCategories.class);
                i.putExtra("t_type", 1);
                startActivityForResult(i, 12345);
                return true;
            }
        });

        Preference expCats = findPreference("manage_expense");
        expCats.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(getActivity(), ManageCategories.class);
                i.putExtra("t_type", 0);
                startActivityForResult(i, 12345);
                return true;
            }
        });
    }
    /**
     * Fixes the orientation to NOSENSOR. The unblock call restores SENSOR rotation.
     */
    public void blockScreenChange(){
        getActivity().setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    }
    public void unblockScreenChange(){
        getActivity().setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * A negative number only refreshes the summary from the stored threshold (default 5). Zero or
     * more is saved first. For example -1 with 5 stored shows "Save after every 5 transaction(s)",
     * and 0 shows the disabled text.
     */
    public void setAutoPreferenceSummary(int number) {
        int storedThreshold=sp.getInt("when_to_auto_save_preference", 5);
        if(number>=0){
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("when_to_auto_save_preference", number);
            editor.commit();
        }
        else{
            number=storedThreshold;
        }

        Preference p=findPreference("autoexportpreference");
        if(number==0){
            p.setSummary("Current: " + getResources().getString(R.string.disabled));
        }
        else{
            p.setSummary("Current: " + "Save after every "+number+" transaction(s).");
        }
    }


    /**
     * Shows a spinner while the folder listing loads asynchronously, then either opens the file
     * chooser or shows an error toast. The spinner is removed on both paths.
     */
    public void restoreFromDropBowListener(){
        Preference restore = findPreference("dropboxRestore");
        restore.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (mDropBoxHelper == null) {
                    mDropBoxHelper = new DropBoxHelperV2(getActivity());
                }
                getActivity().showDialog(DIALOG_DOWNLOADING_LIST_DROP_BOX);

                mDropBoxHelper.loadDropBoxFileList(new ListFolderTask.Callback() {
                    @Override
                    public void onDataLoaded(ListFolderResult result) {
                        getActivity().removeDialog(DIALOG_DOWNLOADING_LIST_DROP_BOX);
                        // The result must be stored in the helper before the list dialog is shown,
                        // because createListOfFilesForDropBoxDownloadDialog reads it from there.
                        mDropBoxHelper.setFolderResult(result);
                        getActivity().showDialog(DIALOG_SHOW_DROP_BOX_LIST_FILES);
                    }

                    @Override
                    public void onError(Exception e) {
                        getActivity().removeDialog(DIALOG_DOWNLOADING_LIST_DROP_BOX);
                        Toast.makeText(getActivity(), "Error Loading List.", Toast.LENGTH_SHORT).show();
                    }
                });

                return false;
            }
        });
    }

    /**
     * The three Dropbox actions are usable only while the helper reports a token.
     */
    public void enableDisableDropBoxSettings(){
        if(mDropBoxHelper==null){
            mDropBoxHelper=new DropBoxHelperV2(getActivity());
        }

        Preference upload = findPreference("dropboxSync");
        Preference restore = findPreference("dropboxRestore");
        Preference autoUpload = findPreference("autoDropBoxUpload");

        if(mDropBoxHelper.hasToken()){
            upload.setEnabled(true);
            restore.setEnabled(true);
            autoUpload.setEnabled(true);
        }
        else{
            upload.setEnabled(false);
            restore.setEnabled(false);
            autoUpload.setEnabled(false);
        }
    }
    /**
     * Link starts the helper's OAuth2 flow. Unlink disconnects, resets the stored download time to
     * -1 and refreshes the summaries and enabled states at once.
     */
    public void setDropBoxLinkAndUnlink(){
        Preference linkAccount = findPreference("dropBoxLink");
        Preference unLinkAccount = findPreference("dropBoxUnLink");

        linkAccount.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if(mDropBoxHelper==null){
                    mDropBoxHelper=new DropBoxHelperV2(getActivity());
                }
                // Nothing is refreshed here. The screen updates later, when onResume or the 1234
                // request code calls the refresh methods.
                mDropBoxHelper.startOAuth2Authentication(null);
                return false;
            }
        });
        unLinkAccount.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if(mDropBoxHelper==null){
                    mDropBoxHelper=new DropBoxHelperV2(getActivity());
                }
                mDropBoxHelper.disconnect();

               PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                        .putInt("drop_box_download_time", -1).commit();
                setDropBoxPreferenceSummary();
                enableDisableDropBoxSettings();
                return false;
            }
        });

        Preference help = findPreference("dropBoxHelp");
        help.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                getActivity().showDialog(SHOW_DROP_BOX_SETTINGS_HELP);
                return false;
            }
        });
    }

    /**
     * With a token, the summaries describe upload and download, the link summary shows the account
     * id, and only Unlink is enabled. Without one, both actions ask the user to link, and only
     * Link is enabled.
     */
    public void setDropBoxPreferenceSummary(){
        Log.d("DW","set drop box preference.");
        if(mDropBoxHelper==null){
            mDropBoxHelper=new DropBoxHelperV2(getActivity());
        }
        Preference autoUpload = findPreference("autoDropBoxUpload");
        Preference upload = findPreference("dropboxSync");
        Preference restore = findPreference("dropboxRestore");
        Preference linkAccount = findPreference("dropBoxLink");
        Preference unLinkAccount = findPreference("dropBoxUnLink");

        if(mDropBoxHelper.hasToken()){
            upload.setSummary(getString(R.string.upload_drop_box_summary));
            restore.setSummary(getString(R.string.download_drop_box_summary));
            linkAccount.setSummary(getString(R.string.link_account_title)+" "+mDropBoxHelper.getUserId());
            linkAccount.setEnabled(false);
            unLinkAccount.setEnabled(true);

        }
        else{
            upload.setSummary(getString(R.string.link_drop_box));
            restore.setSummary(getString(R.string.link_drop_box));
            linkAccount.setSummary(getString(R.string.link_summary_drop_box));
            linkAccount.setEnabled(true);
            unLinkAccount.setEnabled(false);
        }
    }

    /**
     * Reads the file name chosen in createOverwriteDropBoxFilesDialog. An empty name shows a toast
     * and returns no dialog.
     */
    public Dialog createConfirmDropBoxOverwriteDialog(){
        String name = dialogBundle.getString("name");
        if(name!=null  && name.equals("")){
            Toast.makeText(getActivity(), "No File Selected.", Toast.LENGTH_LONG).show();
            return null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Confirm Upload");
        builder.setMessage("You are about to upload the file:\n"+name+"\nThis will overwrite the contents of the existing file.  Do you wish to continue?")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().removeDialog(DIALOG_CONFIRMED_OVERWRITE_DROP_BOX);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        getActivity().removeDialog(DIALOG_CONFIRMED_OVERWRITE_DROP_BOX);
                    }
                });
        return builder.create();
    }

    /**
     * Lists the names stored under "names" with nothing pre-selected. A tap records the name, and
     * Upload moves on to the confirmation dialog.
     */
    public Dialog createOverwriteDropBoxFilesDialog(){
        final String[] items = dialogBundle.getStringArray("names");


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Choose Drop Box File to Overwrite");
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String name = items[which];
                if(dialogBundle==null){
                    dialogBundle = new Bundle();
                }
                else{
                    // Clearing wipes every other key in the shared bundle, such as "flag" or
                    // "prefkey", so only the chosen "name" survives.
                    dialogBundle.clear();
                }

                dialogBundle.putString("name", name);
            }
        });

        builder.setPositiveButton(R.string.upload, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                getActivity().removeDialog(DIALOG_OVERWRITE_DROP_BOX_FILES);
                getActivity().showDialog(DIALOG_CONFIRMED_OVERWRITE_DROP_BOX);
            }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                getActivity().removeDialog(DIALOG_OVERWRITE_DROP_BOX_FILES);
            }
        });

        return builder.create();

    }

    /**
     * Row labels come from the entry names in the listing stored by the restore listener. Tapping
     * records a name, and Download opens the import warning, which reads that name.
     */
    public Dialog createListOfFilesForDropBoxDownloadDialog(){
        final ListFolderResult folderResult = mDropBoxHelper.getFolderResult();
        // An empty folder gives an empty list with no rows to pick.
        final String[] mItems = new String[folderResult.getEntries().size()];
        for(int i=0;i<folderResult.getEntries().size();i++){
            mItems[i] = folderResult.getEntries().get(i).getName();
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Choose Drop Box File to Overwrite");
        builder.setSingleChoiceItems(mItems, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String name = mItems[which];
                if(dialogBundle==null){
                    dialogBundle = new Bundle();
                }
                else{
                    dialogBundle.clear();
                }

                dialogBundle.putString("name", name);
            }
        });

        builder.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                getActivity().removeDialog(DIALOG_SHOW_DROP_BOX_LIST_FILES);
                getActivity().showDialog(DIALOG_IMPORT_DROP_BOX_FILE);
            }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                getActivity().removeDialog(DIALOG_SHOW_DROP_BOX_LIST_FILES);
            }
        });

        return builder.create();

    }

    /**
     * Reuses the export dialog layout; its overwrite controls are hidden below.
     */
    public Dialog createDropBoxUploadFileInputDialog(){
        View dialogView = (View) LayoutInflater.from(
                getActivity()).inflate(R.layout.dialog_exporter,
                null);
        final EditText input = (EditText) dialogView.findViewById(R.id.di_edittext);

        input.setHint("droidWalletDropBoxFile");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        //setting up title
        builder.setTitle(R.string.upload_drop_box_title);

        //setting up Layout and Buttons
        builder.setPositiveButton(R.string.upload, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // An empty field falls back to the hint's default name, so the upload always has a
                // file name.
                String input_name=input.getText().toString();
                if(input_name.equals("")){
                    input_name="droidWalletDropBoxFile";
                }
                // The name reserved for automatic uploads is refused so that a manual upload
                // cannot replace it.
                if(input_name.equals("autoDroidWalletDropBoxFile")){
                    Toast.makeText(getActivity(), "Data NOT saved, filename selected is same as auto saved file.", Toast.LENGTH_SHORT).show();
                }
                else {
                    // The non-cancelable spinner stays until the upload callback reports success
                    // or an error. Both paths remove it.
                    getActivity().showDialog(DIALOG_UPLOADING_TO_DROP_BOX);
                    mDropBoxHelper.startUploadToDropBox(getActivity(), new UploadTask.Callback() {
                        @Override
                        public void onUploadComplete(FileMetadata result) {
                            getActivity().removeDialog(DIALOG_UPLOADING_TO_DROP_BOX);
                            if(null!=result) {
                                Toast.makeText(getActivity(), "Successfully uploaded Database File:\n" + result.getName()+"\nto your Drop Box Account.", Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            getActivity().removeDialog(DIALOG_UPLOADING_TO_DROP_BOX);
                            Toast.makeText(getActivity(), "Error Uploading File:\n", Toast.LENGTH_LONG).show();
                        }
                    }, input_name);

                }


            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().removeDialog(DIALOG_UPLOAD_TO_DROP_BOX_INPUT);

            }
        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        getActivity().removeDialog(DIALOG_UPLOAD_TO_DROP_BOX_INPUT);
                    }

                });


        // The overwrite button and its warning exist in the shared layout but have no role in an
        // upload, so they are hidden.
        Button overwriteButton = (Button) dialogView.findViewById(R.id.overwrite);
        TextView overwriteWarning = (TextView) dialogView.findViewById(R.id.overwrite_warning);
        overwriteButton.setVisibility(View.GONE);
        overwriteWarning.setVisibility(View.GONE);
        builder.setView(dialogView);

        return builder.create();
    }

    /**
     * Without a token the click does nothing. The preference is also disabled in that state by
     * enableDisableDropBoxSettings.
     */
    public void syncToDropBoxListener(){
        Preference uploadToDropBox = findPreference("dropboxSync");
        uploadToDropBox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if(mDropBoxHelper.hasToken()){
                    getActivity().showDialog(DIALOG_UPLOAD_TO_DROP_BOX_INPUT);
                }

                return false;
            }
        });

    }




    /**
     * The slider runs from 0 to 50 transactions, where 0 means disabled. It starts at the stored
     * threshold (default 5), and its label is set once here because setProgress on an unchanged
     * value may not fire the listener.
     */
    public Dialog createAutoSaveChangerDialog(){
        View dialogSeekBar = (View) LayoutInflater.from(
                getActivity()).inflate(R.layout.dialog_auto_save_changer,
                null);
        final SeekBar bar = (SeekBar) dialogSeekBar.findViewById(R.id.seeker);
        final TextView seekvalue = (TextView) dialogSeekBar.findViewById(R.id.seek_value);
        bar.setMax(50);
        bar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser){
                if(progress==0){
                    seekvalue.setText(getActivity(). getResources().getString(R.string.dialog_auto_current_value_start)+" "+getActivity().getResources().getString(R.string.disabled));
                }
                else{
                    seekvalue.setText(getActivity().getResources().getString(R.string.dialog_auto_current_value_start)+" "+progress+" "+ getActivity().getResources().getString(R.string.transactions));
                }

            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        int progress = sp.getInt("when_to_auto_save_preference", 5);
        bar.setProgress(progress);
        if(progress==0){
            seekvalue.setText(getActivity().getResources().getString(R.string.dialog_auto_current_value_start)+" "+getActivity().getResources().getString(R.string.disabled));
        }
        else{
            seekvalue.setText(getActivity().getResources().getString(R.string.dialog_auto_current_value_start)+" "+progress+" "+ getActivity().getResources().getString(R.string.transactions));

        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        //setting up title
        builder.setTitle(R.string.dialog_auto_save_title);
        //setting up Layout and Buttons
        builder.setPositiveButton(R.string.change, (dialog, which) -> {
            getActivity().removeDialog(DIALOG_AUTO_SAVE_CHANGER);
            // Saves the slider value and refreshes the summary. A value of 0 stores the threshold
            // that checkAutoExport treats as disabled.
            setAutoPreferenceSummary(bar.getProgress());
            if(bar.getProgress()==0){
                Toast.makeText(getActivity(),"Database auto export: disabled", Toast.LENGTH_SHORT).show();
            }
            else{
                Toast.makeText(getActivity(),"Database auto exports to SD Card after every "+bar.getProgress()+" transaction(s)", Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> getActivity().removeDialog(DIALOG_AUTO_SAVE_CHANGER))
                .setView(dialogSeekBar);

        return builder.create();
    }


    /**
     * Shows the selected file name in the warning. OK starts ImportDatabaseTask for that file, and
     * Cancel clears the selection so a later flow starts empty.
     */
    public Dialog createImportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.import_db)
                .setMessage("You are about to Import database file: \""+dbporter.getMFile()+"\".  This will erase ALL CURRENT INFORMATION! Are you sure you want to Import this Database?")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().removeDialog(DIALOG_IMPORT);
                        blockScreenChange();
                        // The task is started with execute(), and the orientation is unlocked
                        // right after that call returns.
                        dbporter.new ImportDatabaseTask(getActivity(),dbporter.getMFile()).execute();
                        unblockScreenChange();

                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        getActivity().removeDialog(DIALOG_IMPORT);
                        dbporter.setMFile(null);
                    }
                });
        return builder.create();
    }

    public Dialog createExportDialog(){
        View dialogView = (View) LayoutInflater.from(
                getActivity()).inflate(R.layout.dialog_exporter,
                null);
        final EditText input = (EditText) dialogView.findViewById(R.id.di_edittext);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        //setting up title
        builder.setTitle(R.string.export_db);
        //setting up Layout and Buttons
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                String input_name=input.getText().toString();
                // Two names are refused: an empty one, and the name reserved for the automatic
                // backup. In both cases the dialog stays and nothing is written.
                if(input_name.equals("")){
                    Toast.makeText(getActivity(), "Database NOT saved, Please enter a filename.", Toast.LENGTH_SHORT).show();
                }
                else
                    if(input_name.equals("autosaveDroidwallet")){
                        Toast.makeText(getActivity(), "Database NOT saved, filename selected is same as auto saved file.", Toast.LENGTH_SHORT).show();
                    }
                else{
                        getActivity().removeDialog(EXPORT);

                        // Exports under the typed name. dbporter appends the extension and
                        // location.
                        dbporter.new ExportDatabaseTask(getActivity(), input_name, true).execute();

                }

            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().removeDialog(EXPORT);
                dbporter.setMFile(null);
            }
        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        getActivity().removeDialog(EXPORT);
                        dbporter.setMFile(null);
                    }

                });


        Button overwriteButton = (Button) dialogView.findViewById(R.id.overwrite);
        overwriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks for existing files with false and opens the file picker in overwrite mode
                // (flag 1). "showauto" false is passed to OnlyDB for the listing.
                if(dbporter.areThereFiles(false)){
                    getActivity().removeDialog(EXPORT);
                    if(dialogBundle==null){
                        dialogBundle = new Bundle();
                    }
                    dialogBundle.putInt("flag", 1);
                    dialogBundle.putBoolean("showauto", false);
                    getActivity().showDialog(SELECT_FILE_SETTINGS);
                }
                else{
                    Toast.makeText(getActivity(), "No Files Found!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setView(dialogView);

        return builder.create();
    }

    /**
     * Lists database files in the app's external files directory and strips the extension for
     * display, so "budget.dw.db" shows as "budget". "flag" sets the title word: 0 IMPORT, 1
     * OVERWRITE, 2 DELETE, anything else GO.
     */
    public Dialog createFileSelection(){
        int flag = dialogBundle.getInt("flag");
        boolean showAutoSave = dialogBundle.getBoolean("showauto");

        File dbFile = getActivity().getExternalFilesDir(null);
        dbFile.mkdir();

        // OnlyDB receives the extension, the auto-save file name and the "showauto" flag, which
        // together decide which files are listed.
        String[] mItems = dbFile.list(new OnlyDB(dbporter.getExt(), dbporter.getAutoName()+dbporter.getExt(),showAutoSave));
        for (int i=0; i<mItems.length; i++)
        {
            mItems[i] = mItems[i].replace(dbporter.getExt(), "");
        }

        String type;
        if(flag==0){
            type="IMPORT";
        }
        else{
            if(flag==1){
                type="OVERWRITE";
            }
            else if(flag==2){
                type="DELETE";
            }
            else{
                type="GO";
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select a *.db file to "+type);
        builder.setSingleChoiceItems(mItems, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The stripped name becomes the selected file. Import then goes straight to its
                // own confirmation, while overwrite and delete store type and name for the shared
                // OK/Cancel dialog.
                if(mItems[which]!=null){
                    dbporter.setMFile(mItems[which]);
                }
                if(dbporter.getMFile()!=null){
                    getActivity().removeDialog(SELECT_FILE_SETTINGS);

                    if(flag==0){
                        getActivity().showDialog(DIALOG_IMPORT);
                    }
                    else{
                        if(flag==1){
                            dialogBundle.putInt("flag", flag);
                            dialogBundle.putString("type", "Overwrite");
                            dialogBundle.putString("name", dbporter.getMFile());
                            getActivity().showDialog(OK_CANCEL_OPTION);

                        }
                        else if(flag==2){
                            dialogBundle.putInt("flag", flag);
                            dialogBundle.putString("type", "Delete");
                            dialogBundle.putString("name", dbporter.getMFile());
                            getActivity().showDialog(OK_CANCEL_OPTION);
                        }
                    }
                }
                else{
                    Toast.makeText(getActivity(), "Please make sure to select a file!", Toast.LENGTH_LONG).show();
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().removeDialog(SELECT_FILE_SETTINGS);
                dbporter.setMFile(null);
            }
        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        getActivity().removeDialog(SELECT_FILE_SETTINGS);
                        dbporter.setMFile(null);
                    }
                });
        return builder.create();
    }

    /**
     * Wording depends on "flag". For flag 2 and name "budget" the title reads "Delete file:
     * budget" and the message asks "Are you sure you want to Delete this File?". Flag 3 refers to
     * a folder instead.
     */
    public Dialog createOkCancelDialog(){
        final int flag = dialogBundle.getInt("flag");
        String type = dialogBundle.getString("type");
        final String name = dialogBundle.getString("name");
        String firstMessage;
        String secondMessage;
        if(flag==3){
            firstMessage=" contents of folder: ";
            secondMessage = " the contents of this Folder?";

        }
        else{
            firstMessage=" file: ";
            secondMessage = " this File?";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(type+firstMessage+name);
        builder.setMessage("Are you sure you want to "+type+secondMessage);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().removeDialog(OK_CANCEL_OPTION);
                // Flag 1 re-exports under the existing name, flag 3 converts to CSV into the
                // chosen folder and then resets it, and flag 2 deletes the named file.
                if(flag==1){
                    blockScreenChange();//prevent screen changes
                    dbporter.new ExportDatabaseTask(getActivity(), name, true).execute();
                    unblockScreenChange();//unblock screen changes
                }
                else if(flag==3){
                    blockScreenChange();
                    dbporter.new ConvertToCsvTask(getActivity()).execute(null,null,null);
                    unblockScreenChange();
                    dbporter.resetMFolder();
                }
                else if(flag==2){
                    dbporter.deleteFile(name);
                }
            }
        })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        getActivity().removeDialog(OK_CANCEL_OPTION);

                    }

                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        getActivity().removeDialog(OK_CANCEL_OPTION);

                    }
                });
        return builder.create();
    }

    /**
     * Collects a folder name for the CSV output. The hint shows the last folder held by dbporter,
     * if there is one.
     */
    public Dialog createCSVDialog(){
        View dialogView = (View) LayoutInflater.from(
                getActivity()).inflate(R.layout.dialog_csv,
                null);
        final EditText input = (EditText) dialogView.findViewById(R.id.di_edittext);
        final Button overwriteButton = (Button) dialogView.findViewById(R.id.overwrite);
        if(dbporter.getMFolder()!=null){
            input.setHint(dbporter.getMFolder());
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        //setting up title
        builder.setTitle("Save DB To CSV Files");
        //setting up Layout and Buttons
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                String input_name=input.getText().toString();
                if(input_name.equals("")){
                    Toast.makeText(getActivity(), "CSV Spreadsheet NOT saved, Please enter a filename.", Toast.LENGTH_SHORT).show();
                }
                else{
                    Log.d("Settings","remove csv");

                    getActivity().removeDialog(CSV_DIALOG);
                    // The folder is recorded before the existence check. An existing folder goes
                    // through the flag 3 overwrite confirmation, and a new one starts the
                    // conversion directly.
                    dbporter.setMFolder(input_name);
                    if(dbporter.MFolderExists()){

                        if(dialogBundle==null){
                            dialogBundle = new Bundle();
                        }
                        dialogBundle.putInt("flag", 3);
                        dialogBundle.putString("type", "Overwrite");
                        dialogBundle.putString("name", dbporter.getMFolder());
                        getActivity().showDialog(OK_CANCEL_OPTION);
                    }else{
                        blockScreenChange();
                        dbporter.new ConvertToCsvTask(getActivity()).execute(null,null,null);
                        unblockScreenChange();

                    }

                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().removeDialog(CSV_DIALOG);
                dbporter.resetMFolder();
            }
        });


        overwriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only offered when folders exist. It opens the folder picker, which continues
                // into the same flag 3 confirmation.
                if(dbporter.areThereFolders()){
                    getActivity().removeDialog(CSV_DIALOG);
                    getActivity().showDialog(CSV_SELECTED_DIALOG);
                }
                else{
                    Toast.makeText(getActivity(), "No Files Found!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                getActivity().removeDialog(CSV_DIALOG);
            }

        });
        builder.setView(dialogView);
        return builder.create();
    }

    /**
     * Lists the subdirectories of dbporter's folder location, creating the location first so the
     * listing has a directory to read.
     */
    public Dialog createFolderSelectionDialog(){
        File folderLocation = new File(dbporter.getFolderLocation());
        folderLocation.mkdir();

        FileFilter filter = new FileFilter(){
            @Override
            public boolean accept(File candidate){
                return candidate.isDirectory();
            }
        };
        File[] array=folderLocation.listFiles(filter);
        int length = array.length;
        final String[] mItems=new String[length];

        for(int i=0;i<length;i++){
            mItems[i]=array[i].getName();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select a Folder for the CSV Files:");
        builder.setSingleChoiceItems(mItems, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The picked folder name becomes dbporter's folder, and the OK/Cancel dialog
                // confirms overwriting its contents.
                dbporter.setMFolder(mItems[which]);
                if(dbporter.getMFolder()!=null){
                    getActivity().removeDialog(CSV_SELECTED_DIALOG);

                    if(dialogBundle==null){
                        dialogBundle = new Bundle();
                    }
                    dialogBundle.putInt("flag", 3);
                    dialogBundle.putString("type", "Overwrite");
                    dialogBundle.putString("name", dbporter.getMFolder());
                    getActivity().showDialog(OK_CANCEL_OPTION);
                }
                else{
                    Toast.makeText(getActivity(), "Please make sure to select a folder!", Toast.LENGTH_LONG).show();
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().removeDialog(CSV_SELECTED_DIALOG);
                dbporter.resetMFolder();
            }
        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        getActivity().removeDialog(CSV_SELECTED_DIALOG);

                    }
                });
        return builder.create();
    }

    public void createDBpreferences(){
        // -1 only refreshes the auto-save summary from the stored threshold without saving
        // anything.
        setAutoPreferenceSummary(-1);

        //creates the external files directory
        File path = getActivity().getExternalFilesDir(null);
        // mkdir returns false if the directory already exists, so only an exception is logged.
        try{
            path.mkdir();
        }
        catch(Exception e){
            Log.d("DW", e.getMessage());
        }

        Preference auto=findPreference("autoexportpreference");


        auto.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                getActivity().showDialog(DIALOG_AUTO_SAVE_CHANGER);
                return false;
            }
        });

        Preference exportPref=findPreference("exportDb");
        exportPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                getActivity().showDialog(EXPORT);
                return true;
            }
        });

        Preference importPref = findPreference("importDb");
        importPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Import and delete both list files with true, including the auto-save file, and
                // differ only by the flag (0 or 2) read by createFileSelection.
                if(dbporter.areThereFiles(true)){
                    if(dialogBundle==null){
                        dialogBundle = new Bundle();
                    }
                    dialogBundle.putInt("flag", 0);
                    dialogBundle.putBoolean("showauto", true);
                    getActivity().showDialog(SELECT_FILE_SETTINGS);
                }
                else{
                    Toast.makeText(getActivity(), "No files to Import.", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

        Preference deletePref = findPreference("deleteDb");
        deletePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if(dbporter.areThereFiles(true)){
                    if(dialogBundle==null){
                        dialogBundle = new Bundle();
                    }
                    dialogBundle.putInt("flag", 2);
                    dialogBundle.putBoolean("showauto", true);
                    getActivity().showDialog(SELECT_FILE_SETTINGS);
                }
                else{
                    Toast.makeText(getActivity(), "No files to Delete.", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

        Preference csv = findPreference("csvDb");
        csv.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Log.d("Settings","show csv dialog");
                getActivity().showDialog(CSV_DIALOG);
                return true;
            }
        });
    }

    /**
     * Maps a dialog id to a new Dialog. Ids 19, 20, 21, 22 and 23 are handled by their literal
     * values, and an unknown id returns null.
     */
    public Dialog onCreateDialog(int id) {

        switch (id) {

            case SHOW_THEME_DIALOG:
                return createThemeDialog();
            case SHOW_ANIMATION_DIALOG:
            // Id 41 shares the animation picker with SHOW_ANIMATION_DIALOG.
            case 41:
                return showAnimationDialog();
            case OK_CANCEL_OPTION:
                return createOkCancelDialog();
            case DIALOG_AUTO_SAVE_CHANGER:
                return createAutoSaveChangerDialog();
            case EXPORT:
                return createExportDialog();
            case DIALOG_IMPORT:
                return createImportDialog();
            case CSV_DIALOG:
                Log.d("Settings", "creating csv dialog");
                return createCSVDialog();
            case SELECT_FILE_SETTINGS:
                return createFileSelection();
            case CSV_SELECTED_DIALOG:
                return createFolderSelectionDialog();


        }

        if (id == DIALOG_SETTINGS_HELP) {
            return showHelp(R.string.help_menu, R.string.help_settings_message, DIALOG_SETTINGS_HELP);
        }
        if (id == 19) {
            Log.d("Settings", "showing progress ex");
            ProgressDialog exportDialog=new ProgressDialog(getActivity());
            exportDialog.setMessage("Exporting Database...");
            return exportDialog;
        }
        if (id == 20) {
            Log.d("Settings", "showing progress im");
            ProgressDialog importDialog=new ProgressDialog(getActivity());
            importDialog.setMessage("Importing Database...");
            return importDialog;
        }
        // The CSV progress dialog is kept in csvDialog so the two progress update methods can set
        // its maximum and position.
        if (id == 21) {
            Log.d("Settings", "showing progress csv");
            csvDialog = new ProgressDialog(getActivity());
            csvDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            csvDialog.setProgress(0);
            csvDialog.setMessage("Converting Database to CSV files...");
            return csvDialog;
        }



        // The quick-button dialogs receive their own id so the shared builder removes the right
        // dialog.
        if(id==22){
            return createQuickDialog("quickAdd", 22, "Select location of ADD and SWITCH buttons:");
        }
        if(id==23){
            return createQuickDialog("quickSave", 23, "Select location of SAVE button:");
        }
        if(id==SHOW_DROP_BOX_SETTINGS_HELP){
            return showHelp(R.string.help_drop_box_title,R.string.help_drop_box, SHOW_DROP_BOX_SETTINGS_HELP);
        }
        if(id==DIALOG_LIST_PREFERENCE){
            return createStringValueListPreferenceDialog();
        }
        if(id==DIALOG_LIST_PREFERENCE_NON_INT){
            return createStringValueListPreferenceDialogNonInteger();
        }
        if(id==DIALOG_CURRENCY_SELECTION){
            return createLocalesCurrencyDialog();
        }
        if (id == DIALOG_PASSWORD_SETTING) {
            return createPinSetterDialog();
        }
        if (id == DIALOG_EMAIL_SETTING) {
            return createEmailSetter();
        }

        if(id==DIALOG_COLOR_DISPLAY_FILTER){
            return createColorViewDialog();
        }
        if(id==DIALOG_UPLOAD_TO_DROP_BOX_INPUT){
            return createDropBoxUploadFileInputDialog();
        }
        // These spinners cannot be cancelled, so they stay up until the matching callback removes
        // them.
        if(id==DIALOG_UPLOADING_TO_DROP_BOX){
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Uploading Database to your DropBox Account.");
            dialog.setCancelable(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            return dialog;
        }
        if(id==DIALOG_DOWNLOADING_FROM_DROP_BOX){
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Downloading Database from your DropBox Account.");
            dialog.setCancelable(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            return dialog;
        }
        if(id==DIALOG_DOWNLOADING_LIST_DROP_BOX){
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Loading DropBox Files.");
            dialog.setCancelable(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            return dialog;
        }
        if(id==DIALOG_OVERWRITE_DROP_BOX_FILES){
            return createOverwriteDropBoxFilesDialog();
        }
        if(id==DIALOG_CONFIRMED_OVERWRITE_DROP_BOX){
            return createConfirmDropBoxOverwriteDialog();
        }
        if(id==DIALOG_SHOW_DROP_BOX_LIST_FILES){
            return createListOfFilesForDropBoxDownloadDialog();
        }
        if(id==DIALOG_DOWNLOADING_DROP_BOX_FILE){
            return createDropBoxDownloadProgressDialog();
        }
        if(id==DIALOG_IMPORT_DROP_BOX_FILE){
            return createDropBoxImportWarning();
        }
        if(id==DIALOG_UPLOADING_DROP_BOX_FILE){
            return createDropBoxUploadProgressDialog();
        }
        return null;
    }

    /**
     * Confirms replacing all data with the chosen Dropbox file. YES shows a spinner and downloads
     * the file named in dialogBundle using the helper's client.
     */
    private Dialog createDropBoxImportWarning() {
        final String name = dialogBundle.getString("name");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Warning");
        builder.setMessage("Downloading a file from DropBox might result in an expected error, if the file within your DropBox Account has been altered or tampered with.\n\nAlso, you will lose ALL existing data, replacing the current information with the file on your Drop Box Account.\nDo you wish to Download and Import the Database file: "+name+" from your Drop Box Account?")
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().removeDialog(DIALOG_IMPORT_DROP_BOX_FILE);
                        String name = dialogBundle.getString("name");
                        getActivity().showDialog(DIALOG_DOWNLOADING_FROM_DROP_BOX);
                        new DownloadTask(getActivity(),mDropBoxHelper.getDbxClient(), new DownloadTask.Callback() {
                            @Override
                            public void onDownloadComplete(File result) {
                                getActivity().removeDialog(DIALOG_DOWNLOADING_FROM_DROP_BOX);
                                // Only a non-null file counts as success and is passed to the
                                // helper. Errors remove the spinner and show a toast.
                                if(result!=null){
                                   mDropBoxHelper.successfulDropBoxDownload();
                                }
                            }

                            @Override
                            public void onError(Exception e) {
                                getActivity().removeDialog(DIALOG_DOWNLOADING_FROM_DROP_BOX);
                                Toast.makeText(getActivity(), "Error Downloading File.", Toast.LENGTH_SHORT).show();
                            }
                        }).execute(name);


                    }
                })
                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().removeDialog(DIALOG_IMPORT_DROP_BOX_FILE);
                    }
                });
        return builder.create();
    }

    private Dialog createDropBoxDownloadProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage("Downloading Database from your DropBox Account.");
        return dialog;
    }

    private Dialog createDropBoxUploadProgressDialog() {

        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage("Uploading Database to your DropBox Account.");
        return dialog;
    }


    /**
     * Both progress methods are no-ops until dialog 21 has been built.
     */
    public void setCSVDialogProgressMax(int max){
        if(csvDialog!=null){
            csvDialog.setMax(max);
        }
    }

    public void updateCSVDialog(int current){
        if(csvDialog!=null){
            csvDialog.setProgress(current);
        }
    }


    /**
     * dialogId is passed in so one builder serves several help screens and Done removes the right
     * one.
     */
    public Dialog showHelp(int title, int message, final int dialogId){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton(getString(R.string.done), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().removeDialog(dialogId);
            }
        });
        return builder.create();
    }

    /**
     * Request code 1234 refreshes the Dropbox summaries and enabled states. ENTER_STARRED
     * completes or reverts turning off PIN protection.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if(requestCode==1234){
            if(mDropBoxHelper==null){
                mDropBoxHelper=new DropBoxHelperV2(getActivity());
            }
            setDropBoxPreferenceSummary();
            enableDisableDropBoxSettings();
        }
        //PIN entered to disable PIN protection
        if(requestCode==ENTER_STARRED){
            CheckBoxPreference enablePass = (CheckBoxPreference) findPreference("password_protection");
            Preference pass =  findPreference("password_set");
            Preference pass_register = findPreference("password_register");
            // A confirmed PIN clears both the PIN and the recovery e-mail by writing the unset
            // marker, then disables the dependent preferences.
            if(resultCode==Activity.RESULT_OK){
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("pinValue", "droid_wallet_not_answered**&&");
                editor.putString("email_recovery", "droid_wallet_not_answered**&&");
                String emailResetNote="";
                // The note about the e-mail reset is added only when TabsActivity reports a non-US
                // locale.
                if(!TabsActivity.isUSLocale(getActivity())){
                    emailResetNote=". PIN Recovery e-mail reset to NULL.";
                }
                Toast.makeText(getActivity(), "PIN protection disabled.  PIN reset to NULL"+emailResetNote, Toast.LENGTH_LONG).show();
                editor.commit();
                pass.setEnabled(false);
                pass_register.setEnabled(false);
                pass_register.setSummary(R.string.register_summary);
            }
            else{
                // Any result other than RESULT_OK restores the checkbox and the PIN setter,
                // undoing the uncheck that the change listener already accepted.
                enablePass.setChecked(true);
                pass.setEnabled(true);
            }
        }
        else if(resultCode==RESULT_BACK){
                // For any request other than ENTER_STARRED, including 12345 and 1234, a
                // RESULT_BACK result finishes the activity and passes the same code up.
                getActivity().setResult(RESULT_BACK);
                getActivity().finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Calls setAccessTokenOnResume before refreshing, so the summaries and enabled states reflect
     * the helper's token each time the screen returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(mDropBoxHelper==null){
            mDropBoxHelper=new DropBoxHelperV2(getActivity());
        }
        mDropBoxHelper.setAccessTokenOnResume();
        setDropBoxPreferenceSummary();
        enableDisableDropBoxSettings();
    }

    /**
     * dialogBundle may still be null here; onCreate restores whatever was saved.
     */
    public void onSaveInstanceState(Bundle outState){
        outState.putBundle("bundle", dialogBundle);
        outState.putBundle("dbporter", dbporter.saveInfo());
        super.onSaveInstanceState(outState);
    }
    /**
     * Increments the stored counter on each call. With threshold 5 and 4 stored, the count reaches
     * 5, the export runs and the counter resets to 0. A threshold of 0 never exports but keeps
     * counting.
     */
    public static void checkAutoExport(Activity c, Context context){
        Log.d("Settings","Export Checker");
        SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(context);
        int when=sp.getInt("when_to_auto_save_preference", 5);
        int count=sp.getInt("transaction_counter", 0);
        count++;
        Log.d("Settings", count+" "+when);
        if(count<when || when==0){
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("transaction_counter", count);
            editor.commit();
        }
        else{
            exportDB(c,context);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("transaction_counter", 0);
            editor.commit();
        }
    }
    /**
     * Static so it runs without this fragment. It builds its own ImportExportDB with the same
     * path, folder and extension as onCreate.
     */
    public static void exportDB(Activity c, Context context){
        Log.d("Settings","export quto");
        ImportExportDB export = new ImportExportDB(context, "data/com.norlarix.myapps.droidwallet/databases/MoneyDB","/DroidWallet", ".dw.db");
        export.startAutoExportProcess(c);
    }

    /**
     * Stores the tapped position (0 top bar, 1 bottom button, 2 both) under the given key, which
     * defaults to 0. Every exit removes the dialog by the id passed in.
     */
    public Dialog createQuickDialog(final String pref, final int id, String title){
        int current = sp.getInt(pref, 0);
        String [] items = {"On Top Action Bar", "Bottom of Screen (Button)", "Both"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(title)
                    .setSingleChoiceItems(items, current,  new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            sp.edit().putInt(pref, which).commit();
                            getActivity().removeDialog(id);
                        }
                            }).setOnCancelListener( new OnCancelListener(){
                                @Override
                                public void onCancel(DialogInterface dialog){
                                    getActivity().removeDialog(id);
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which){
                                    getActivity().removeDialog(id);
                                }
                            });

        return builder.create();
    }

    public void onDestroy() {
        super.onDestroy();
    }
}
