/*
 * Second wizard screen: it lets the user pick a folder through the system document-tree picker and
 * stores that folder for the app. onCreate reads the "action" extra to hide the text for the other
 * path, and wires the button to selectFolder. selectFolder opens the picker at a starting location
 * that depends on the action. onActivityResult keeps read/write access to the chosen tree, saves
 * it through ASFFileHelper, creates the conf and sys subfolders, and shows a toast. The screen
 * finishes only after a successful pick or when no picker can be launched, because back is
 * disabled.
 */
package com.zalnerio.tools.ASFwizard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalnerio.scanpet.R;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.tools.wizard.WizardBaseActivity;

@SuppressLint("NewApi")
public class ASFFolderWizardStepB extends WizardBaseActivity {

	/**
	 * 1 selects the first-time texts and the default starting folder; any other value follows the
	 * reinstall path.
	 */
	int action; // FIRST TIME == 1
	/**
	 * Request code that matches the picker's result in onActivityResult.
	 */
	private int A11_FOLDER_PERMISSION = 10110;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.asf_wizard_step_b_activity);
		getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.white));

		// B1 button
		Button loadButton = (Button) findViewById(R.id.wizard_button);
		loadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectFolder(); // OPEN FOLDER DIALOG
			}
		});


		// wizard view manage
		Intent intent = getIntent();
		// A missing extra defaults to 1, so the first-time texts are shown.
		action = intent.getIntExtra("action", 1);
		if (action==1){// FIRST TIME
			TextView text = (TextView) findViewById(R.id.wizard_reinstall);
			text.setVisibility(View.GONE);
		}else{// RE INSTALL APP
			TextView text = (TextView) findViewById(R.id.wizard_firsttime);
			text.setVisibility(View.GONE);
			text = (TextView) findViewById(R.id.wizard_intoduc);
			text.setVisibility(View.GONE);
		}


	}

	private void selectFolder(){
		try{
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

			// IF FIRST TIME: the folder picker starts at the default folder
			if (action==1){
				try {
					intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, ASFFileHelper.getDefaultFolderUri(this.getApplicationContext()));
				}catch (Exception e){
					e.printStackTrace();
				}
			}else{// IF NOT FIRST TIME: the folder picker starts at the root folder
				try {
					intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, ASFFileHelper.getRootFolderUri(this.getApplicationContext()));
				}catch (Exception e){
					e.printStackTrace();
				}
			}
			// An ActivityNotFoundException here, meaning no app can handle the tree picker, ends
			// this screen.
			startActivityForResult(intent, A11_FOLDER_PERMISSION);
		}catch (ActivityNotFoundException e){
		    e.printStackTrace();
			finish();
		}
	}

	private void ToastOk(int resourceId){
		ToastTools.showOkToast(this, this.getResources().getString(resourceId));
	}
	private void ToastError(String message){
		ToastTools.showErrorToastShort(this, message);
	}
	private void ToastError(int resourceId){
		ToastTools.showErrorToast(this, resourceId);
	}
	private void ToastOk(String message){
		ToastTools.showOkToast(this, message);
	}
	private void ToastError(int r, String message){
		ToastTools.showErrorToastShort(this, this.getResources().getString(r) + message);
	}





	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);

		// Result of the folder picker
		boolean granted = false;
		// All three conditions must hold; otherwise granted stays false and the error toast is
		// shown.
		if (resultCode == Activity.RESULT_OK && requestCode == A11_FOLDER_PERMISSION && resultData!=null) {
			try{

				Uri uri = resultData.getData();
				if (uri != null) {
					System.out.println(uri.getEncodedPath());

					// Take persistable Uri permission after getting a result
					getContentResolver().takePersistableUriPermission(uri, resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));

					// Converts the tree URI into the document URI of the tree's root, which is the
					// value stored and then used as the parent for the subfolders.
					Uri docUri = DocumentsContract.buildDocumentUriUsingTree(
							uri, DocumentsContract.getTreeDocumentId(uri));

					ASFFileHelper.setScanpetFolder(this.getApplicationContext(), docUri);

					// Set once the folder is stored. Each subfolder failure is caught on its own,
					// so it cannot undo success, but an exception in any earlier step resets
					// granted to false.
					granted = true;
					try{
						ASFFileHelper.createFolder(this.getApplicationContext(), docUri, ASFFileHelper.confScanpetFolder);
					}catch(Exception e){
						e.printStackTrace();
					}
					try{
						ASFFileHelper.createFolder(this.getApplicationContext(), docUri, ASFFileHelper.sysScanpetFolder);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}catch(Exception e){
				granted = false;
				e.printStackTrace();
			}
		}
		if (resultCode==Activity.RESULT_CANCELED && requestCode == A11_FOLDER_PERMISSION){
			granted = false;
		}
		// On failure the screen stays open, so the user can press the button and pick again.
		if (!granted) {
			ToastError(R.string.asf_wizard_stepB_access_not_granted);
			return;
		}else{
			ToastOk(R.string.asf_wizard_stepB_access_granted);
			this.finish();
		}
	}



	// ##################################################################
	// #################### Action Bar                   ###############
	// ##################################################################

	@Override
	protected int getActionBarDrawable(){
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
