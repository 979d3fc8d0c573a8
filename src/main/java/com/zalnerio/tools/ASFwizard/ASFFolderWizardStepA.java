/*
 * First wizard screen: it shows two tappable cards, and each one starts ASFFolderWizardStepB with
 * an "action" extra of 1 or 2 and then closes this screen. On creation it also starts the runtime
 * permission flow, but only when PermissionsHelper reports dynamic permissions as active.
 * askPermissions, onRequestPermissionsResult and onDialogDone share countPermissionsAsks and
 * permissionsWarningDialog: after one denial the request is asked again, and after a second denial
 * a warning dialog is shown whose callback tag finishes the activity. The back button does
 * nothing, so the screen is left only through a card or one of those finish calls.
 */
package com.zalnerio.tools.ASFwizard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.zalnerio.scanpet.R;
import com.zalnerio.tools.dialogs.CustomDialog;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.permissions.PermissionsHelper;
import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.tools.wizard.WizardBaseActivity;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.view.CardListView;

import java.util.LinkedList;

public class ASFFolderWizardStepA extends WizardBaseActivity implements OnDialogDoneListener, ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Counts runs of askPermissions. A denial asks again only while this is at most 1, so with
	 * onCreate's ask the flow runs twice before the warning dialog appears.
	 */
	private int countPermissionsAsks = 0;
	/**
	 * Dialog currently shown by the permission flow, or null. It is kept so
	 * onDialogDonePermissions and onPause can dismiss it.
	 */
	private CustomDialog permissionsWarningDialog = null;

	CardArrayAdapter mAdapter;
	CardListView mListView;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.asf_wizard_step_a_activity);
		getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.gray_background));


		mListView = (CardListView) this.findViewById(R.id.lista_items_stepA);

		// The adapter starts empty; the cards are added to it before it is attached to the list
		// view.
		mAdapter = new CardArrayAdapter(this, new LinkedList<Card>());
		// The call order sets the card order: the first-time card comes before the reinstall card.
		createCards1();
		createCards2();

		mListView.setAdapter(mAdapter);

		// ### DYNAMIC PERMISSIONS ###
		countPermissionsAsks = 0;
		permissionsWarningDialog = null;
		// When the helper reports dynamic permissions as inactive, no request is made and the
		// cards are usable straight away.
		if (PermissionsHelper.isDynamicPermissionsActive()){
			askPermissions();
		}

	}

	private void ToastOk(int resourceId){
		ToastTools.showOkToast(this, this.getResources().getString(resourceId));
	}
	private void ToastError(String message){
		ToastTools.showErrorToastShort(this, message);
	}
	private void ToastOk(String message){
		ToastTools.showOkToast(this, message);
	}
	private void ToastError(int r, String message){
		ToastTools.showErrorToastShort(this, this.getResources().getString(r) + message);
	}


	private void askPermissions() {
		// The counter is incremented before asking, so a denial handled in
		// onRequestPermissionsResult already sees this attempt in the count.
		countPermissionsAsks++;
		// The returned dialog is stored so a later callback or onPause can dismiss it.
		permissionsWarningDialog = PermissionsHelper.askBasicPermissions(this);
	}


	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
		onDialogDonePermissions(tag, cancelled, message);
	}
	/**
	 * Branches on the dialog tag. The basic-request tag dismisses any warning dialog and then
	 * issues the system permission request. The failed tag dismisses it and finishes the activity.
	 * Any other tag only gets the flag reset.
	 */
	public void onDialogDonePermissions(String tag, boolean cancelled, CharSequence message) {

		PermissionsHelper.resetIsAndroiddialogShowing();

		if (tag.equals("TAG_CALLBACK_PERMISSION_REQUEST_BASIC")) {
			// Errors from dismiss are swallowed so that the request or the finish still happens.
			try{
				if (permissionsWarningDialog != null){
					permissionsWarningDialog.dismiss();
					permissionsWarningDialog = null;
				}
			}catch (Exception e){}
			PermissionsHelper.requestBasicPermissions(this);
		}
		if (tag.equals("TAG_CALLBACK_PERMISSION_REQUEST_BASIC_FAILED")) {
			try{
				if (permissionsWarningDialog != null){
					permissionsWarningDialog.dismiss();
					permissionsWarningDialog = null;
				}
			}catch (Exception e){}
			finish();
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Received permission result for the basic permissions request
		PermissionsHelper.endOfAndroidDialog();
		// Results with any other request code are passed to the superclass unchanged.
		if (requestCode == 15) {
			// Check if the requested permissions have been granted
			if (PermissionsHelper.verifyPermissions(grantResults)) {
				// Basic permissions have been granted
				PermissionsHelper.resetIsAndroiddialogShowing();
				boolean success = false;
				// On a grant, when the app does not have to use ASF, a public "scanpet" directory
				// is created. Success returns quietly and failure shows an error toast. When ASF
				// is required, nothing more happens here.
				if (!ASFFileHelper.mustUseASF()){
					try{
						ExternalStoragePublicData.createDirectory("scanpet");
						success = true;
					}catch (Exception e){}
					if (!success){
						ToastError(getResources().getString(R.string.error_nodirectory));
					}else{
						return;
					}
				}


			} else {
				// Worked trace: onCreate asks, so the count is 1. A first denial meets 1 <= 1 and
				// asks again, making the count 2. A second denial meets 2 > 1 and falls to the
				// warning dialog.
				if (countPermissionsAsks <= 1){
					askPermissions();
				}else{
					// The warning is skipped while the helper reports a system dialog as showing.
					// The tag passed here sends its dismissal to onDialogDonePermissions, which
					// finishes the activity.
					if (!PermissionsHelper.isAndroiddialogShowing()){
						permissionsWarningDialog = PermissionsHelper.warningFinishAppDialog(
								this,
								getResources().getString(R.string.permissions_title),
								getResources().getString(R.string.permissions_basic_not_granted),
								"TAG_CALLBACK_PERMISSION_REQUEST_BASIC_FAILED");
					}
				}
				return;
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

	}
	@Override
	protected void onPause(){
		super.onPause();

        // Clearing the field on pause means that later callbacks find it null and skip the
        // dismissal.
        try{
			if (permissionsWarningDialog != null){
				permissionsWarningDialog.dismiss();
				permissionsWarningDialog = null;
			}
        }catch (Exception e){}
	}


	/**
	 * First-time card: it starts StepB with action 1, in a new task with the top cleared. It
	 * resets the helper's dialog flag before starting and then finishes this screen.
	 */
	private void createCards1(){
		MyCard card = new MyCard(this);
		card.titulo = getString(R.string.asf_wizard_stepA_button_firsttime_title);
		card.texto 	= getString(R.string.asf_wizard_stepA_button_firsttime);
		card.imagen = com.zalnerio.xscanpet.R.drawable.ic_folder_plus_outline;
		card.setOnClickListener(new Card.OnCardClickListener() {
			@Override
			public void onClick(Card card, View view) {
				Intent i = new Intent(getBaseContext(), ASFFolderWizardStepB.class);
				i.putExtra("action", 1);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				PermissionsHelper.resetIsAndroiddialogShowing();
				startActivity(i);
				finish();
			}
		});
		mAdapter.add(card);
	}

	/**
	 * Reinstall card: it sends action 2, and StepB treats any value other than 1 as the reinstall
	 * path.
	 */
	private void createCards2(){
		MyCard card = new MyCard(this);
		card.titulo = getString(R.string.asf_wizard_stepA_button_reinstall_title);
		card.texto 	= getString(R.string.asf_wizard_stepA_button_reinstall);
		card.imagen = com.zalnerio.xscanpet.R.drawable.ic_folder_sync_outline;
		card.setOnClickListener(new Card.OnCardClickListener() {
			@Override
			public void onClick(Card card, View view) {
				Intent i = new Intent(getBaseContext(), ASFFolderWizardStepB.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra("action", 2);
				PermissionsHelper.resetIsAndroiddialogShowing();
				startActivity(i);
				finish();
			}
		});
		mAdapter.add(card);
	}




	// ##################################################################
	// #################### CARD LAYOUT                   ###############
	// ##################################################################



	public class MyCard extends Card {

		/**
		 * Set by createCards1 or createCards2 before the card is added, and read when the card's
		 * views are bound.
		 */
		public String titulo;
		public String texto;
		/**
		 * Drawable resource id for the thumbnail.
		 */
		public int imagen;

		public MyCard(Context context) {
			super(context, R.layout.card_wizard_option_inner_layout);

		}

		/**
		 * Each view is looked up in the parent layout, and any that is missing is simply skipped.
		 */
		@Override
		public void setupInnerViewElements(ViewGroup parent, View view) {
			TextView text = (TextView) parent.findViewById(R.id.main_inner_title);
			TextView subText = (TextView) parent.findViewById(R.id.main_inner_subtitle);
			ImageView img = (ImageView) parent.findViewById(R.id.main_inner_thumbnail);

			if (text!=null){
				text.setText(titulo);
			}
			if (subText!=null){
				subText.setText(texto);
			}
			if (img!=null){
				// The outer activity's resources are used here, which is why the card is an inner
				// class tied to the activity.
				img.setImageDrawable(ASFFolderWizardStepA.this.getResources().getDrawable(imagen));
			}

		}
	}



	// ##################################################################
	// #################### Action Bar                   ###############
	// ##################################################################

	@Override
	protected int getActionBarDrawable(){
		// Icon and title hooks for WizardBaseActivity's action bar. StepB returns the same values.
		return R.drawable.wiz_peq;
	}
	@Override
	protected int getActionBarTitle(){
		return R.string.wzd_p1_title;
	}
	// back button disabled
	@Override
	public void onBackPressed() {}
}
