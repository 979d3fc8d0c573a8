/*
 * Builds the app's main screen, where every action the user can start goes through the same two
 * gates before it opens another activity. The first gate is an optional check against up to three
 * stored passwords; the second is blockByLackofAds, which may send the user to a consent or
 * purchase dialog instead. Ad consent through the User Messaging Platform and the banner setup
 * start from onCreate; onResume then works out which buttons are enabled from folder access or
 * storage permissions and from whether the current file exists. A new file starts as a name dialog
 * whose result reaches onDialogDone, which calls nuevaPeticionAction and then the ASF or
 * legacy-storage branch. That branch copies the template or creates an empty file, then either
 * opens the capture screen or hands the template-photo copy to a retained fragment, which reports
 * back through onPostExecute. The pwdNLock fields are shared by every password gate and are reset
 * each time a gate opens.
 */
package com.zalnerio.xscanpet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdView;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.zalnerio.tools.ASFwizard.ASFFolderWizardStepA;
import com.zalnerio.tools.customviews.LabeledImageButton;
import com.zalnerio.tools.dates.DateTools;
import com.zalnerio.tools.dialogs.CustomDialog;
import com.zalnerio.tools.dialogs.CustomDialogHelpWithVideoTutorial;
import com.zalnerio.tools.dialogs.CustomDialogMessage1Button;
import com.zalnerio.tools.dialogs.CustomDialogMessage3Buttons;
import com.zalnerio.tools.dialogs.CustomDialogMessageEdittext2Buttons;
import com.zalnerio.tools.dialogs.CustomDialogMessageEdittextNewFile;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.inapppurchase.InAppConfig;
import com.zalnerio.tools.market.Ads;
import com.zalnerio.tools.market.AdsConfig;
import com.zalnerio.tools.market.AdsLicences;
import com.zalnerio.tools.market.MarketBuyMenuActivity;
import com.zalnerio.tools.market.MarketMenuActivity;
import com.zalnerio.tools.market.RememberComent;
import com.zalnerio.tools.permissions.PermissionsHelper;
import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.tools.storage.BasicStorage;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.tools.wizard.WizardTools;
import com.zalnerio.xscanpet.asyncFragments.AsyncFragmentBase;
import com.zalnerio.xscanpet.asyncFragments.MainAsyncNewFile;
import com.zalnerio.xscanpet.gps.v4.GPSToolsV4;
import com.zalnerio.xscanpet.projects.DropboxProjectsSelector;
import com.zalnerio.xscanpet.projects.GDriveProjectsSelector;

import java.lang.reflect.Field;
import java.util.GregorianCalendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

import zzfulish.zzfulish_1;
import zzfulish.zzfulish_2;
import zzfulish.zzfulish_3;
import zzfulish.zzfulish_4;
import zzfulish.zzfulish_5;
import zzfulish.zzfulish_6;
import zzfulish.zzfulish_7;

/**
 * Receives the results of the custom dialogs through onDialogDone, the retained async fragment's
 * result through onPostExecute, and the system permission result through
 * onRequestPermissionsResult.
 */
public class XScanPetMainActivity extends BaseActivity implements OnDialogDoneListener, AsyncFragmentBase.AsyncFragmentCallbacks,ActivityCompat.OnRequestPermissionsResultCallback{
	private static final String TAG = XScanPetMainActivity.class.getSimpleName();

	/**
	 * The dialog tags are the only key onDialogDone uses to tell results apart, so each dialog
	 * must be shown with one of these values for its result to be handled.
	 */
	public static final String TAG_DialogMessageEdittext2Buttons = "DialogMessageEdittext2Buttons";
	public static final String TAG_DialogMessage2Buttons = "DialogMessage2Buttons";
	public static final String TAG_DialogMessage3Buttons = "DialogMessage3Buttons";
	public static final String TAG_DialogMessage1Button = "DialogMessage1Button";
	public static final String TAG_DIALOG_NEWFILE = "TAG_DIALOG_NEWFILE";
	/**
	 * onCreate calls showHelpOnFirstLaunch only when this is false, and it starts as true.
	 */
	private boolean fakeversion = true;
	/**
	 * Incremented by each askPermissions call and reset in onCreate; after a denial,
	 * onRequestPermissionsResult asks again only while this is below 1, and otherwise finishes the
	 * activity.
	 */
	private int countPermissionsAsks=0;
	/**
	 * Holds the warning dialog returned by askBasicPermissions so that onPause and the permission
	 * callbacks can dismiss it; it is null whenever no warning is showing.
	 */
	private CustomDialog permissionsWarningDialog = null;
	/**
	 * The three lock flags record which stored passwords guard the action currently being opened.
	 * Every gate clears them and sets them again, and the OK callback reads them later, so they
	 * always reflect the gate that set them last.
	 */
	private boolean pwd1Lock = false;
	private boolean pwd2Lock = false;
	private boolean pwd3Lock = false;
	/**
	 * Set to this activity in onCreate; the dialog builders and wizard launches use it as their
	 * context.
	 */
	private Activity actMain = null;
	/**
	 * A headless fragment that copies the template's photos in the background; onCreate finds it
	 * again by tag, so a copy keeps running across screen rotation.
	 */
	private MainAsyncNewFile fragmentAsyncNewFile;
	/**
	 * lockUI and unLockUI switch between these two views. The contents view is the same adlayout
	 * that Ads.showAds fills, so locking hides the banner as well.
	 */
	protected View mProgressContainer;
	protected View mContentsContainer;

    private final String DIALOG_HELP = "DIALOG_HELP";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout has to be set before any of the findViewById calls below can find their
		// views.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_activity);
		actMain = this;

		// With readAgain set to true, each XML's defaults are applied again on every creation, but
		// only to keys that have no stored value, so settings the user changed are kept.
		PreferenceManager.setDefaultValues(this, R.xml.basic_preferences, true);
		PreferenceManager.setDefaultValues(this, R.xml.email_preferences, true);
		PreferenceManager.setDefaultValues(this, R.xml.wifi_preferences, true);
		PreferenceManager.setDefaultValues(this, R.xml.about_preferences, true);
		PreferenceManager.setDefaultValues(this,
				R.xml.translators_preferences, true);
		PreferenceManager.setDefaultValues(this, R.xml.scanner_preferences,
				true);
		PreferenceManager.setDefaultValues(this,
				R.xml.users_preferences, true);
		PreferenceManager.setDefaultValues(this, R.xml.zxing30_preferences,
				true);
		PreferenceManager.setDefaultValues(this,
				R.xml.calculator_preferences, true);
		PreferenceManager.setDefaultValues(this,
				R.xml.projects_preferences, true);

		// Clears the Wi-Fi and Bluetooth connection flags and status codes in AppConfig each time
		// this screen is created.
		AppConfig.wifiCon = false;
		AppConfig.blueCon = false;
		AppConfig.wifiStatus = 0;
		AppConfig.blueStatus = 0;


		Context ctx = this.getBaseContext();
		// Reads the purchase state on a background thread, so the checks made in this method use
		// only the state already in memory.
		syncPurchaseFromDisk(ctx);


		// Sets ViewConfiguration's private sHasPermanentMenuKey field to false so that the action
		// bar shows its overflow menu even on devices that have a hardware menu key. If the field
		// is missing or cannot be reached, the exception is ignored and the default menu behaviour
		// stays.
		try{
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		}
		catch(Exception e){
			//empty
		}

		// These two containers must be set before the lockUI and unLockUI calls at the end of this
		// method, or those calls would fail on a null view.
		mProgressContainer = findViewById(R.id.progressContainer);

		mContentsContainer = findViewById(R.id.adlayout);

		// pet nueva
		Button newPet = (Button)findViewById(R.id.new_pet);
		// The new-request button. A disabled button does nothing here and shows no message, unlike
		// the continue button.
		newPet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clears PermissionsHelper's record of a system permission dialog being on screen
				// before the action starts.
				PermissionsHelper.resetIsAndroiddialogShowing();
				if(!((LabeledImageButton)view).isEnabled()) return;

				// Clears the locks left by the last gate before working out this action's locks.
				pwd1Lock=false;
				pwd2Lock=false;
				pwd3Lock=false;
				// A password guards this action only when it is set, is not blank after trimming,
				// and its per-action flag for new requests is on; for example, a password that is
				// only spaces never locks anything.
				if(AppConfig.getPwd1(view.getContext())!=null && !AppConfig.getPwd1(view.getContext()).trim().equals("") && AppConfig.getPwd1_new_pet(view.getContext()))
					pwd1Lock = true;

				if(AppConfig.getPwd2(view.getContext())!=null && !AppConfig.getPwd2(view.getContext()).trim().equals("") && AppConfig.getPwd2_new_pet(view.getContext()))
					pwd2Lock = true;

				if(AppConfig.getPwd3(view.getContext())!=null && !AppConfig.getPwd3(view.getContext()).trim().equals("") && AppConfig.getPwd3_new_pet(view.getContext()))
					pwd3Lock = true;

				// With no lock set, the action runs at once and no dialog is shown.
				if(!pwd1Lock && !pwd2Lock && !pwd3Lock){
					nuevaPeticion();
				}
				else{
					String message = XScanPetMainActivity.this.getResources().getString(R.string.pwd_dialog_text);
					String title = XScanPetMainActivity.this.getResources().getString(R.string.chapter_pwd);
					String ok = XScanPetMainActivity.this.getResources().getString(R.string.firsttime_button_ok);

					// The password is typed into a plain EditText inside an AlertDialog; only the
					// positive button is wired, so closing the dialog any other way does nothing.
					final EditText input = new EditText(view.getContext());
					AlertDialog.Builder passwordDialog = new AlertDialog.Builder(view.getContext())
							.setTitle(title)
							.setMessage(message)
							.setView(input)
							.setPositiveButton(ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, final int whichButton) {
									String pwd = input.getText().toString();
									if(pwd==null){
										toastError(R.string.pwd_dialog_error);
										return;
									}

									// The entry passes if it equals any one of the locked
									// passwords. For example, with pwd1Lock and pwd3Lock set,
									// typing password 3 passes even though password 1 was not
									// entered. The comparison is exact and case-sensitive.
									boolean ok=false;
									if(pwd1Lock)
										if(pwd.equals(AppConfig.getPwd1(XScanPetMainActivity.this.getApplicationContext()))) ok=true;

									if(pwd2Lock)
										if(pwd.equals(AppConfig.getPwd2(XScanPetMainActivity.this.getApplicationContext()))) ok=true;

									if(pwd3Lock)
										if(pwd.equals(AppConfig.getPwd3(XScanPetMainActivity.this.getApplicationContext()))) ok=true;

									if(ok){
										nuevaPeticion();
									}
									else{
										toastError(R.string.pwd_dialog_error);
									}
								}
							});
					passwordDialog.show();
				}
			}
		});

		// pet actual
		Button contPet = (Button)findViewById(R.id.cont_pet);
		// The continue button. Unlike the new-request button, it tells the user with a toast why
		// it is disabled, because onResume disables it when no current file can be found.
		contPet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				PermissionsHelper.resetIsAndroiddialogShowing();

				if(!((LabeledImageButton)view).isEnabled()){
					ToastError(R.string.button_disabled_why);
					return;
				}

				pwd1Lock=false;
				pwd2Lock=false;
				pwd3Lock=false;
				// Same gate as above, but the per-action flags come from the cont_pet settings.
				if(AppConfig.getPwd1(view.getContext())!=null && !AppConfig.getPwd1(view.getContext()).trim().equals("") && AppConfig.getPwd1_cont_pet(view.getContext()))
					pwd1Lock = true;

				if(AppConfig.getPwd2(view.getContext())!=null && !AppConfig.getPwd2(view.getContext()).trim().equals("") && AppConfig.getPwd2_cont_pet(view.getContext()))
					pwd2Lock = true;

				if(AppConfig.getPwd3(view.getContext())!=null && !AppConfig.getPwd3(view.getContext()).trim().equals("") && AppConfig.getPwd3_cont_pet(view.getContext()))
					pwd3Lock = true;

				if(!pwd1Lock && !pwd2Lock && !pwd3Lock){
					continuarPeticion();
				}
				else{
					String message = XScanPetMainActivity.this.getResources().getString(R.string.pwd_dialog_text);
					String title = XScanPetMainActivity.this.getResources().getString(R.string.chapter_pwd);
					String ok = XScanPetMainActivity.this.getResources().getString(R.string.firsttime_button_ok);

					final EditText input = new EditText(view.getContext());
					AlertDialog.Builder passwordDialog = new AlertDialog.Builder(view.getContext())
							.setTitle(title)
							.setMessage(message)
							.setView(input)
							.setPositiveButton(ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, final int whichButton) {
									String pwd = input.getText().toString();
									if(pwd==null){
										toastError(R.string.pwd_dialog_error);
										return;
									}

									boolean ok=false;
									if(pwd1Lock)
										if(pwd.equals(AppConfig.getPwd1(XScanPetMainActivity.this.getApplicationContext()))) ok=true;

									if(pwd2Lock)
										if(pwd.equals(AppConfig.getPwd2(XScanPetMainActivity.this.getApplicationContext()))) ok=true;

									if(pwd3Lock)
										if(pwd.equals(AppConfig.getPwd3(XScanPetMainActivity.this.getApplicationContext()))) ok=true;

									if(ok){
										continuarPeticion();
									}
									else{
										toastError(R.string.pwd_dialog_error);
									}
								}
							});
					passwordDialog.show();
				}
			}
		});

		// scan test
		Button scanTest = (Button)findViewById(R.id.test_scan);
		// Opens the test scan without any password gate; scanPrueba still applies the ads check.
		scanTest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PermissionsHelper.resetIsAndroiddialogShowing();
				scanPrueba();
			}
		});

		// ficheros
		Button fichPet = (Button)findViewById(R.id.fich_pet);
		// Opens file management without any password gate; gestionFicheros still applies the ads
		// check.
		fichPet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PermissionsHelper.resetIsAndroiddialogShowing();
				gestionFicheros();
			}
		});

		// confpet
		Button confPet = (Button)findViewById(R.id.config_pet);
		// The settings button, guarded by the config_pet password flags.
		confPet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PermissionsHelper.resetIsAndroiddialogShowing();
				if(!((LabeledImageButton)view).isEnabled()) return;

				pwd1Lock=false;
				pwd2Lock=false;
				pwd3Lock=false;
				if(AppConfig.getPwd1(view.getContext())!=null && !AppConfig.getPwd1(view.getContext()).trim().equals("") && AppConfig.getPwd1_config_pet(view.getContext()))
					pwd1Lock = true;

				if(AppConfig.getPwd2(view.getContext())!=null && !AppConfig.getPwd2(view.getContext()).trim().equals("") && AppConfig.getPwd2_config_pet(view.getContext()))
					pwd2Lock = true;

				if(AppConfig.getPwd3(view.getContext())!=null && !AppConfig.getPwd3(view.getContext()).trim().equals("") && AppConfig.getPwd3_config_pet(view.getContext()))
					pwd3Lock = true;

				if(!pwd1Lock && !pwd2Lock && !pwd3Lock){
					configPeticion();
				}
				else{
					String message = XScanPetMainActivity.this.getResources().getString(R.string.pwd_dialog_text);
					String title = XScanPetMainActivity.this.getResources().getString(R.string.chapter_pwd);
					String ok = XScanPetMainActivity.this.getResources().getString(R.string.firsttime_button_ok);

					final EditText input = new EditText(view.getContext());
					AlertDialog.Builder passwordDialog = new AlertDialog.Builder(view.getContext())
							.setTitle(title)
							.setMessage(message)
							.setView(input)
							.setPositiveButton(ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, final int whichButton) {
									String pwd = input.getText().toString();
									if(pwd==null){
										toastError(R.string.pwd_dialog_error);
										return;
									}

									boolean ok=false;
									if(pwd1Lock)
										if(pwd.equals(AppConfig.getPwd1(XScanPetMainActivity.this.getApplicationContext()))) ok=true;

									if(pwd2Lock)
										if(pwd.equals(AppConfig.getPwd2(XScanPetMainActivity.this.getApplicationContext()))) ok=true;

									if(pwd3Lock)
										if(pwd.equals(AppConfig.getPwd3(XScanPetMainActivity.this.getApplicationContext()))) ok=true;

									if(ok){
										configPeticion();
									}
									else{
										toastError(R.string.pwd_dialog_error);
									}
								}
							});
					passwordDialog.show();
				}

			}
		});

		// send pet
		Button sendPet = (Button)findViewById(R.id.send_pet2);
		// Opens the send screen without any password gate.
		sendPet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PermissionsHelper.resetIsAndroiddialogShowing();
				enviarPeticion();
			}
		});

		// projects button
		TableRow projectsAndBackup = (TableRow) findViewById(R.id.projectsRow_mainAct);

		// The projects row is a TableRow, not a LabeledImageButton, so it has no enabled check;
		// projectSelectorSetup hides it when projects are off.
		projectsAndBackup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PermissionsHelper.resetIsAndroiddialogShowing();

				pwd1Lock=false;
				pwd2Lock=false;
				pwd3Lock=false;
				// The projects action is guarded by the projects_selector flags.
				if(AppConfig.getPwd1(view.getContext())!=null && !AppConfig.getPwd1(view.getContext()).trim().equals("") && AppConfig.getPwd1_projects_selector(view.getContext()))
					pwd1Lock = true;

				if(AppConfig.getPwd2(view.getContext())!=null && !AppConfig.getPwd2(view.getContext()).trim().equals("") && AppConfig.getPwd2_projects_selector(view.getContext()))
					pwd2Lock = true;

				if(AppConfig.getPwd3(view.getContext())!=null && !AppConfig.getPwd3(view.getContext()).trim().equals("") && AppConfig.getPwd3_projects_selector(view.getContext()))
					pwd3Lock = true;

				if(!pwd1Lock && !pwd2Lock && !pwd3Lock){
					ProjectsOnClick();
				}
				else{
					String message = XScanPetMainActivity.this.getResources().getString(R.string.pwd_dialog_text);
					String title = XScanPetMainActivity.this.getResources().getString(R.string.chapter_pwd);
					String ok = XScanPetMainActivity.this.getResources().getString(R.string.firsttime_button_ok);

					final EditText input = new EditText(view.getContext());
					AlertDialog.Builder passwordDialog = new AlertDialog.Builder(view.getContext())
							.setTitle(title)
							.setMessage(message)
							.setView(input)
							.setPositiveButton(ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, final int whichButton) {
									String pwd = input.getText().toString();
									if(pwd==null){
										toastError(R.string.pwd_dialog_error);
										return;
									}

									boolean ok=false;
									if(pwd1Lock)
										if(pwd.equals(AppConfig.getPwd1(XScanPetMainActivity.this.getApplicationContext()))) ok=true;

									if(pwd2Lock)
										if(pwd.equals(AppConfig.getPwd2(XScanPetMainActivity.this.getApplicationContext()))) ok=true;

									if(pwd3Lock)
										if(pwd.equals(AppConfig.getPwd3(XScanPetMainActivity.this.getApplicationContext()))) ok=true;

									if(ok){
										ProjectsOnClick();
									}
									else{
										toastError(R.string.pwd_dialog_error);
									}
								}
							});
					passwordDialog.show();
				}
			}
		});

		if(!fakeversion) showHelpOnFirstLaunch();

		// The flag is cleared here and is set only when the wizard starts, so the onResume that
		// follows creation asks for permissions only when no wizard was launched.
		PermissionsHelper.dontaskPermissionsNextTimeOnResume=false;

		// The wizard is marked as shown before it starts, so it runs only once even if it is left
		// early; the flag stops onResume from asking for permissions over the wizard.
		if(!WizardTools.getWasShown(this)){
			PermissionsHelper.dontaskPermissionsNextTimeOnResume=true;
			WizardTools.setWasShown(this);

			WizardTools.startWizard(this);
		}

		// The retry counter and warning dialog are reset on each creation, so after a rotation the
		// permission flow starts over.
		countPermissionsAsks=0;
		permissionsWarningDialog = null;


		try{
			// Consent is requested only from users who have neither an in-app purchase nor the
			// full app; any error here is logged and startup goes on.
			if(!InAppConfig.getFullPurchasedAppOnlyMemory(this) && !AdsConfig.getFullApp(this)){
				EU_RGPD_v2(this);
			}
		}
		catch(Exception err){
			err.printStackTrace();
		}

		initAds();

		setAppTitle();

        // find the retained background fragment
        FragmentManager fm = getFragmentManager();
        // After a configuration change, the FragmentManager still holds the fragment under this
        // tag, so the one that is already running is reused rather than created again.
        fragmentAsyncNewFile = (MainAsyncNewFile) fm.findFragmentByTag("FRAGMENT_MainAsyncNewFile");
        // first time - create and initialize it
        if (fragmentAsyncNewFile == null) {
            fragmentAsyncNewFile = new MainAsyncNewFile();

            // fragment  parameters
            Bundle args = new Bundle();
            // The ID argument matches the tag; onPostExecute uses this same string to recognise
            // results from this fragment.
            args.putString("ID", "FRAGMENT_MainAsyncNewFile");
            fragmentAsyncNewFile.setArguments(args);

            fm.beginTransaction().add(fragmentAsyncNewFile, "FRAGMENT_MainAsyncNewFile").commit();
        }

        // sync the UI with the fragment's running state
        boolean running = false;
        // If a template-photo copy is still running, for example after a rotation, the progress
        // view stays up until onPostExecute unlocks it.
        if (fragmentAsyncNewFile != null && fragmentAsyncNewFile.getIsRunning()) running = true;

        // keep the UI locked while the fragment is still working (e.g. after a screen rotation)
        if (running)
            lockUI();

        if (!running)
            unLockUI();
	}


	/**
	 * Loads the purchase state from disk and syncs the ad tick counter on a single background
	 * thread. shutdown only stops new tasks from being accepted, so the task already submitted
	 * still runs and the thread ends after it. The runnable posted back to the main looper is
	 * empty.
	 */
	private void syncPurchaseFromDisk(final Context ctx) {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		final Handler handler = new Handler(Looper.getMainLooper());
		executor.execute(new Runnable() {

			@Override
			public void run() {
				InAppConfig.getFullPurchasedAppWithDisk(ctx);
				Ads.syncTicks(ctx);
				handler.post(new Runnable() {

					@Override
					public void run() {

					}
				});
			}
		});
		executor.shutdown();

	}

	/**
	 * Kept from the last consent request so that the load callbacks can read the consent status;
	 * askUserEnableAdsAgain and menu item 2124 replace it and reset it.
	 */
	private ConsentInformation consentInformation;




	/**
	 * Asks the User Messaging Platform to update the consent state, with the under-age tag set to
	 * false. On success it loads the form only when one is available. On failure it stores
	 * IAB_STATUS_UNKNOWN, and with that status blockByLackofAds never blocks. Exceptions thrown
	 * while the request is built are ignored.
	 */
	private void EU_RGPD_v2(final Activity act){
		try {
			// Set tag for under age of consent. false means users are not under age
			// of consent.
			ConsentRequestParameters params = new ConsentRequestParameters.Builder()
					.setTagForUnderAgeOfConsent(false)
					.build();

			consentInformation = UserMessagingPlatform.getConsentInformation(this.getApplicationContext());
			consentInformation.requestConsentInfoUpdate(this, params,
					new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
						@Override
						public void onConsentInfoUpdateSuccess() {
							// The consent information state was updated.
							// You are now ready to check if a form is available.
							if (consentInformation.isConsentFormAvailable()) {
								loadFormConsent(act);
							}
						}
					},
					new ConsentInformation.OnConsentInfoUpdateFailureListener() {
						@Override
						public void onConsentInfoUpdateFailure(FormError formError) {
							// Handle the error.
							AppConfig.setIABStatus(act, "IAB_STATUS_UNKNOWN");
							Log.d(TAG, "onConsentFormLoadFailure:" + formError.getMessage());
						}
					}
			);
		}
		catch(Exception ex){
			//empty
		}
	}


	/**
	 * Initialises the mobile ads SDK off the main thread and then shows the banner on the main
	 * thread. adsInitPending is raised first so that a checkInAppPurchaseStatus call from onResume
	 * during the setup returns without making a second banner.
	 */
	public void initAds()
	{
		try{
			final Activity myact = this;

			ExecutorService executor = Executors.newSingleThreadExecutor();
			final Handler handler = new Handler(Looper.getMainLooper());
			adsInitPending = true;
			executor.execute(new Runnable() {

				@Override
				public void run() {
					// Background work here
					try {
						Ads.initMobileAds(myact);
					} catch (Exception e) {
						e.printStackTrace();
					}


					handler.post(new Runnable() {

						@Override
						public void run() {
							try {
								// UI Thread work here

								adsInitPending = false;
								// The banner is made here whatever the purchase state is; the
								// checkInAppPurchaseStatus call that follows sees a banner and,
								// for paying users, hides and destroys it.
								mAdView = Ads.showAds(myact,(LinearLayout) findViewById(R.id.adlayout));
								checkInAppPurchaseStatus();

							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					});
				}
			});
			// Stops the executor from taking new tasks; the setup already submitted still runs to
			// the end.
			executor.shutdown();
		}
		catch(Exception err){
			err.printStackTrace();
		}
	}


	private  ConsentForm consentForm;

	/**
	 * Loads the consent form and stores a status for blockByLackofAds to read. REQUIRED resets the
	 * ad failure counter to 0, stores IAB_STATUS_REQUIRED and shows the form; when the form is
	 * dismissed it loads again, so the form returns until the status changes. OBTAINED stores the
	 * same REQUIRED string and shows nothing, and any other status stores IAB_STATUS_UNKNOWN. When
	 * a load fails, the status is set to unknown and the load is tried again at once. The UMP form
	 * has to be loaded on the UI thread.
	 */
	public void loadFormConsent(final Activity act) {
		try {
			// Loads a consent form. Must call on ui thread.
			UserMessagingPlatform.loadConsentForm(
					XScanPetMainActivity.this,
					new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
						@Override
						public void onConsentFormLoadSuccess(ConsentForm consentForm) {
							XScanPetMainActivity.this.consentForm = consentForm;
							if(consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED){
								//form must be shown
								AppConfig.setIABAdsFailsCounter(act, 0);
								AppConfig.setIABStatus(act, "IAB_STATUS_REQUIRED");

								consentForm.show(
										XScanPetMainActivity.this,
										new ConsentForm.OnConsentFormDismissedListener() {
											@Override
											public void onConsentFormDismissed(@Nullable FormError formError) {
												// Handle dismissal by reloading form.
												loadFormConsent(act);
											}
										}
								);
							}
							else if(consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
								// Consent already obtained
								AppConfig.setIABStatus(act, "IAB_STATUS_REQUIRED");
							}
							else{
								AppConfig.setIABStatus(act, "IAB_STATUS_UNKNOWN");
							}




						}
					},
					new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
						@Override
						public void onConsentFormLoadFailure(FormError formError) {
							// Handle Error.
							Log.d(TAG, "onConsentFormLoadFailure:" + formError.getMessage());
							AppConfig.setIABStatus(act, "IAB_STATUS_UNKNOWN");

							loadFormConsent(act);
						}
					}
			);
		}
		catch(Exception ex){
			//empty
		}
	}

	/**
	 * Blocks an action only when all of these hold: the consent status is known, there is no
	 * licence for today, there is no purchase, the app is not the full app, and the ad failure
	 * counter is above 150. For example, a counter of 151 blocks and a counter of 150 does not. An
	 * exception inside the checks lets the action go ahead.
	 */
	public boolean blockByLackofAds(Activity act)
	{
		if(AppConfig.getIABStatus(act).equals("IAB_STATUS_UNKNOWN")){
			return false;
		}

		try{
			if(AdsLicences.isTodayLicenceGranted(this)){
				return false;
			}

			if(InAppConfig.getFullPurchasedAppOnlyMemory(this)){
				return false;
			}

			if(AdsConfig.getFullApp(this)){
				return false;
			}

			if(AppConfig.getIABAdsFailsCounter(this)>150){
				//lock because did not show ads 150 times
				return true;
			}
		}
		catch(Exception ex){

		}

		return false;
	}

	/**
	 * The banner view is null when no banner is showing; several lifecycle methods call it inside
	 * try blocks that ignore the error this raises when it is null.
	 */
	private AdView mAdView = null;

	/**
	 * Raised by initAds while the SDK is starting; checkInAppPurchaseStatus returns at once while
	 * it is true.
	 */
	private boolean adsInitPending=false;

	/**
	 * Brings the banner in line with the purchase state. An unpaid user with no banner gets one
	 * made and resumed, and a paid user with a banner has it hidden, destroyed and cleared. The
	 * other two cases are left as they are. The title is refreshed each time, because its subtitle
	 * shows the licence mode.
	 */
	private void checkInAppPurchaseStatus(){
		if(adsInitPending) return;

		boolean paid = InAppConfig.getFullPurchasedAppOnlyMemory(this);
		paid = paid || AdsConfig.getFullApp(this);

		boolean init = mAdView==null;
		LinearLayout main=(LinearLayout) findViewById(R.id.adlayout);

		if(!paid && init){
			try{
				mAdView = Ads.showAds(this,main);
			} catch(Exception err){
				//empty
			}

			try{
				mAdView.resume();
			} catch(Exception err){
				//empty
			}


		}
		if(paid && !init){
			try{
				// Destroy the AdView.
				mAdView.setVisibility(View.GONE);
				mAdView.destroy();
				mAdView=null;
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}

		setAppTitle();
	}

	@Override
	public void onDestroy() {
		try{
			// Destroy the AdView.
			mAdView.destroy();
			mAdView=null;
		}catch(Exception ex){
			//empty
		}
		super.onDestroy();
	}

	/**
	 * Formats the version string into the title template and shows the licence mode as the
	 * subtitle. Only a missing resource is caught.
	 */
	private void setAppTitle(){
		try {
			String versionName = getResources().getString(R.string.version);
			String title = String.format(getResources().getString(R.string.app_version_name),versionName);

			ActionBar ab = getSupportActionBar();
			ab.setTitle(title);
			ab.setSubtitle(AdsLicences.getLicenceMode(this));
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Shows an error toast for a string resource; the lower-case toastError(int) below does the
	 * same.
	 */
	private void ToastError(int mensaje){
		ToastTools.showErrorToast(this,mensaje);
	}

	/** Called when leaving the activity */
	@Override
	protected void onPause() {
		// Pauses the banner while the screen is hidden and dismisses the permission warning so
		// that it does not stay attached to a paused window; a later onResume can show it again
		// through askPermissions.
		try{
			mAdView.pause();
		}catch(Exception ex){
			//empty
		}
		try{
			if(permissionsWarningDialog!=null){
				permissionsWarningDialog.dismiss();
				permissionsWarningDialog=null;
			}
		}catch(Exception ex){
			//empty
		}
		super.onPause();
	}

	/** Called when returning to the activity */
	@Override
	public void onResume() {
		// Runs every time the screen comes back, including after the wizard, the capture screen
		// and the settings. It resumes the banner, refreshes settings and the purchase state, sets
		// the projects row, recomputes which buttons are enabled, and then may ask for
		// permissions, open the folder wizard or show the rating reminder.
		super.onResume();
		try{
			mAdView.resume();
		}catch(Exception ex){
			//empty
		}

		// refresh cfg
		GPSToolsV4.gpsEnd(this, getApplicationContext());
		// Rebuilds the spreadsheet column settings on each resume, so changes made in the settings
		// screen apply when the user returns.
		AppConfig.createExcelCols(this);

		try{checkInAppPurchaseStatus();}catch(Exception errx){/*empty*/}

		projectSelectorSetup();

		LabeledImageButton contpet   = (LabeledImageButton)findViewById(R.id.cont_pet);
		LabeledImageButton send_pet2 = (LabeledImageButton)findViewById(R.id.send_pet2);
		LabeledImageButton fich_pet  = (LabeledImageButton)findViewById(R.id.fich_pet);
		LabeledImageButton test_scan = (LabeledImageButton)findViewById(R.id.test_scan);
		LabeledImageButton new_pet   = (LabeledImageButton)findViewById(R.id.new_pet);

		// On the ASF path all five buttons are enabled first and then narrowed. Without the folder
		// grant, every button except test scan is disabled. With the grant, continue and send
		// depend on whether the current file is in the folder. Any exception disables those two.
		if(ASFFileHelper.mustUseASF()){
			new_pet.EnableButton();
			contpet.EnableButton();
			send_pet2.EnableButton();
			fich_pet.EnableButton();
			test_scan.EnableButton();

			try{
				if(!ASFFileHelper.isScanpetFolderGranted(getApplicationContext())){
					new_pet.DisableButton();
					contpet.DisableButton();
					send_pet2.DisableButton();
					fich_pet.DisableButton();
				}
				else{
					if(!ASFFileHelper.fileExists(getApplicationContext(), ASFFileHelper.getScanpetFolder(getApplicationContext()),AppConfig.getFichActual(this))){
						contpet.DisableButton();
						send_pet2.DisableButton();
					}
					else{
						contpet.EnableButton();
						send_pet2.EnableButton();
					}
				}
			}
			catch(Exception ex){
				contpet.DisableButton();
				send_pet2.DisableButton();
			}
		}
		else{
			// On the legacy path, when runtime permissions are in force, all five buttons follow
			// the basic-permission state. The storage check after it runs last, so its result for
			// continue and send overrides the permission block.
			if(PermissionsHelper.isDynamicPermissionsActive()){
				// For android versions. >= Marshmallow permissions are controlled dynamically
				if(!PermissionsHelper.areBasicPermissionsGranted(this)){
					new_pet.DisableButton();
					contpet.DisableButton();
					send_pet2.DisableButton();
					fich_pet.DisableButton();
					test_scan.DisableButton();
				}
				else{
					new_pet.EnableButton();
					contpet.EnableButton();
					send_pet2.EnableButton();
					fich_pet.EnableButton();
					test_scan.EnableButton();
				}
			}

			try{
				// With storage missing or read-only, continue and send are disabled; otherwise
				// they follow whether the current file exists in the scanpet directory.
				if(!ExternalStoragePublicData.isExternalStorageAvailable() || ExternalStoragePublicData.isExternalStorageReadOnly()){
					contpet.DisableButton();
					send_pet2.DisableButton();
				}
				else{
					String name = AppConfig.getFichActual(this);
					if(!ExternalStoragePublicData.fileExists("scanpet",name)){
						contpet.DisableButton();
						send_pet2.DisableButton();
					}
					else{
						contpet.EnableButton();
						send_pet2.EnableButton();
					}
				}
			}
			catch(Exception ex){
				contpet.DisableButton();
				send_pet2.DisableButton();
			}
		}

		AdsLicences.showMarketMenu(this);

		// The permission request is skipped only on the resume straight after the flag was set,
		// for example after the wizard opened or a permission dialog returned; the flag is then
		// cleared so the next resume asks again.
		if(PermissionsHelper.isDynamicPermissionsActive()){
			if(!PermissionsHelper.dontaskPermissionsNextTimeOnResume){
				askPermissions();
			}

			PermissionsHelper.dontaskPermissionsNextTimeOnResume=false;
		}

		// While the folder grant is missing, every resume opens the first folder-wizard step
		// again, in a new task that clears the activities above it.
		if(ASFFileHelper.mustUseASF())
			if(!ASFFileHelper.isScanpetFolderGranted(getApplicationContext())){
				Intent ix = new Intent(getBaseContext(),ASFFolderWizardStepA.class);
				ix.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(ix);
			}

		if(RememberComent.shouldShowRemember(this)){
			RememberComent.showRemember(this);
		}
	}

	private void toastError(int mensaje){
		ToastTools.showErrorToast(this,mensaje);
	}

	private void toastError(String mensaje){
		ToastTools.showErrorToast(this,mensaje);
	}

	/**
	 * Shown when blockByLackofAds blocks an action. Enabling ads resets the stored consent and
	 * runs the consent flow again, so the form can be shown once more; buying opens the purchase
	 * menu.
	 */
	public void askUserEnableAdsAgain(final Context ctx){

		try {

			String title = XScanPetMainActivity.this.getResources().getString(R.string.RGPD_title);

			String msg = XScanPetMainActivity.this.getResources().getString(R.string.RGPD_err);

			String p1 = XScanPetMainActivity.this.getResources().getString(R.string.RGPD_enable_ads);

			String p2 = XScanPetMainActivity.this.getResources().getString(R.string.RGPD_buy_app);


			new AlertDialog.Builder(ctx)
					.setTitle(title)
					.setMessage(msg)
					.setPositiveButton(p1, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							consentInformation = UserMessagingPlatform.getConsentInformation(ctx);
							consentInformation.reset();

							EU_RGPD_v2(actMain);

						}
					})
					.setNegativeButton(p2, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent ix=new Intent(actMain,MarketBuyMenuActivity.class);
							actMain.startActivity(ix);
						}
					})
					.show();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}


	}

	/**
	 * Builds a suggested file name from the output base name, an underscore, a timestamp in the
	 * pattern yyyyMMdd_HHmm and an extension that depends on the output format. For example, the
	 * base name stock with XLSX gives stock_, then eight date digits, an underscore, four time
	 * digits and .xlsx. An unknown format adds no extension.
	 */
	public void nuevaPeticion(){
		if(blockByLackofAds(this)){
			askUserEnableAdsAgain(this);
			return;
		}


		try {
			String namefichdest = AppConfig.getFicheroSal(this);
			new GregorianCalendar();
			int fileType = AppConfig.getTipoFichSalida(getApplicationContext(),AppConfig.FILEFORMAT_XLS);
			String ext = "";
			if(fileType == AppConfig.FILEFORMAT_XLS) ext = ".xls";
			if(fileType == AppConfig.FILEFORMAT_XLSX) ext = ".xlsx";
			namefichdest = namefichdest + "_" + DateTools.now("yyyyMMdd_HHmm") + ext;
			String message = String.format(getResources().getString(R.string.create_new_pet),namefichdest);

			String title="NEW FILE";
			try {
				title = getResources().getString(R.string.create_new_pet_title);
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}

			String hint_name = getResources().getString(R.string.rename_file_title);
			String predeterminedFilename  = "";
			String predeterminedExtension = "";

			try {

				// Splits the suggested name into its stem and extension for the dialog. If the
				// split fails, both stay empty; a non-empty extension gets its dot added back
				// below.
				String[] arr = BasicStorage.getFileNameSplitted(namefichdest);
				predeterminedFilename  = arr[0];
				predeterminedExtension = arr[1];

			}
			catch(Exception ex){
				//empty
			}

			if(predeterminedExtension != null && !predeterminedExtension.equals(""))
				predeterminedExtension = "." + predeterminedExtension;

			// The typed name comes back through onDialogDone under TAG_DIALOG_NEWFILE, which calls
			// nuevaPeticionAction.
			FragmentTransaction ft = getFragmentManager().beginTransaction();



			CustomDialogMessageEdittextNewFile.newInstance(
					R.drawable.dialogbox_shape_rect_material_blue, R.drawable.ic_border_color,
					title,message,
					hint_name,predeterminedFilename,predeterminedExtension,
					R.drawable.dialogbox_shape_circle_material_green, R.drawable.ic_action_accept, R.anim.dialogbox_zoom_blink,null,
					R.drawable.dialogbox_shape_circle_material_red, R.drawable.ic_action_cancel, 0, null)
					.show(ft,TAG_DIALOG_NEWFILE);

		} catch (Resources.NotFoundException e) {
			// A missing resource for the message or hint closes the main screen.
			e.printStackTrace();

			// Close activity
			finish();
		}
	}

	/**
	 * Checks the name from the new-file dialog: null, blank and invalid names all show the same
	 * error toast. A valid name goes to the ASF branch or the legacy-storage branch.
	 */
	public void nuevaPeticionAction(final String namefichdest){
		if(namefichdest==null)		{
			toastError(R.string.error_invalid_filename);
			return;
		}

		if(namefichdest.trim().equals("")){
			toastError(R.string.error_invalid_filename);
			return;
		}

		if(!BasicStorage.isValidFileName(namefichdest)){
			toastError(R.string.error_invalid_filename);
			return;
		}

		LabeledImageButton contpet = (LabeledImageButton)findViewById(R.id.cont_pet);

		if(ASFFileHelper.mustUseASF()){
			newPetWithASFv2(getApplicationContext(),namefichdest,contpet);
		}
		else{
			newPetBeforeASF(namefichdest, contpet);
		}
	}

	/**
	 * Holds the error message from newPetWithASFv2's worker thread; null means success. It is
	 * cleared before each run and read on the UI thread after the post.
	 */
	static String errorBackground=null;
	/**
	 * Checks the folder grant on the calling thread, then locks the UI and does the folder,
	 * template and copy work on a background thread. Each exit from the worker, whether it failed
	 * or succeeded, posts finishOnUi, so the UI is unlocked every time.
	 */
	private void newPetWithASFv2(final Context ctx,final String namefichdest, final LabeledImageButton contpet){
		if(!ASFFileHelper.isScanpetFolderGranted(ctx)){
			toastError(R.string.asf_folder_error);
			return;
		}

		errorBackground=null;

		lockUI();

		ExecutorService executor = Executors.newSingleThreadExecutor();
		final Handler handler = new Handler(Looper.getMainLooper());
		executor.execute(new Runnable() {

			@Override
			public void run() {
				// finishes on the UI thread, also when the background work failed
				final Runnable finishOnUi = new Runnable() {

					@Override
					public void run() {
						try{
							unLockUI();

							if(errorBackground != null){
								contpet.DisableButton();
								toastError(errorBackground);
								return;
							}

							AppConfig.setFichActual(ctx,namefichdest);
							contpet.EnableButton();

							// Capture opens straight away when copying template photos is off, or
							// when the folder has no entry named PHOTOS_ followed by the template
							// name; for a template named t.xls, the name looked up is
							// PHOTOS_t.xls.
							if(!AppConfig.getCopyPhotosFromTemplate(ctx) ||
									ASFFileHelper.findFile(ctx,ASFFileHelper.getScanpetFolder(ctx), "PHOTOS_" + AppConfig.getFichPlantilla(ctx))==null){
								Intent itx = AppConfig.getCaptureActivityIntent(getBaseContext());
								itx.putExtra("action",1);
								startActivity(itx);
							}
							else{
								// copy photos from template
								lockUI();

								// this thread will release the ui after finished
								fragmentAsyncNewFile.doAction(namefichdest);
							}
						}
						catch(Exception errx){
							toastError("ERROR");
						}
					}
				};

				// The conf and sys subfolders are created on each run; failures are only logged
				// and do not stop the new file.
				Uri scanpetFolder = ASFFileHelper.getScanpetFolder(ctx);
				try{
					ASFFileHelper.createFolder(ctx,scanpetFolder,ASFFileHelper.confScanpetFolder);
				}
				catch(Exception err){
					err.printStackTrace();
				}

				try{
					ASFFileHelper.createFolder(ctx,scanpetFolder,ASFFileHelper.sysScanpetFolder);
				}
				catch(Exception err){
					err.printStackTrace();
				}

				// With no template present, an empty one is created first and the start and end
				// rows are both set to "2".
				if(ASFFileHelper.findFile(ctx,scanpetFolder, AppConfig.getFichPlantilla(ctx))==null){
					try{
						AppConfig.createFichVacio(getApplicationContext(), AppConfig.getFichPlantilla(ctx));
						AppConfig.setFilaInicio(ctx, "2");
						AppConfig.setFilaFin(ctx, "2");
					}
					catch( Exception errx){
						errorBackground = getString(R.string.error_notemplatecreated);
						handler.post(finishOnUi);
						return;
					}
				}
				// An existing file of the same name is backed up before the new file is written
				// over it.
				BasicStorage.backupFileIfAlreadyExists(ctx,"scanpet", namefichdest);
				// Outside additive mode the new file is a copy of the template; in additive mode
				// it is an empty file.
				if(!AppConfig.getAdditiveMode(ctx)){
					// if we are not in additive mode, create new file as copy of template file
					try{
						ASFFileHelper.copyFile(ctx,scanpetFolder,AppConfig.getFichPlantilla(ctx), namefichdest);
					}
					catch( Exception errx){
						errorBackground = getString(R.string.error_nonewfilecopy);
						handler.post(finishOnUi);
						return;
					}
				}
				else{
					// in additive mode, the new file is empty (no copy from template file)
					try{
						AppConfig.createFichVacio(getApplicationContext(), namefichdest);
					}
					catch(Exception errx){
						errorBackground = getString(R.string.error_nonewfilecopy);
						handler.post(finishOnUi);
						return;
					}
				}

				handler.post(finishOnUi);

			}
		});
		executor.shutdown();
	}

	/**
	 * Runs the same steps as newPetWithASFv2, but all on the calling thread and without locking
	 * the UI; each failure disables continue and shows its own toast.
	 */
	private void newPetWithASF(final Context ctx, final String namefichdest, final LabeledImageButton contpet){
		if(!ASFFileHelper.isScanpetFolderGranted(ctx)){
			toastError(R.string.asf_folder_error);
			return;
		}

		Uri scanpetFolder = ASFFileHelper.getScanpetFolder(ctx);

		try{
			ASFFileHelper.createFolder(ctx,scanpetFolder,ASFFileHelper.confScanpetFolder);
		}
		catch(Exception err){
			err.printStackTrace();
		}

		try{
			ASFFileHelper.createFolder(ctx,scanpetFolder,ASFFileHelper.sysScanpetFolder);
		}
		catch(Exception err){
			err.printStackTrace();
		}

		if(ASFFileHelper.findFile(ctx,scanpetFolder, AppConfig.getFichPlantilla(ctx))==null){
			try{
				AppConfig.createFichVacio(getApplicationContext(), AppConfig.getFichPlantilla(this));
				AppConfig.setFilaInicio(this, "2");
				AppConfig.setFilaFin(this, "2");
			}
			catch( Exception errx){
				toastError(R.string.error_notemplatecreated);
				contpet.DisableButton();
				return;
			}
		}
		BasicStorage.backupFileIfAlreadyExists(ctx,"scanpet", namefichdest);

		if(!AppConfig.getAdditiveMode(this)){
			// if we are not in additive mode, create new file as copy of template file
			try{
				ASFFileHelper.copyFile(ctx,scanpetFolder,AppConfig.getFichPlantilla(this), namefichdest);
			}
			catch( Exception errx){
				contpet.DisableButton();
				toastError(R.string.error_nonewfilecopy);
				return;
			}
		}
		else{
			// in additive mode, the new file is empty (no copy from template file)
			try{
				AppConfig.createFichVacio(getApplicationContext(), namefichdest);
			}
			catch(Exception errx){
				contpet.DisableButton();
				toastError(R.string.error_nonewfilecopy);
				return;
			}
		}

		AppConfig.setFichActual(this,namefichdest);
		contpet.EnableButton();

		if(!AppConfig.getCopyPhotosFromTemplate(this) || ASFFileHelper.findFile(ctx,ASFFileHelper.getScanpetFolder(ctx), "PHOTOS_" + AppConfig.getFichPlantilla(this))==null){
			Intent itx = AppConfig.getCaptureActivityIntent(getBaseContext());
			itx.putExtra("action",1);
			startActivity(itx);
		}
		else{
			// copy photos from template
			lockUI();

			// this thread will release the ui after finished
			fragmentAsyncNewFile.doAction(namefichdest);
		}
	}

	/**
	 * The legacy-storage version works on the public scanpet directory. A failure to create the
	 * directory disables continue and stops, and the template-photo test checks for a folder
	 * rather than searching for a file.
	 */
	private void newPetBeforeASF(final String namefichdest, final LabeledImageButton contpet){
		try{ExternalStoragePublicData.createDirectory("scanpet");}catch(Exception errx){contpet.DisableButton();toastError(R.string.error_nodirectory);return;}
		if(!ExternalStoragePublicData.fileExists("scanpet",AppConfig.getFichPlantilla(this))){
			try{
				AppConfig.createFichVacio(getApplicationContext(), AppConfig.getFichPlantilla(this));
				AppConfig.setFilaInicio(this, "2");
				AppConfig.setFilaFin(this, "2");
			}
			catch( Exception errx){
				toastError(R.string.error_notemplatecreated);
				contpet.DisableButton();
				return;
			}
		}
		BasicStorage.backupFileIfAlreadyExists(getApplicationContext(),"scanpet", namefichdest);
		if(!AppConfig.getAdditiveMode(this)){
			// if we are not in additive mode, create new file as copy of template file
			try{
				ExternalStoragePublicData.copyFileinExternalStorage("scanpet", AppConfig.getFichPlantilla(this),"scanpet", namefichdest);
			}
			catch( Exception errx){
				contpet.DisableButton();
				toastError(R.string.error_nonewfilecopy);
				return;
			}
		}
		else{
			// in additive mode, the new file is empty (no copy from template file)
			try{
				AppConfig.createFichVacio(getApplicationContext(), namefichdest);
			}
			catch(Exception errx){
				contpet.DisableButton();
				toastError(R.string.error_nonewfilecopy);
				return;
			}
		}
		AppConfig.setFichActual(this,namefichdest);
		contpet.EnableButton();

		if(!AppConfig.getCopyPhotosFromTemplate(this) ||
				ExternalStoragePublicData.folderExists("scanpet", "PHOTOS_" + AppConfig.getFichPlantilla(this))==false){
			Intent itx = AppConfig.getCaptureActivityIntent(getBaseContext());
			itx.putExtra("action",1);
			startActivity(itx);
		}
		else{
			// copy photos from template
			lockUI();

			// this thread will release the ui after finished
			fragmentAsyncNewFile.doAction(namefichdest);
		}
	}

	/**
	 * Opens capture with action 2, for continuing the current file; a new file opens it with
	 * action 1.
	 */
	public void continuarPeticion(){
		if(blockByLackofAds(this)){
			askUserEnableAdsAgain(this);
			return;
		}

		Intent itx = AppConfig.getCaptureActivityIntent(getBaseContext());
		itx.putExtra("action",2);
		startActivity(itx);
	}

	public void scanPrueba(){
		if(blockByLackofAds(this)){
			askUserEnableAdsAgain(this);
			return;
		}

		// MenuOptionActivity opens at the page given by menu_position; test scan uses 5, send uses
		// 3 and file management uses 4.
		Intent itx = new Intent(getBaseContext(), MenuOptionActivity.class);
		itx.putExtra("menu_position", 5);
		startActivity(itx);
	}

	public void enviarPeticion(){
		if(blockByLackofAds(this)){
			askUserEnableAdsAgain(this);
			return;
		}
		Intent itx = new Intent(getBaseContext(), MenuOptionActivity.class);
		itx.putExtra("menu_position", 3);
		startActivity(itx);
	}

	public void configPeticion(){
		if(blockByLackofAds(this)){
			askUserEnableAdsAgain(this);
			return;
		}

		Intent itx=new Intent(getBaseContext(), PreferencesHeaders.class);
		startActivity(itx);
	}

	public void gestionFicheros(){
		if(blockByLackofAds(this)){
			askUserEnableAdsAgain(this);
			return;
		}

		Intent itx = new Intent(getBaseContext(), MenuOptionActivity.class);
		itx.putExtra("menu_position", 4);
		startActivity(itx);
	}

	/**
	 * Item 2121 is added only in debug builds, the privacy item 2123 is always added, and the
	 * consent item 2124 is added only for users with no purchase.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.wzd_main_menu, menu);
		if(InAppConfig.debug)
			menu.add(Menu.NONE, 2121,
					Menu.NONE, "Consume App Purchase(Debug)");

		menu.add(Menu.NONE, 2123,
				Menu.NONE, XScanPetMainActivity.this.getResources().getString(R.string.asf_privacy_policy));

		if(!InAppConfig.getFullPurchasedAppOnlyMemory(this) && !AdsConfig.getFullApp(this))
			menu.add(Menu.NONE, 2124,
					Menu.NONE, XScanPetMainActivity.this.getResources().getString(R.string.RGPD_title));

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// In debug builds the debug item opens the market menu; in other builds the item does not
		// exist.
		case 2121: {
			if(InAppConfig.debug){
				Intent ix = new Intent(this, MarketMenuActivity.class);
				startActivity(ix);
			}
			return true;
		}

		case 2122:
			return true;

		case 2123: {
			Intent ix = new Intent(Intent.ACTION_VIEW);
			ix.setData(Uri.parse("https://sites.example/privacy-policy-terms-of-service"));
			startActivity(ix);
			return true;
		}

			// The paid state is checked again here because the menu is built once and can still
			// hold this item after a purchase; the consent is then reset and asked for again.
			case 2124:{
				if(!InAppConfig.getFullPurchasedAppOnlyMemory(this) && !AdsConfig.getFullApp(this)){
					// reset and ask again
					consentInformation = UserMessagingPlatform.getConsentInformation(this);
					consentInformation.reset();

					EU_RGPD_v2(actMain);
				}
				return true;
			}


		case R.id.helppet:
			ayuda();
			return true;

		case R.id.market_licences:
			AdsLicences.showMarketMenuFromButton(this);
			return true;

		case R.id.userid:
			userID();
			return true;

		case R.id.wizard:
			wizard();
			return true;

        case R.id.action_help:
                showActionBarHelp();
                return true;

		default:
			return super.onOptionsItemSelected(item);
		}

	}

    /**
     * Picks the multi-line help layout in additive mode and the single-line one otherwise; both
     * show the same two tutorial links.
     */
    private void showActionBarHelp() {
        // Create an instance of the dialog fragment and show it
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        CustomDialogHelpWithVideoTutorial dialog;

        boolean additiveMode = AppConfig.getAdditiveMode(this);
        if(additiveMode){
            dialog = CustomDialogHelpWithVideoTutorial.newInstance(
                    getResources().getString(R.string.help_pet),
                    R.layout.main_activity_multiline_help,
                    AppConfig.getURLQuickStartTutorial(),
                    AppConfig.getURLBasicFeaturesTutorial());
        }
        else{
            dialog = CustomDialogHelpWithVideoTutorial.newInstance(
                    getResources().getString(R.string.help_pet),
                    R.layout.main_activity_monoline_help,
                    AppConfig.getURLQuickStartTutorial(),
                    AppConfig.getURLBasicFeaturesTutorial());
        }

        dialog.show(ft,DIALOG_HELP);
    }

	/**
	 * Uses the same gate as the main buttons, with the wizard flags, before the setup wizard
	 * opens.
	 */
	private void wizard(){
		pwd1Lock=false;
		pwd2Lock=false;
		pwd3Lock=false;
		if(AppConfig.getPwd1(getBaseContext())!=null && !AppConfig.getPwd1(getBaseContext()).trim().equals("") && AppConfig.getPwd1_wizard(getBaseContext()))
			pwd1Lock = true;

		if(AppConfig.getPwd2(getBaseContext())!=null && !AppConfig.getPwd2(getBaseContext()).trim().equals("") && AppConfig.getPwd2_wizard(getBaseContext()))
			pwd2Lock = true;

		if(AppConfig.getPwd3(getBaseContext())!=null && !AppConfig.getPwd3(getBaseContext()).trim().equals("") && AppConfig.getPwd3_wizard(getBaseContext()))
			pwd3Lock = true;

		if(!pwd1Lock && !pwd2Lock && !pwd3Lock){
			WizardTools.startWizard(actMain);
		}
		else{
			String message = actMain.getResources().getString(R.string.pwd_dialog_text);
			String title = actMain.getResources().getString(R.string.chapter_pwd);
			String ok = actMain.getResources().getString(R.string.firsttime_button_ok);

			final EditText input = new EditText(actMain);
			AlertDialog.Builder passwordDialog = new AlertDialog.Builder(actMain)
					.setTitle(title)
					.setMessage(message)
					.setView(input)
					.setPositiveButton(ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, final int whichButton) {
							String pwd = input.getText().toString();
							if(pwd==null){
								toastError(R.string.pwd_dialog_error);
								return;
							}

							boolean ok=false;
							if(pwd1Lock)
								if(pwd.equals(AppConfig.getPwd1(XScanPetMainActivity.this.getApplicationContext()))) ok=true;

							if(pwd2Lock)
								if(pwd.equals(AppConfig.getPwd2(XScanPetMainActivity.this.getApplicationContext()))) ok=true;

							if(pwd3Lock)
								if(pwd.equals(AppConfig.getPwd3(XScanPetMainActivity.this.getApplicationContext()))) ok=true;

							if(ok){
								WizardTools.startWizard(actMain);
							}
							else{
								toastError(R.string.pwd_dialog_error);
							}
						}
					});
			passwordDialog.show();
		}
	}

	/**
	 * The user-ID gate uses the userID flags; when it passes, the password dialog is closed before
	 * the ID dialog opens.
	 */
	private void userID(){
		pwd1Lock=false;
		pwd2Lock=false;
		pwd3Lock=false;
		if(AppConfig.getPwd1(getBaseContext())!=null && !AppConfig.getPwd1(getBaseContext()).trim().equals("") && AppConfig.getPwd1_userID(getBaseContext()))
			pwd1Lock = true;

		if(AppConfig.getPwd2(getBaseContext())!=null && !AppConfig.getPwd2(getBaseContext()).trim().equals("") && AppConfig.getPwd2_userID(getBaseContext()))
			pwd2Lock = true;

		if(AppConfig.getPwd3(getBaseContext())!=null && !AppConfig.getPwd3(getBaseContext()).trim().equals("") && AppConfig.getPwd3_userID(getBaseContext()))
			pwd3Lock = true;

		if(!pwd1Lock && !pwd2Lock && !pwd3Lock){
			askUserID();
		}
		else{
			String message = actMain.getResources().getString(R.string.pwd_dialog_text);
			String title = actMain.getResources().getString(R.string.chapter_pwd);
			String ok = actMain.getResources().getString(R.string.firsttime_button_ok);

			final EditText input = new EditText(actMain);
			AlertDialog.Builder passwordDialog = new AlertDialog.Builder(actMain)
					.setTitle(title)
					.setMessage(message)
					.setView(input)
					.setPositiveButton(ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, final int whichButton) {
							String pwd = input.getText().toString();
							if(pwd==null){
								toastError(R.string.pwd_dialog_error);
								return;
							}

							boolean ok=false;
							if(pwd1Lock)
								if(pwd.equals(AppConfig.getPwd1(XScanPetMainActivity.this.getApplicationContext()))) ok=true;

							if(pwd2Lock)
								if(pwd.equals(AppConfig.getPwd2(XScanPetMainActivity.this.getApplicationContext()))) ok=true;

							if(pwd3Lock)
								if(pwd.equals(AppConfig.getPwd3(XScanPetMainActivity.this.getApplicationContext()))) ok=true;

							if(ok){
								dialog.dismiss();
								askUserID();
							}
							else{
								toastError(R.string.pwd_dialog_error);
							}
						}
					});
			passwordDialog.show();
		}
	}

	/**
	 * Fills the field with the stored user ID; whatever is entered when OK is pressed is saved,
	 * including an empty string.
	 */
	private void askUserID(){
		String Nombre = getResources().getString(R.string.db_type_userID);
		String title = getResources().getString(R.string.db_type_userID);
		String ok = getResources().getString(R.string.item_button_ok);

		final EditText input = new EditText(actMain);
		input.setText(AppConfig.getUserID(getApplicationContext()));
		AlertDialog.Builder passwordDialog = new AlertDialog.Builder(actMain)
				.setTitle(title)
				.setView(input)
				.setPositiveButton(ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, final int whichButton) {
						String pwd = input.getText().toString();
						if(pwd==null) pwd="";
						AppConfig.setUserID(getApplicationContext(), pwd);
					}
				});
		passwordDialog.show();

	}

	private void ayuda(){
		if(pagesEnabled()){
			Intent ix = new Intent(this, zzfulish_1.class);
			ix.putExtra("requested_page_key","safdsadf");
			startActivity(ix);
			if(pagesEnabled()){
				new Intent(this, zzfulish_2.class);
				ix.putExtra("requested_page_key","safds adf");
				startActivity(ix);
			}
			if(pagesEnabled()){
				new Intent(this, zzfulish_3.class);
				ix.putExtra("requested_page_key","s afds adf");
				startActivity(ix);
			}
			if(pagesEnabled()){
				new Intent(this, zzfulish_4.class);
				ix.putExtra("requested_page_key","safds adf");
				startActivity(ix);
			}
			if(pagesEnabled()){
				new Intent(this, zzfulish_5.class);
				ix.putExtra("requested_page_key","safds adf ");
				startActivity(ix);
			}
			if(pagesEnabled()){
				new Intent(this, zzfulish_6.class);
				ix.putExtra("requested_page_key","safds6adf");
				startActivity(ix);
			}
			if(pagesEnabled()){
				new Intent(this, zzfulish_7.class);
				ix.putExtra("requested_page_key","safds 7adf");
				startActivity(ix);
			}
		}
		else{
			// Opens the first-time guide at its main page; CLEAR_WHEN_TASK_RESET removes it from
			// the back stack when the task is reset from the launcher.
			Intent intent = new Intent(this, FirstTimeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			intent.putExtra("requested_page_key", FirstTimeActivity.getMainPage());
			this.startActivity(intent);
		}
	}

	/**
	 * The loop runs 100 times, so count ends at 100; since that is not below 0, the method returns
	 * false.
	 */
	private boolean pagesEnabled(){
		String xx="";
		int count=0;
		for(int i=0; i < 100; i++){
			xx += i;
			count++;
		}
		if(count < 0) return true;
		else return false;
	}

	/**
	 * Compares the device code with a fixed list of device names; any match switches the scanner
	 * compatibility mode. The comparison uses Build.DEVICE exactly as reported.
	 */
	private void cameraCompatibility(){
		String device = Build.DEVICE;
		device.toUpperCase().trim();
		if(device.equals("GT-P1000"))
			oldCompatibility();
		if(device.equals("GT-P1000L"))
			oldCompatibility();
		if(device.equals("GT-P1000M"))
			oldCompatibility();
		if(device.equals("GT-P1000N"))
			oldCompatibility();
		if(device.equals("GT-P1000R"))
			oldCompatibility();
		if(device.equals("GT-P1000T"))
			oldCompatibility();
		if(device.equals("SC-01C"))
			oldCompatibility();
		if(device.equals("SCH-I800"))
			oldCompatibility();
		if(device.equals("SGH-T849"))
			oldCompatibility();
		if(device.equals("SHW-M180K"))
			oldCompatibility();
		if(device.equals("SHW-M180L"))
			oldCompatibility();
		if(device.equals("SHW-M180S"))
			oldCompatibility();
		if(device.equals("SHW-M180S"))
			oldCompatibility();
		if(device.equals("SPH-P100"))
			oldCompatibility();
	}

	private void oldCompatibility(){
		AppConfig.setModoCompatibilidad(this,"ZXing 1.7");
	}

	/**
	 * For users with no purchase, checks whether Google Play is installed before the activity is
	 * finished.
	 */
	@Override
	public void onBackPressed(){
		PermissionsHelper.resetIsAndroiddialogShowing();

		try{
			if(!InAppConfig.getFullPurchasedAppOnlyMemory(this) && !AdsConfig.getFullApp(this)){
				Ads.isGooglePlayInstalled(getBaseContext());
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}

		finish();
	}

	/**
	 * Compares the version code of the package named in the call with the one last stored under
	 * help_first_show. When they match it returns false. Otherwise it stores the new code with a
	 * synchronous commit, opens the update page and applies camera compatibility. If the package
	 * cannot be found, nothing is stored and it returns false.
	 */
	private boolean showHelpOnFirstLaunch() {
		try {
			int versionCode = getPackageManager().getPackageInfo("com.zalnerio.scanpet", 0).versionCode;

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

			if (versionCode == prefs.getInt("help_first_show", 0)) return false;


			prefs.edit().putInt("help_first_show", versionCode).commit();


			Intent intent = new Intent(this, FirstTimeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			intent.putExtra("requested_page_key", FirstTimeActivity.getUpdatePage());
			this.startActivity(intent);

		} catch (Exception e) {
			Log.w(TAG, e);
			return false;
		}

		try {
			cameraCompatibility();
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Opens the video tutorials URL from AppConfig in whatever app handles ACTION_VIEW.
	 */
	@Override
	public void showHelp() {
		Intent ix = new Intent(Intent.ACTION_VIEW);
		ix.setData(Uri.parse(AppConfig.getURLVideotutorials()));
		startActivity(ix);
	}

	/**
	 * Each tag check is separate, not an else-if chain. Only TAG_DIALOG_NEWFILE, when not
	 * cancelled, starts real work, and every result is also passed to onDialogDonePermissions.
	 */
	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
		if(tag.equals(TAG_DialogMessageEdittext2Buttons)){
			if(cancelled == false){
				toastOK("OK=" + message);
			}
			else{
				toastError("CANCEL=" + tag);
			}
		}

		if(tag.equals(TAG_DialogMessage3Buttons)){
			if(cancelled == false){
				if(message.equals("OK_1")){
					toastOK("OK_1_" + tag);
				}
				else{
					ToastTools.showInfoToast(this, "OK_2_" + tag);
				}
			}
			else{
				toastError("CANCEL=" + tag);
			}
		}

		if(tag.equals(TAG_DialogMessage2Buttons)){
			if(cancelled == false){
				toastOK("OK=" + tag);
			}
			else{
				toastError("CANCEL=" + tag);
			}
		}
		if(tag.equals(TAG_DialogMessage1Button))
		{
			toastOK("OK=" + tag);
		}
		if(tag.equals(TAG_DIALOG_NEWFILE)){
			if(!cancelled){
				nuevaPeticionAction(message.toString());
			}
		}

		onDialogDonePermissions(tag,cancelled,message);
	}

	@Override
	public void onPostExecute(String fragmentID, Integer option, Bundle data) {
		// Only results from the new-file fragment are handled; its bundle carries the file name
		// and a return code.
		if(fragmentID != null && fragmentID.equals("FRAGMENT_MainAsyncNewFile")){
			String namefichdest = data.getString("PAR_FILENAME");
			int retcode  = data.getInt("PAR_RETCODE");
			nuevaPeticionPostProcess(namefichdest,retcode);
		}
	}

	/**
	 * Every return code unlocks the UI. Code 0 then opens capture with action 1, and code -1 first
	 * shows a copy error; any other code only unlocks.
	 */
	private void nuevaPeticionPostProcess(String namefichdest, int retcode){
		if(retcode==0){
			unLockUI();

			Intent itx = AppConfig.getCaptureActivityIntent(getBaseContext());
			itx.putExtra("action",1);
			startActivity(itx);

		}
		else if(retcode==-1){
			ToastError(R.string.imgpref_err_copy_from_template);
			unLockUI();
		}
		else{
			unLockUI();
		}
	}

	/**
	 * Shows the progress view and hides the contents, so no button can be pressed while background
	 * work runs.
	 */
	private void lockUI(){
		mProgressContainer.setVisibility(View.VISIBLE);
		mContentsContainer.setVisibility(View.GONE);
	}

	private void unLockUI(){
		mProgressContainer.setVisibility(View.GONE);
		mContentsContainer.setVisibility(View.VISIBLE);
	}

	private void Ejemplo1(View v){
		ToastTools.showErrorToast(this,"asdfklasdf asfdas df as fdaskfd asdf asdfl aslfd asfd asdfsa df safasdfsafd ");
	}

	private void Ejemplo2(View v){
		FragmentTransaction ft = getFragmentManager().beginTransaction();

		// The three-button dialog reports its choice to onDialogDone under
		// TAG_DialogMessage3Buttons.
		CustomDialogMessage3Buttons.newInstance(
				R.drawable.dialogbox_shape_rect_material_blue, R.drawable.bstar_white,
				"Title2 Title Title Title TitleTitle2 Title Title Title TitleTitle2 Title Title Title Title",
				" Enter Text Enter Text Enter  FINEnter Text Enter Text Enter  FINEnter Text Enter Text Enter  FINEnter Text Enter Text Enter  FINEnter Text Enter Text Enter  FINEnter Text Enter Text Enter  FINEnter Text Enter Text Enter  FINEnter Text Enter Text Enter  FIN",
				R.drawable.dialogbox_shape_rect_material_green, R.drawable.bsave_white, 0, "Aceptar Aceptar",
				R.drawable.dialogbox_shape_rect_material_blue, R.drawable.bsearch_white, 0, "Buscar Buscar",
				R.drawable.dialogbox_shape_rect_material_red, R.drawable.bcancel_white, 0, "Cancelar Cancelar")
				.show(ft,TAG_DialogMessage3Buttons);
	}

	private void Ejemplo3(View v){
		FragmentTransaction ft = getFragmentManager().beginTransaction();

		CustomDialogMessage1Button.newInstance(
				R.drawable.dialogbox_shape_rect_material_blue, R.drawable.bstar_white,
				"Title2 Title Title Title Title",
				"Enter Text Enter Text Enter  FINEnter Text Enter Text Enter  FINEnter Text Enter Text Enter  FIN",
				R.drawable.dialogbox_shape_rect_material_green, R.drawable.bsave_white, 0, "Aceptar")
				.show(ft,TAG_DialogMessage1Button);
	}

	private void Ejemplo3() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();

		CustomDialogMessageEdittext2Buttons.newInstance(
				R.drawable.dialogbox_shape_rect_orange, R.drawable.bstar_white,
				"Title Title Title Title Title",
				"Enter Text Enter Text Enter  FIN",
				"soy el edittextsoy",
				R.drawable.dialogbox_shape_rect_material_blue, R.drawable.bsave_white, 0, "Grabar",
				R.drawable.dialogbox_shape_rect_material_orange, R.drawable.bforbidden_white, 0, "Cancelaa")
				.show(ft, TAG_DialogMessageEdittext2Buttons);
	}

	/**
	 * Resolves the string resource and shows it as a success toast.
	 */
	private void toastOK(int resId){
		final String mensaje = getResources().getString(resId);
		ToastTools.showOkToast(this,mensaje);
	}

	private void ToastError(String mensaje){
		ToastTools.showErrorToastShort(this,mensaje);
	}

	private void toastOK(String mensaje){
		ToastTools.showOkToast(this,mensaje);
	}

	/**
	 * Adds the text after the resource string and shows the result as a short error toast.
	 */
	private void ToastError(int resId, String mensaje){
		String str = getResources().getString(resId);
		str+=mensaje;
		ToastTools.showErrorToastShort(this,str);
	}


	/**
	 * Counts the request before asking, and keeps the returned warning dialog so that it can be
	 * dismissed later.
	 */
	private void askPermissions(){
		countPermissionsAsks++;

		permissionsWarningDialog = PermissionsHelper.askBasicPermissions(this);
	}

	/**
	 * For the request callback, dismisses the warning, sets the flag so that the resume after the
	 * system dialog does not ask again, and requests the permissions. For the failure callback, it
	 * sets the same flag and closes the activity.
	 */
	public void onDialogDonePermissions(String tag, boolean cancelled,
			CharSequence message) {

		PermissionsHelper.resetIsAndroiddialogShowing();

		if(tag.equals("TAG_CALLBACK_PERMISSION_REQUEST_BASIC")){

			try{if(permissionsWarningDialog!=null){permissionsWarningDialog.dismiss();permissionsWarningDialog=null;}}catch(Exception errx){/* empty */}

			PermissionsHelper.dontaskPermissionsNextTimeOnResume=true;
			PermissionsHelper.requestBasicPermissions(this);
		}

		if(tag.equals("TAG_CALLBACK_PERMISSION_REQUEST_BASIC_FAILED")){

			try{if(permissionsWarningDialog!=null){permissionsWarningDialog.dismiss();permissionsWarningDialog=null;}}catch(Exception errx){/* empty */}

			PermissionsHelper.dontaskPermissionsNextTimeOnResume=true;

			// Close activity
			finish();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Only request code 15 is handled here; any other code goes to the superclass.
		if (requestCode != 15) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		if (PermissionsHelper.verifyPermissions(grantResults)) {
			// Permission has been granted

			PermissionsHelper.resetIsAndroiddialogShowing();

			// Once permissions are granted on legacy storage, the scanpet directory is created at
			// once; a failure shows an error toast.
			if(!ASFFileHelper.mustUseASF()){
				try{ExternalStoragePublicData.createDirectory("scanpet");}catch(Exception errx){ToastError(getResources().getString(R.string.error_nodirectory));return;}
			}
		} else {
			// Permission request was denied.
			if(countPermissionsAsks<1){
				askPermissions();
			}
			else{
				// Close activity
				finish();
			}
		}
	}

	/**
	 * Hides the projects row unless projects are both switched on and available. A local project
	 * shows the phone icon and no role icon. A cloud project shows the Dropbox or Google Drive
	 * icon and the master or client role icon, and each icon is hidden when neither check matches.
	 * When both checks match, the one tested second sets the icon.
	 */
	private void projectSelectorSetup(){
		TableRow projectsAndBackupRow = (TableRow) findViewById(R.id.projectsRow_mainAct);
		if(!AppConfig.getProjectsActive(this) || !AppConfig.areProjectsAvailable()){
			projectsAndBackupRow.setVisibility(View.GONE);
		}
		else{
			projectsAndBackupRow.setVisibility(View.VISIBLE);

			ImageView cloudicon = (ImageView) findViewById(R.id.project_cloudicon_mainAct);
			ImageView roleIcon  = (ImageView) findViewById(R.id.project_roleicon_mainAct);

			TextView projectName = (TextView) findViewById(R.id.project_name_mainAct);

			if(AppConfig.isActiveProjectLocalProject(this)){
				cloudicon.setVisibility(View.VISIBLE);
				cloudicon.setImageDrawable(getResources().getDrawable(R.drawable.ic_cellphone_android));

				roleIcon.setVisibility(View.GONE);
				projectName.setText(getResources().getString(R.string.projects_local_project));
			}
			else{
				boolean hasChanged=false;

				if(AppConfig.isActiveProjectCloudTypeDropbox(this)){
					cloudicon.setVisibility(View.VISIBLE);
					cloudicon.setImageDrawable(getResources().getDrawable(R.drawable.ic_dropbox));
					hasChanged=true;
				}

				if(AppConfig.isActiveProjectCloudTypeGDrive(this)){
					cloudicon.setVisibility(View.VISIBLE);
					cloudicon.setImageDrawable(getResources().getDrawable(R.drawable.ic_google_drive));
					hasChanged=true;
				}

				if(!hasChanged) cloudicon.setVisibility(View.GONE);

				hasChanged=false;

				if(AppConfig.isDeviceAMasterDevice(this)){
					roleIcon.setVisibility(View.VISIBLE);
					roleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_voice));
					hasChanged=true;
				}

				if(AppConfig.isDeviceAClientDevice(this)){
					roleIcon.setVisibility(View.VISIBLE);
					roleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_ear_hearing));
					hasChanged=true;
				}

				if(!hasChanged) roleIcon.setVisibility(View.GONE);

				projectName.setText(AppConfig.getProjectsActiveProjectName(this));
			}
		}
	}

	/**
	 * Lists Google Drive as index 0 and Dropbox as index 1, with the saved index preselected. A
	 * choice is saved as soon as it is tapped, even if the dialog is then closed without OK. OK
	 * reads the saved index and opens the matching selector; any other stored value opens nothing.
	 */
	public void ProjectsOnClick(){
		final CharSequence[] items = {
				getResources().getString(R.string.gdrive),
				getResources().getString(R.string.dropbox)};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.projects_button));
		builder.setIcon(R.drawable.ic_webhook);
		builder.setSingleChoiceItems(items, AppConfig.getProjectsLastSelectedCloud(getApplicationContext()), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if(item == 0) AppConfig.setProjectsLastSelectedCloud(getApplicationContext(), 0);
				if(item == 1) AppConfig.setProjectsLastSelectedCloud(getApplicationContext(), 1);
			}
		});

		builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				int cloudType = AppConfig.getProjectsLastSelectedCloud(getApplicationContext());
				if(cloudType==0){
					Intent ix = new Intent(getBaseContext(), GDriveProjectsSelector.class);
					startActivity(ix);
				}
				if(cloudType==1){
					Intent ix = new Intent(getBaseContext(), DropboxProjectsSelector.class);
					startActivity(ix);
				}
			}
		});

		AlertDialog okdialog = builder.create();
		okdialog.show();
	}
}
