/*
 * End screen of wizard option F, which sets up scanning for mode 3F and then opens
 * MenuOptionActivity. When PermissionsHelper reports that dynamic permissions are active, onCreate
 * requests the fine-location permission. A granted result for request code 12 creates the
 * "scanpet" external directory unless ASFFileHelper requires ASF, and shows an error toast if that
 * fails. The finish button writes the AppConfig settings, hides the work area, builds the
 * spreadsheets on a background thread and then opens MenuOptionActivity with "menu_position" set
 * to 4. Both video controls open the tutorial URL, and back presses are ignored.
 */
package com.zalnerio.tools.wizard;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import androidx.core.app.ActivityCompat;

import com.zalnerio.scanpet.R;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.permissions.PermissionsHelper;
import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.MenuOptionActivity;
import com.shamanland.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class P3F_Activity extends WizardBaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
	
    /**
     * lockUI and unLockUI switch between this view and mProgressContainer. Both are assigned in
     * onCreate, before the finish button can trigger them.
     */
    protected View mWorkContainer;
    protected View mProgressContainer;

	
	//-----------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		setContentView(R.layout.wizard_p3f_activity);

		mWorkContainer = findViewById (R.id.containerOutter);
        mProgressContainer = findViewById(R.id.progressContainer_wizard_p3f_activity);

		FloatingActionButton negative_button = (FloatingActionButton) findViewById(R.id.finish_button);
		negative_button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(final View v)
			{
				// The same setup order as P3C's comonConfig: an empty column list, then
				// WizardTools.createMode3F, then the flags. It sets edit-after-scan to true,
				// edit-only-if-new to false, start and end rows to "2", and additive mode to true.
				AppConfig.excelCols = new ArrayList<>();
				WizardTools.createMode3F(v.getContext());
				AppConfig.setEditarTrasScan(v.getContext(), true);
				AppConfig.setEditOnlyIfNew(v.getContext(), false);
				AppConfig.setFilaInicio(v.getContext(), "2");
				AppConfig.setFilaFin(v.getContext(), "2");
				AppConfig.setAdditiveMode(v.getContext(),true);
				// Hides the work area and both buttons before the background work starts.
				lockUI();

				// The worker thread holds the application context, not the activity's own context.
				final Context ctx = v.getContext().getApplicationContext();
				// One single-thread executor per click. The shutdown call below lets the queued
				// task finish.
				ExecutorService executor = Executors.newSingleThreadExecutor();
				final Handler handler = new Handler(Looper.getMainLooper());
				executor.execute(new Runnable() {
					@Override
					public void run() {
						// --- On some background thread ---
						AppConfig.createExcelCols(ctx);
						// Runs after createExcelCols on the same worker thread, then posts the
						// navigation back to the main looper.
						AppConfig.createExcelsFromWizard(ctx);
						handler.post(new Runnable() {
							@Override
							public void run() {
								// --- On UI thread ---
								try {
                                    // Any exception while unlocking or starting the menu is caught
                                    // and ignored, leaving this screen open.
                                    unLockUI();
									Intent intent = new Intent(getBaseContext(),
											MenuOptionActivity.class);
									// Opens MenuOptionActivity with the integer 4 under
									// "menu_position", then finishes this screen.
									intent.putExtra("menu_position", 4);
									startActivity(intent);
									finish();
								} catch (Exception ex) {
									;
								}
							}
						});
					}
				});
				executor.shutdown();
			}
		});
		// The show animation is applied to the finish button.
		negative_button.startAnimation(AnimationUtils.loadAnimation(this, R.anim.amiwiki_wizard_show));
		
		FloatingActionButton floatingActionVideo = (FloatingActionButton) findViewById(R.id.video_button);
		floatingActionVideo.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				videotutoriales();
			}
		});

		// This button and the video FAB both call videotutoriales.
		Button btnVideoTut = (Button) findViewById(R.id.wzd_button_video);
		btnVideoTut.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				videotutoriales();
			}
		});


		// The location permission request is skipped when the helper reports that dynamic
		// permissions are not active.
		if (PermissionsHelper.isDynamicPermissionsActive())
		{
			askPermissions();
		}
	}
	// ----------------------------------------------------------------------------------------------
	private void videotutoriales()
	{
		Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse( AppConfig.getURLVideotutorials() ));
		startActivity(browserIntent);
	}
	//-----------------------------------------------------------------------------
	private void ToastError(String message)
	{
		// Shows message as a short error toast through ToastTools.
		ToastTools.showErrorToastShort(this, message);
	}		
	
	//-----------------------------------------------------------------------------
    @Override
    protected int getActionBarDrawable() {
    	return R.drawable.wzd_f;
    }
    //-----------------------------------------------------------------------------
    @Override
    protected int getActionBarTitle() {
    	return R.string.wzd_p2_tit_f;
    }
	//-----------------------------------------------------------------------------
	@Override
	public void onBackPressed() {
	  // Block back presses
	}
	//-----------------------------------------------------------------------------
    private void lockUI()
    {
        try
        {
            mWorkContainer.setVisibility(View.INVISIBLE);
            mProgressContainer.setVisibility(View.VISIBLE);

            // Here the controls hidden during work are the video and finish buttons, found by id
            // on each call.
            FloatingActionButton negative_button = (FloatingActionButton) findViewById(R.id.video_button);
            FloatingActionButton positive_button = (FloatingActionButton) findViewById(R.id.finish_button);
            negative_button.setVisibility(View.INVISIBLE);
            positive_button.setVisibility(View.INVISIBLE);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    //-----------------------------------------------------------------------------
    private void unLockUI()
    {
        try
        {
            // Reverses lockUI: the progress view is hidden and the work area and both buttons are
            // shown again.
            mProgressContainer.setVisibility(View.INVISIBLE);
            mWorkContainer.setVisibility(View.VISIBLE);

            FloatingActionButton negative_button = (FloatingActionButton) findViewById(R.id.video_button);
            FloatingActionButton positive_button = (FloatingActionButton) findViewById(R.id.finish_button);
            negative_button.setVisibility(View.VISIBLE);
            positive_button.setVisibility(View.VISIBLE);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

	//-----------------------------------------------------------------------------
	private void askPermissions()
	{
		// The result comes back through onRequestPermissionsResult.
		PermissionsHelper.askAccessFineLocationPermission(this);
	}
	//-----------------------------------------------------------------------------
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Only request code 12 is handled here; any other code is passed to the superclass.
		if (requestCode == 12) {
			// When verifyPermissions rejects grantResults, nothing further happens and no
			// directory is created.
			if (PermissionsHelper.verifyPermissions(grantResults)) {

				PermissionsHelper.resetIsAndroiddialogShowing();

				// The "scanpet" public directory is created only when ASFFileHelper.mustUseASF
				// returns false.
				if (!ASFFileHelper.mustUseASF()) {
					// init dir structure
					try {
						ExternalStoragePublicData.createDirectory("scanpet");
					} catch (Exception ex) {
						// An exception from createDirectory is reported as a short error toast
						// using the error_nodirectory string.
						this.ToastError(getResources().getString(R.string.error_nodirectory));
					}
				}

			}
		}
		else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	//-----------------------------------------------------------------------------

}
