package com.zalnerio.tools.wizard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import androidx.core.app.ActivityCompat;

import com.zalnerio.scanpet.R;
import com.zalnerio.tools.ASFwizard.ASFFolderWizardStepA;
import com.zalnerio.tools.dialogs.CustomDialog;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.inapppurchase.InAppConfig;
import com.zalnerio.tools.market.AdsConfig;
import com.zalnerio.tools.permissions.PermissionsHelper;
import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.XScanPetMainActivity;
import com.shamanland.fab.FloatingActionButton;

import java.util.Locale;
import java.util.Random;

/**
 * Activity principal del wizard
 */
public class P1_Activity 
		extends WizardBaseActivity
		implements OnDialogDoneListener,
		           ActivityCompat.OnRequestPermissionsResultCallback 
{
	/**
	 * Shared by all instances; only condiciones_scanpet_new draws from it.
	 */
	private static final Random rand = new Random();
	
	//Contador de las veces que se han pedido los permisos.
	//Para saber si hay que mostrar el mensaje explicando puede salir La aplicación
	//O no.
	private int mPermissionsRequestAttempts = 0;
	
	/**
	 * Holds whichever permissions dialog is showing: the explanation from askPermissions or the
	 * give-up warning. Every dismiss path sets it back to null.
	 */
	private CustomDialog mPermissionsWarningDialog = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.wizard_p1_activity);

		getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.white));
		
		FloatingActionButton fabbutton = (FloatingActionButton) findViewById(R.id.next_button);
		fabbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				continueWizard();
			}
		});
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.amiwiki_wizard_show);
		fabbutton.startAnimation(anim);
		
		FloatingActionButton fabbutton_cancel = (FloatingActionButton) findViewById(R.id.cancel_button);
		fabbutton_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The helper flag is reset before leaving. CLEAR_TOP closes any activities above
				// the main activity if it is already in the task.
				PermissionsHelper.resetIsAndroiddialogShowing();
				finish();
				Intent intent = new Intent(v.getContext(), XScanPetMainActivity.class);
	            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(intent);
			}
		});
		
		Button button = (Button) findViewById(R.id.wizard_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				continueWizard();
			}
		});
		
    	// Starts each creation with a fresh retry count and no dialog, so the first denial is
    	// always retried once.
    	mPermissionsRequestAttempts = 0;
    	mPermissionsWarningDialog = null;
		
		// Permissions are requested before the folder wizard is launched, so on devices that need
		// both, the request is already issued when ASFFolderWizardStepA opens.
		if (PermissionsHelper.isDynamicPermissionsActive()) {
			askPermissions();
		}

		//Si hay que usar ASF y la carpeta de scanpet no está concedida, se lanza el wizard de concesión de carpeta
		if (ASFFileHelper.mustUseASF()) {
			if (!ASFFileHelper.isScanpetFolderGranted(getApplicationContext())) {
				Intent intent = new Intent(getBaseContext(), ASFFolderWizardStepA.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
			}
		}
	}
	
	public void continueWizard() {

			// The dialog flag is reset before moving on. P1 finishes after starting P2, so it does
			// not stay in the back stack.
			PermissionsHelper.resetIsAndroiddialogShowing();
			startActivity(new Intent(getBaseContext(), P2_Activity.class));
			finish();

	}

	/**
	 * Returns true about one call in four, and only when no full version is recorded, the package
	 * name has no "XSCANPET" in any case, and the language is en, es, de or fr.
	 */
	public boolean condiciones_scanpet_new(Context ctx) {

		if (InAppConfig.getFullPurchasedAppOnlyMemory(ctx)) return false;//No si ya se compró la FULL (en memoria)

		if (AdsConfig.getFullApp(ctx)) return false;//No si ya compró la FULL

		if (this.getApplicationContext().getPackageName().toUpperCase().contains("XSCANPET")) return false;//No si está en la versión XScanPet

		if (!Locale.getDefault().getLanguage().equals("en") && !Locale.getDefault().getLanguage().equals("es")
			&& !Locale.getDefault().getLanguage().equals("de") && !Locale.getDefault().getLanguage().equals("fr")){
			return false;//No si el idioma no es en, es, de ni fr
		}

		// nextInt(100) yields 0..99, so nRand is 1..100. Values 76..100 are 25 of the 100, which
		// gives the 25% rate.
		int nMin=1, nMax=100;
		int nRand = rand.nextInt(nMax - nMin + 1) + nMin;

		//25% salta el pop
		if (nRand > 75 ) return true;
		else return false;
	}
	
	@Override
    public void onBackPressed() {
		PermissionsHelper.resetIsAndroiddialogShowing();
		super.onBackPressed();
    }
	
	
	private void ToastOk(int res_id) {
		ToastTools.showOkToast(this, getResources().getString(res_id));
    }
    
    private void ToastError(String txt) {
    	ToastTools.showErrorToastShort(this, txt);
    }
    
    private void ToastOk(String txt) {
    	ToastTools.showOkToast(this, txt);
    }
    
    /**
     * The resource text and txt are joined with no separator.
     */
    private void ToastError(int res_id, String txt) {
    	ToastTools.showErrorToastShort(this, getResources().getString(res_id) + txt);
    }
    
    /**
     * Each call counts as one attempt. The count decides between retrying and warning in
     * onRequestPermissionsResult.
     */
    private void askPermissions() {
		mPermissionsRequestAttempts += 1;
		mPermissionsWarningDialog = PermissionsHelper.askBasicPermissions(this);
    }
    
	
	///////////////////////////////
	//Método que es la Callback de los dialogs de permisos
	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
		onDialogDonePermissions(tag, cancelled, message);
	}
	
	/**
	 * The BASIC tag closes the explanation and then starts the system request. The FAILED tag
	 * comes from the give-up warning and closes the activity. Tag must not be null.
	 */
	public void onDialogDonePermissions(String tag, boolean cancelled, CharSequence message) {
		
		PermissionsHelper.resetIsAndroiddialogShowing();
		
		if (tag.equals("TAG_CALLBACK_PERMISSION_REQUEST_BASIC")) {
			
			try {
				if(mPermissionsWarningDialog != null) {
					mPermissionsWarningDialog.dismiss();
					mPermissionsWarningDialog = null;
				}
			}
			catch (Exception e) {
				//Como esto da excepción... lo dejo en try catch para atrapar y tragarme su error
			}
			
			PermissionsHelper.requestBasicPermissions(this);
			
		}
		
		if (tag.equals("TAG_CALLBACK_PERMISSION_REQUEST_BASIC_FAILED")) {
			
			try {
				if(mPermissionsWarningDialog != null) {
					mPermissionsWarningDialog.dismiss();
					mPermissionsWarningDialog = null;
				}
			}
			catch (Exception e) {
				//Como esto da excepción... lo dejo en try catch para atrapar y tragarme su error
			}
			
			finish();
		}
	}
	///////////////////////////////

	//Método que es la Callback de permisos android
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// This runs first, whatever the result, so the helper knows the system dialog has closed.
		PermissionsHelper.endOfAndroidDialog();

		switch (requestCode) {
			// Only this request code is handled here; every other code goes to the base class.
			case 15:

				if (PermissionsHelper.verifyPermissions(grantResults)) {

					PermissionsHelper.resetIsAndroiddialogShowing();

					// With ASF the folder comes through ASFFolderWizardStepA, so the public
					// "scanpet" directory is only created without it.
					if (!ASFFileHelper.mustUseASF()) {

						//Se han concedido. Asegurate de que se crea scanpet.
						try {
							ExternalStoragePublicData.createDirectory("scanpet");
						} catch (Exception ex2) {
							ToastError(getResources().getString(R.string.error_nodirectory));
							// On failure only the error toast is shown and the wizard stays open.
							return;
						}

					}

				}
				else {
					// The first denial (attempts 1) asks again. The second and later (2 or more)
					// move to the warning dialog.
					if (mPermissionsRequestAttempts <= 1) {
						//Solo se ha pedido una vez: se vuelve a pedir.
						askPermissions();
					}
					else {
						//Ya se ha pedido más de una vez: se avisa de que la aplicación se cerrará.

						//Comprobamos si el dialog de android está abierto/o no
						if (!PermissionsHelper.isAndroiddialogShowing()) {
							// This is skipped while the system dialog is reported open, so the
							// warning never stacks over it; in that case the denial shows nothing.
							mPermissionsWarningDialog = PermissionsHelper.warningFinishAppDialog(this,
									getResources().getString(R.string.permissions_title),
									getResources().getString(R.string.permissions_basic_not_granted),
									"TAG_CALLBACK_PERMISSION_REQUEST_BASIC_FAILED");
						}
					}

				}

				break;
			default:

				//Otros códigos los gestiona la clase base
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		}

	}
		
	@Override
	protected void onPause() {
		super.onPause();
		//Cierro el dialog de aviso de permisos si está visible
		try {
			// The field is nulled so the dialog callbacks do not dismiss it a second time.
			if(mPermissionsWarningDialog != null) {
				mPermissionsWarningDialog.dismiss();
				mPermissionsWarningDialog = null;
			}
		}
		catch (Exception e) {
			//Como esto da excepción... lo dejo en try catch para atrapar y tragarme su error
		}
	}


	@Override
	protected int getActionBarDrawable(){
		return (R.drawable.wiz_peq);
	}

	@Override
	protected int getActionBarTitle() {
		return (R.string.wzd_p1_title);
	}
	
	
}
