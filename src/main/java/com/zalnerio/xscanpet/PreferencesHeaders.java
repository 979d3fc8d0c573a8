/*
 * Builds the app's settings screen as a two-pane layout: a header list on one side and one detail
 * fragment per settings topic on the other. The activity places SettingsFragment, which stops GPS
 * and chooses the first detail screen from the SETTING_FRAGMENT int extra. Most nested fragments
 * load an XML preference screen and attach listeners that validate input, show error toasts and
 * return false to reject a value. The users screen saves a password only after it is typed a
 * second time, then restarts the activity on that screen. The help screen uses the static pwd*Lock
 * flags to ask for a password before starting the wizard.
 */
package com.zalnerio.xscanpet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceHeaderFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.zalnerio.tools.ASFwizard.ASFFolderWizardStepB;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.intents.IntentsTools;
import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.tools.storage.BasicStorage;
import com.zalnerio.tools.wizard.WizardTools;
import com.zalnerio.xscanpet.gps.v4.GPSToolsV4;

/**
 * Activity that hosts the settings UI; the nested fragments are static classes, so each reaches it
 * only through getActivity() or requireActivity().
 */
public class PreferencesHeaders extends AppCompatActivity {

    /**
     * Key of the int extra that picks the opening detail screen; onCreateInitialDetailFragment
     * reads it, and the password dialogs write it before relaunching.
     */
    public static final String SETTING_FRAGMENT = "SETTING_FRAGMENT";

    /**
     * Screen codes carried in SETTING_FRAGMENT; in this class only USERS and WIFI change which
     * screen opens, and the password flow writes the literal 1, which equals USERS.
     */
    public static final int USERS = 1;
    public static final int SCANNER = 2;
    public static final int BASIC = 3;
    public static final int COLUMNS = 4;
    public static final int HELP = 5;
    public static final int CLOUD = 6;
    public static final int WIFI = 7;
    public static final int SAVECONFIG = 8;
    public static final int ABOUT = 9;
    public static final int TRANSLATORS = 10;
    public static final int WIZARD = 11;
    public static final int PROJECTS = 12;

    private int screen = 0;

    /**
     * Static, so shared by every instance. HelpFragment.wizard sets them from the stored passwords
     * and startWizard reads them, so wizard must run first for each attempt.
     */
    public static boolean pwd1Lock = false;
    public static boolean pwd2Lock = false;
    public static boolean pwd3Lock = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        // Only on first creation; after a recreation the fragment manager restores the fragment
        // itself, and replacing it again would discard that restored state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(
                R.id.settings, new SettingsFragment()).commit();
        }

        // The bar can be absent with some themes, so the title, icons and Up arrow are set only
        // when it exists.
        if (getSupportActionBar() != null)  {
            setTitle(getString(R.string.config_pet));
            getSupportActionBar().setIcon(R.drawable.icon2);
            getSupportActionBar().setLogo(R.drawable.icon2);

            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

    }

    public static class SettingsFragment extends PreferenceHeaderFragmentCompat {

        /**
         * Runs when the header pane is built, so GPS is stopped whenever settings open, before any
         * header is shown.
         */
        @Override
        public PreferenceFragmentCompat onCreatePreferenceHeader() {

            //Stop gps
            GPSToolsV4.gpsEnd(this.getActivity(), this.getActivity().getApplicationContext());

            return new PreferenceHead();
        }

        // The screen asked for under SETTING_FRAGMENT (P3E_Activity: WIFI; a saved password: USERS) opens first.
        @Override
        public androidx.fragment.app.Fragment onCreateInitialDetailFragment() {
            // A missing extra gives 0, which matches neither code and so falls through to the
            // default detail fragment.
            int screen = requireActivity().getIntent().getIntExtra(SETTING_FRAGMENT, 0);
            if (screen != USERS && screen != WIFI) return super.onCreateInitialDetailFragment();
            // Opening the pane makes narrow, single-pane layouts show the chosen detail screen
            // rather than the header list.
            getSlidingPaneLayout().openPane();
            return (screen == USERS) ? new PreferenceHead.UsersFragment() : new PreferenceHead.WifiFragment();
        }
    }

    @Override
    public boolean onSupportNavigateUp(){
        // The Up arrow behaves exactly like the back button, and returning true marks the event as
        // handled.
        this.onBackPressed();
        return true;
    }

    // --------------------- PREFERENCES HEADERS ---------------------------------------------------
    public static class PreferenceHead extends PreferenceFragmentCompat {


        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences_headers,
                rootKey);
        }


        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // The only case, home, adds nothing of its own; every item, home included, still goes
            // to the superclass handler.
            switch (item.getItemId()) {
                case 16908332: //(android.R.id.home)
                    break;
            }
            return super.onOptionsItemSelected(item);
        }


    //------------------------ USERS SCREEN -------------------------------------------------------
    public static class UsersFragment  extends PreferenceFragmentCompat {

        /**
         * Shared by all three password listeners: it holds the first entry until the confirm
         * dialog's OK is pressed. Starting a second change before confirming the first overwrites
         * it.
         */
        String pendingValue = "";
        Context ctx = null;

        Activity act = null;
        /**
         * The confirm dialog shown most recently, kept so onDestroy can close it and it does not
         * outlive the fragment.
         */
        AlertDialog dialog = null;

        @Override
        public void onDestroy() {

            // If no dialog was ever shown the field is still null, and the resulting exception is
            // swallowed so destruction always reaches super.onDestroy().
            try {
                dialog.dismiss();
            } catch (Exception e) {}
            dialog = null;

            super.onDestroy();
        }


        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.users_preferences, rootKey);

            // Stored once, then used by the dialog callbacks, which run later, to save the
            // password and to restart the activity.
            ctx = getActivity().getBaseContext();
            act = getActivity();

            final EditTextPreference pwd1EditPreference = (EditTextPreference) findPreference("pwd1");

            // The first entry is not saved here. It goes into pendingValue, a dialog asks for the
            // password again, and the listener returns false so the preference framework stores
            // nothing.
            pwd1EditPreference.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        //Save for now then show dialog
                        pendingValue = newValue.toString();

                        String msg  = getResources().getString(R.string.retype_pwd);
                        String dlg  = getResources().getString(R.string.chapter_pwd1);
                        String ok   = getResources().getString(R.string.ok);


                        // Set an EditText view to get user input
                        final EditText input = new EditText(preference.getContext());


                        // The confirm dialog reads its EditText in the OK callback and compares
                        // that text with the pendingValue captured above.
                        dialog = new AlertDialog.Builder(preference.getContext())
                            .setTitle(dlg)
                            .setMessage(msg)
                            .setView(input)
                            .setPositiveButton(ok, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int whichButton) {
                                    String value = input.getText().toString();

                                    // Saves only on an exact, case-sensitive match. For example,
                                    // "ab12" then "ab12" is stored, while "ab12" then "AB12" shows
                                    // the error toast and leaves the old password unchanged.
                                    if (value != null && pendingValue != null && pendingValue.equals(value)) {
                                        AppConfig.setPwd1(ctx, value);
                                        ToastTools.showOkToast(getActivity(), R.string.msg_pwd_ok);

                                        // Finishes the activity and starts it again with its own
                                        // intent, with SETTING_FRAGMENT set to 1 (USERS), so the
                                        // rebuilt activity opens on this screen again.
                                        act.finish();

                                        Intent intent = act.getIntent();
                                        Bundle b = new Bundle();
                                        b.putInt(SETTING_FRAGMENT, 1);
                                        intent.putExtras(b);
                                        act.startActivity(intent);
                                    } else {
                                        ToastTools.showErrorToast(getActivity(), R.string.msg_pwd_error);
                                    }

                                return;
                            }
                        }).show();

                        // Returning false keeps the framework from writing the first entry;
                        // AppConfig.setPwd1 in the OK callback is the only write.
                        return false;
                    }
                });

            final EditTextPreference pwd2EditPreference = (EditTextPreference) getPreferenceScreen().findPreference("pwd2");

            // Same confirm-then-save flow as pwd1, except that a matching value is stored with
            // AppConfig.setPwd2.
            pwd2EditPreference.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        //Save for now then show dialog
                        pendingValue = newValue.toString();

                        String msg  = getResources().getString(R.string.retype_pwd);
                        String dlg  = getResources().getString(R.string.chapter_pwd2);
                        String ok   = getResources().getString(R.string.ok);


                        // Set an EditText view to get user input
                        final EditText input = new EditText(preference.getContext());


                        dialog = new AlertDialog.Builder(preference.getContext())
                            .setTitle(dlg)
                            .setMessage(msg)
                            .setView(input)
                            .setPositiveButton(ok, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int whichButton) {
                                    String value = input.getText().toString();

                                    if (value != null && pendingValue != null && pendingValue.equals(value)) {
                                        // Written only after both entries match; the relaunch that
                                        // follows again targets the users screen.
                                        AppConfig.setPwd2(ctx, value);
                                        ToastTools.showOkToast(getActivity(), R.string.msg_pwd_ok);

                                        act.finish();

                                        Intent intent = act.getIntent();
                                        Bundle b = new Bundle();
                                        b.putInt(SETTING_FRAGMENT, 1);
                                        intent.putExtras(b);
                                        act.startActivity(intent);
                                    } else {
                                        ToastTools.showErrorToast(getActivity(), R.string.msg_pwd_error);
                                    }

                                return;
                            }
                        }).show();

                        return false;
                    }
                });

            final EditTextPreference pwd3EditPreference = (EditTextPreference) getPreferenceScreen().findPreference("pwd3");

            // Same flow for the third password, stored through AppConfig.setPwd3.
            pwd3EditPreference.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        //Save for now then show dialog
                        pendingValue = newValue.toString();

                        String msg  = getResources().getString(R.string.retype_pwd);
                        String dlg  = getResources().getString(R.string.chapter_pwd3);
                        String ok   = getResources().getString(R.string.item_button_ok);

                        // Set an EditText view to get user input
                        final EditText input = new EditText(preference.getContext());


                        dialog = new AlertDialog.Builder(preference.getContext())
                            .setTitle(dlg)
                            .setMessage(msg)
                            .setView(input)
                            .setPositiveButton(ok, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int whichButton) {
                                    String value = input.getText().toString();

                                    if (value != null && pendingValue != null && pendingValue.equals(value)) {
                                        // Reached only on an exact match, after which the activity
                                        // restarts on the users screen as with the other two
                                        // passwords.
                                        AppConfig.setPwd3(ctx, value);
                                        ToastTools.showOkToast(getActivity(), R.string.msg_pwd_ok);

                                        act.finish();

                                        Intent intent = act.getIntent();
                                        Bundle b = new Bundle();
                                        b.putInt(SETTING_FRAGMENT, 1);
                                        intent.putExtras(b);
                                        act.startActivity(intent);
                                    } else {
                                        ToastTools.showErrorToast(getActivity(), R.string.msg_pwd_error);
                                    }
                                return;
                            }
                        }).show();

                        // False again, so a value that is never confirmed leaves the stored third
                        // password as it was.
                        return false;
                    }
                });

        }//onCreatePreferences
    }//UsersFragment
    //--------------------------------------------------------------------------------------------


    //------------------------ WIFI SERVER SCREEN -------------------------------------------------

    public static class WifiFragment  extends PreferenceFragmentCompat {


        /**
         * Each of the three server preferences gets a validator that shows its own error toast and
         * returns false to reject the edit.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.wifi_preferences, rootKey);

            // Lookups by key into wifi_preferences; the listeners are attached to whatever
            // preferences those keys return.
            Preference pref = findPreference("wifi_host");
            pref.setOnPreferenceChangeListener(wifiHostListener);

            pref = findPreference("wifi_port");
            pref.setOnPreferenceChangeListener(wifiPortListener);

            pref = findPreference("wifi_pwd");
            pref.setOnPreferenceChangeListener(wifiPwdListener);
        }


        /**
         * The listener fields are set by initializers, which run when the fragment is constructed,
         * so they already exist when onCreatePreferences attaches them.
         */
        Preference.OnPreferenceChangeListener wifiPwdListener =
            new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return pwdCheck(newValue);
                }
            };


        Preference.OnPreferenceChangeListener wifiHostListener =
            new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return ipCheck(newValue);
                }
            };

        Preference.OnPreferenceChangeListener wifiPortListener =
            new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return numberCheck(newValue);
                }
            };

        /**
         * Accepts a password of 1 to 6 characters. "abc" passes, while "" and "1234567" are
         * rejected with the invalid-password toast.
         */
        private boolean pwdCheck(Object newVal) {
            try {

                String value = newVal.toString();
                if ( value.length() <= 6 && value.length() >= 1 ) {
                    return true;
                }
                else {
                    ToastTools.showErrorToast(getActivity(), (R.string.error_invalid_wifipwd));
                    return false;
                }
            }
            catch ( Exception e ) {
                ToastTools.showErrorToast(getActivity(), (R.string.error_invalid_wifipwd));
                return false;
            }
        }

        /**
         * Checks only that the host is not empty; it does not check the address format, so any
         * non-empty text, such as "myhost", is accepted.
         */
        private boolean ipCheck(Object newVal) {
            try {

                String value = newVal.toString();
                if ( !value.equals("")  ) {
                    return true;
                }
                else {
                    // The rejected text is placed before the localized error so the toast shows
                    // what was typed.
                    ToastTools.showErrorToast(getActivity(), (newVal+" "+getResources().getString(R.string.error_invalid_ip)));
                    return false;
                }
            }
            catch ( Exception e ) {
                ToastTools.showErrorToast(getActivity(), (newVal+" "+getResources().getString(R.string.error_invalid_ip)));
                return false;
            }
        }

        /**
         * Accepts only a positive whole number. "8080" passes; "0" fails the i > 0 test; "-1" and
         * "80a" fail the digits-only pattern; each shows the invalid-number toast.
         */
        private boolean numberCheck(Object newVal) {
            try {
                String value = newVal.toString();
                if ( !value.equals("") && value.matches("\\d*") ) {
                    // A run of digits too large for an int, such as "99999999999", throws
                    // NumberFormatException here. The catch turns that into the same error toast
                    // and false.
                    Integer i = new Integer(value);
                    if ( i > 0 ) return true;
                }
                ToastTools.showErrorToast(getActivity(), R.string.error_invalid_number);
                return false;
            }
            catch ( Exception e ) {
                ToastTools.showErrorToast(getActivity(), R.string.error_invalid_number);
                return false;
            }
        }

    }//WifiFragment


    //--------------------------------------------------------------------------------------------

    //------------------------ BASIC SCREEN ------------------------------------------------------

    public static class BasicFragment  extends PreferenceFragmentCompat {


        /**
         * Loads basic_preferences, then attaches number checks to the row fields, file-name checks
         * to the template and result names, and a click handler on the folder entry.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.basic_preferences, rootKey);

            EditTextPreference pref = (EditTextPreference)findPreference("fila_inicio");
            pref.setOnPreferenceChangeListener(filaInicioListener);

            pref = (EditTextPreference)findPreference("fila_fin");
            pref.setOnPreferenceChangeListener(filaFinListener);

            pref = (EditTextPreference)findPreference("fich_plantilla");
            pref.setOnPreferenceChangeListener(fichPlantillaListener);

            pref = (EditTextPreference)findPreference("fich_resultado");
            pref.setOnPreferenceChangeListener(fichResultadoListener);

            // A click handler, not a change listener: the folder is chosen in a separate activity
            // and not typed in.
            Preference askFolder = findPreference("asffolder_preference");
            askFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    callChangeDir();
                    return true;
                }
            });
        }

        Preference.OnPreferenceChangeListener filaInicioListener =
            new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return numberCheck(newValue);
                }
            };

        /**
         * Opens the folder wizard with action 1 only when ASFFileHelper.mustUseASF() returns true;
         * otherwise the click has no effect, though onPreferenceClick still reports it as handled.
         */
        public void callChangeDir() {

            //Path picker for asf
            if (ASFFileHelper.mustUseASF() && ASFFileHelper.mustUseASF()) {

                Intent intent = new Intent(this.getActivity(), ASFFolderWizardStepB.class);
                intent.putExtra("action", 1);

                startActivity(intent);
            }
        }

        Preference.OnPreferenceChangeListener filaFinListener =
            new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return numberCheck(newValue);
                }
            };

        Preference.OnPreferenceChangeListener fichResultadoListener =
            new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return fichResultadoCheck(newValue);
                }
            };

        Preference.OnPreferenceChangeListener fichPlantillaListener =
            new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return fichPlantillaCheck(newValue);
                }
            };


        /**
         * Same positive-integer rule as WifiFragment.numberCheck, but the toast also shows the
         * rejected value, for example "0 " followed by the error text.
         */
        private boolean numberCheck(Object newVal) {
            try {
                String value = newVal.toString();
                if ( !value.equals("") && value.matches("\\d*") ) {
                    Integer i = new Integer(value);
                    if ( i > 0 ) return true;
                }
                ToastTools.showErrorToast(getActivity(), (newVal+" "+getResources().getString(R.string.error_invalid_number)));
                return false;
            }
            catch ( Exception e ) {
                ToastTools.showErrorToast(getActivity(), (newVal+" "+getResources().getString(R.string.error_invalid_number)));
                return false;
            }
        }

        /**
         * A template name must be non-empty and pass BasicStorage.isValidFileName. An empty string
         * is rejected before that helper is called.
         */
        private boolean fichPlantillaCheck(Object newVal) {

            String value = newVal.toString();

            if ( !value.equals("")  ) {
                if ( BasicStorage.isValidFileName(value) )
                    return true;
            }
            ToastTools.showErrorToast(getActivity(),
                (newVal+" "+getResources().getString(R.string.error_invalid_template_filename)));
            return false;
        }

        /**
         * Same rule as the template check, but with the output-file error message.
         */
        private boolean fichResultadoCheck(Object newVal) {

            String value = newVal.toString();

            if ( !value.equals("")  ) {
                if ( BasicStorage.isValidFileName(value) )
                    return true;
            }
            ToastTools.showErrorToast(getActivity(),
                (newVal+" "+getResources().getString(R.string.error_invalid_output_filename)));
            return false;
        }

    }//BasicFragment

    //--------------------------------------------------------------------------------------------


    //------------------------ TRANSLATORS SCREEN ------------------------------------------------

    public static class TranslatorsFragment  extends PreferenceFragmentCompat {


        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

            setPreferencesFromResource(R.xml.translators_preferences, rootKey);

            PreferenceScreen translatei = (PreferenceScreen) findPreference("pref_title_zalnerio_translators");

            // A tap composes an email with an empty body through IntentsTools.sendEmail. Any
            // exception, for example when there is no mail app, becomes a no-email toast.
            translatei.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference pref) {

                    try {
                        String email = "contact@mail.example";
                        // The subject joins the app name and the translator chapter title with " -
                        // ".
                        String title = getResources().getString(R.string.app_name)+" - "+getResources().getString(R.string.chapter_translator);
                        String help = getResources().getString(R.string.please_help_email);
                        String ext = "Email";

                        IntentsTools.sendEmail((Context)getActivity(), new String[] {email}, title, "", (String) null, ext, "message/rfc822");

                    } catch (Exception e) {
                        Toast.makeText(getActivity(), R.string.no_email_installed, Toast.LENGTH_LONG).show();
                    }

                    return true;
                }

            });

        }
    }//TranslatorsFragment
    //--------------------------------------------------------------------------------------------


    //------------------------ SCANNER SCREEN ----------------------------------------------------

    public static class ScannerFragment  extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

            // Only loads the XML; the scanner settings have no listeners or checks in code.
            setPreferencesFromResource(R.xml.scanner_preferences, rootKey);

        }
    }//ScannerFragment
    //--------------------------------------------------------------------------------------------


    //------------------------ HELP SCREEN ------------------------------------------------------

    public static class HelpFragment  extends PreferenceFragmentCompat {


        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

            // Loads help_preferences and sends each of four entries to a static helper: the
            // wizard, video tutorials, a help email and the more-info page.
            setPreferencesFromResource(R.xml.help_preferences, rootKey);

           PreferenceScreen info = (PreferenceScreen) findPreference("wzd_p1_title");
            info.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference pref) {
                    // The fragment is passed so that wizard can read stored passwords through its
                    // activity.
                    wizard((AppCompatActivity)getActivity(), HelpFragment.this);
                    return true;
                }

            });

            info = (PreferenceScreen) findPreference("videotutorials");
            info.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference pref) {
                    videotutorials(getActivity());
                    return true;
                }

            });

            info = (PreferenceScreen) findPreference("please_help");
            info.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference pref) {
                    needHelpEmail(getActivity());
                    return true;
                }

            });

            info = (PreferenceScreen) findPreference("more_info");
            info.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference pref) {
                    moreinfo(getActivity());
                    return true;
                }

            });
        }


        /**
         * Decides whether the wizard needs a password. A stored password locks the wizard only if
         * it is non-blank after trimming and its matching getPwdN_wizard flag is true. If no lock
         * is set, the wizard starts at once.
         */
        private static void wizard(final Activity act, final PreferenceFragmentCompat f) {

            //Reset password locks
            pwd1Lock = false;
            pwd2Lock = false;
            pwd3Lock = false;

            //Config check
            if ( AppConfig.getPwd1(f.getActivity()) != null
                && !AppConfig.getPwd1(f.getActivity()).trim().equals("")) {

                if ( AppConfig.getPwd1_wizard(f.getActivity()) )
                    pwd1Lock = true;
            }

            if ( AppConfig.getPwd2(f.getActivity()) != null
                && !AppConfig.getPwd2(f.getActivity()).trim().equals("")) {

                if ( AppConfig.getPwd2_wizard(f.getActivity()) )
                    pwd2Lock = true;
            }

            if ( AppConfig.getPwd3(f.getActivity()) != null
                && !AppConfig.getPwd3(f.getActivity()).trim().equals("")) {

                if ( AppConfig.getPwd3_wizard(f.getActivity()) )
                    pwd3Lock = true;
            }


            // One dialog serves every lock set; whatever is typed is checked by startWizard
            // against each locked password.
            if ( pwd1Lock || pwd2Lock || pwd3Lock ) {

                String msg  = f.getActivity().getString(R.string.pwd_dialog_text);
                String dlg  = f.getActivity().getString(R.string.chapter_pwd);
                String ok   = f.getActivity().getString(R.string.firsttime_button_ok);


                // Set an EditText view to get user input
                final EditText input = new EditText(f.getActivity());


                AlertDialog dialog = new AlertDialog.Builder(f.getActivity())
                    .setTitle(dlg)
                    .setMessage(msg)
                    .setView(input)
                    .setPositiveButton(ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            String value = input.getText().toString();
                            // Hands the typed text to startWizard, which compares it with the
                            // locks set just above.
                            startWizard(act, value, f);
                        }
                    }).show();
            }
            else {

                WizardTools.startWizard(act);
            }
        }

        /**
         * Starts the wizard if pwd exactly equals any one locked password. Continuing the example,
         * "1234" opens it, while " 1234" fails because only the stored value, not the input, was
         * trimmed in the blank check.
         */
        private static void startWizard(Activity act, String pwd, PreferenceFragmentCompat f) {

            // A null entry is treated like a wrong password: error toast and no wizard.
            if ( pwd == null ) {
                ToastTools.showErrorToast(act, R.string.pwd_dialog_error);
                return;
            }

            // The checks are independent: any one match sets ok, and a password whose lock is
            // false is never compared.
            boolean ok = false;
            if ( pwd1Lock ) {
                if ( pwd.equals(AppConfig.getPwd1(act.getApplicationContext())) )
                    ok = true;
            }
            if ( pwd2Lock ) {
                if ( pwd.equals(AppConfig.getPwd2(act.getApplicationContext())) )
                    ok = true;
            }
            if ( pwd3Lock ) {
                if ( pwd.equals(AppConfig.getPwd3(act.getApplicationContext())) )
                    ok = true;
            }

            if ( ok ) {
                WizardTools.startWizard(act);
            }
            else {
                ToastTools.showErrorToast(act, R.string.pwd_dialog_error);
            }
        }

        /**
         * Opens FirstTimeActivity at the page FirstTimeActivity.getMainPage() returns. The flag
         * lets that activity be cleared from the task when the task is reset.
         */
        private static void moreinfo(Activity act) {

            Intent i = new Intent(act, FirstTimeActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            i.putExtra("requested_page_key", FirstTimeActivity.getMainPage());
            act.startActivity(i);
        }

        private static void videotutorials(Activity act) {

            // The address comes from AppConfig. Any failure to parse or open it, such as having no
            // app to view it, is swallowed, so the tap does nothing visible.
            String url = AppConfig.getURLVideotutorials();

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                act.startActivity(intent);
            } catch (Exception e) {
            }
        }

        /**
         * Builds a device summary, puts it into the please_help_email text as a format argument,
         * and opens an email draft. A failure in the outer block shows the no-email toast.
         */
        private static void needHelpEmail(Activity act) {

            try {
                String email = "contact@mail.example";
                String title = act.getResources().getString(R.string.app_name)+" - "+act.getResources().getString(R.string.please_help);
                String help = act.getResources().getString(R.string.please_help_email);
                String data = "";
                // If reading a field throws, data keeps the part built so far, and the email is
                // still sent with that partial summary.
                try {
                    //Get debug info
                    data  = "model="+Build.MODEL;
                    data += " - manufacturer="+Build.MANUFACTURER;
                    data += " - product="+Build.PRODUCT;
                    data += " - sdk="+Build.VERSION.SDK;
                    data += " - sdk int="+Build.VERSION.SDK_INT;
                    data += " - device="+Settings.Secure.getString(act.getContentResolver(), Settings.Secure.ANDROID_ID);
                }catch (Exception e) {}

                // The resource text serves as the format string and the device summary as its only
                // argument, so a format error lands in the outer catch.
                data = String.format(help, data);
                // Unlike the translators email, this one sends the formatted text as the body.
                IntentsTools.sendEmail((Context)act, new String[] {email}, title, data, (String) null, "Email", "message/rfc822");

            } catch (Exception e) {
                Toast.makeText(act, R.string.no_email_installed, Toast.LENGTH_LONG).show();
            }
        }
    }//HelpFragment
    //--------------------------------------------------------------------------------------------


    //------------------------ COLUMNS SCREEN -----------------------------------------------------

    public static class ColumnsFragment  extends PreferenceFragmentCompat {


        /**
         * Loads no preferences. Opening this header starts MenuOptionActivity with menu_position 6
         * and finishes the settings activity, so Back does not return here.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

            Intent intent = new Intent(ColumnsFragment.this.getActivity(), MenuOptionActivity.class);
            intent.putExtra("menu_position", 6);

            startActivity(intent);
            ColumnsFragment.this.getActivity().finish();
        }

    }//ColumnsFragment


    //--------------------------------------------------------------------------------------------

    //------------------------ SAVE CONFIG SCREEN -------------------------------------------------

    public static class SaveConfigFragment  extends PreferenceFragmentCompat {


        /**
         * Same redirect as ColumnsFragment, but with menu_position 1002 for the
         * saved-configuration option.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

            Intent intent = new Intent(SaveConfigFragment.this.getActivity(), MenuOptionActivity.class);
            intent.putExtra("menu_position", 1002);

            startActivity(intent);
            SaveConfigFragment.this.getActivity().finish();
        }

    }//SaveConfigFragment


    //--------------------------------------------------------------------------------------------


    //------------------------ ABOUT SCREEN ------------------------------------------------------

    public static class AboutFragment  extends PreferenceFragmentCompat {


        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

            // Loads about_preferences and attaches two click handlers: a support email with device
            // details and an app share chooser.
            setPreferencesFromResource(R.xml.about_preferences, rootKey);

            PreferenceScreen maikoemail = (PreferenceScreen) findPreference("pref_title_zalnerio_email");

            maikoemail.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference pref) {

                    // Same device-summary email as HelpFragment.needHelpEmail, but the subject
                    // uses the help_pet string; the outer catch shows the no-email toast.
                    try {
                        String email = "contact@mail.example";
                        String title = getResources().getString(R.string.app_name)+" - "+getResources().getString(R.string.help_pet);
                        String help = getResources().getString(R.string.please_help_email);
                        String data = "";
                        // A partial summary is kept if reading any field throws.
                        try {
                            //Get debug info
                            data  = "model="+Build.MODEL;
                            data += " - manufacturer="+Build.MANUFACTURER;
                            data += " - product="+Build.PRODUCT;
                            data += " - sdk="+Build.VERSION.SDK;
                            data += " - sdk int="+Build.VERSION.SDK_INT;
                            data += " - device="+Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
                        }catch (Exception e) {}

                        // please_help_email is used as a format string with the summary as its
                        // argument.
                        data = String.format(help, data);

                        IntentsTools.sendEmail((Context)getActivity(), new String[] {email}, title, data, (String) null, "Email", "message/rfc822");

                    } catch (Exception e) {
                        Toast.makeText(getActivity(), R.string.no_email_installed, Toast.LENGTH_LONG).show();
                    }



                    return true;
                }

            });

            // share app
            PreferenceScreen share = (PreferenceScreen) findPreference("pref_title_zalnerio_share");

            share.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference pref) {
                    // Plain-text ACTION_SEND wrapped in a chooser, so the user picks the app to
                    // share with, and a title is shown above the list.
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");


                    sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.zalnerio_share_app));
                    startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.zalnerio_share_app_title)));

                    return true;
                }
            });

        }
    }//AboutFragment
    //--------------------------------------------------------------------------------------------


    }//PreferenceHead

}
