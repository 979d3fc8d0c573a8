/*
 * Takes barcodes from a scanner that types into a text field. A handler-driven runnable polls the
 * field every 80 ms. When the terminator chosen in settings (newline, space or tab) appears, it
 * strips the terminator and passes the text as a ZXing Result to
 * CaptureActivity.handleDecodeInternally. The finish button does the same with the raw field text.
 * While work runs, lockUI swaps the ad area for a progress container and hides the keyboard. The
 * activity also receives a loader's lookup of the barcode in the current Excel file and opens
 * MenuOptionActivity to add or edit a record, or returns to the main menu on errors.
 */
package com.zalnerio.xscanpet;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.zxing.Result;
import com.zalnerio.tools.inapppurchase.InAppConfig;
import com.zalnerio.tools.market.Ads;
import com.zalnerio.tools.market.AdsConfig;
import com.zalnerio.tools.market.AdsLicences;
import com.zalnerio.xscanpet.asyncFragments.AsyncFragmentBase;
import com.zalnerio.xscanpet.asyncLoaders.ExcelFilePositionLoader;
import com.zalnerio.xscanpet.gps.v4.GPSToolsV4;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CaptureBlueScan extends FinishOnInactivityActivity implements AsyncFragmentBase.AsyncFragmentCallbacks
                                                                                 , LoaderManager.LoaderCallbacks<List> {

	/**
	 * Used both as the fragment tag and as its "ID" argument, so a recreated activity finds the
	 * fragment already in the FragmentManager instead of adding a second one.
	 */
	private static final String FRAGMENT_captureAsyncTask = "FRAGMENT_captureAsyncTask";
	private AsyncFragmentBase captureFragment;
	
	/**
	 * Refreshes the purchase state and syncs and increments ticks on a one-thread executor,
	 * keeping that work off the UI thread; the runnable posted back to the main thread is empty.
	 */
	public void asyncIncTicks() {

        final Handler handler;
        // Start Threading to increment ticks
        final Context ctx = getBaseContext();
	    final ExecutorService executorService = Executors.newSingleThreadExecutor();
	    handler = new Handler(Looper.getMainLooper());
	    executorService.execute(new Runnable() { @Override public void run() {
	       
	        // Purchase state is read before the ticks are synced and incremented, all in this
	        // order on the worker thread.
	        InAppConfig.getFullPurchasedAppWithDisk(ctx);
	        Ads.syncTicks(ctx);
	        Ads.incTicks(ctx);
	        
	        handler.post(new Runnable() { @Override public void run() {
	        // code below executed on UI thread
	        }});

	    }}); // end of threading
	    // shutdown right after execute lets the queued task finish and then ends the thread, so
	    // each call uses its own short-lived executor.
	    executorService.shutdown();
        // End Threading to increment ticks

	}

	// if back is pressed, return to main menu
	@Override
	 public void onBackPressed() {
		
		// if showing progressbar (app is working), block back button,
		//   else close activity
		if (mProgressContainer != null && mCaptureContainer != null) {
			
			// A visible progress container means a decode or lookup is running, so back is ignored
			// until unlockUI or hideProgressBar hides it.
			if ((mProgressContainer.getVisibility() == View.VISIBLE)) {
				return;
			} else {
				
				// CLEAR_TOP brings back an existing main-menu instance and closes the activities
				// above it rather than stacking a new one.
				finish();
				Intent ixx = new Intent(this, XScanPetMainActivity.class);
			    ixx.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(ixx);
			}
				
		} else {
			
			// Without both containers there is no progress state to check, so back always closes
			// the screen.
			finish();
			Intent ixx = new Intent(this, XScanPetMainActivity.class);
		    ixx.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(ixx);			
		}
	    
	}
    
	/**
	 * Field the scanner types into; the static okListener reads and clears it through the
	 * activity.
	 */
	EditText barcode = null;

	/**
	 * Both containers are looked up near the end of onCreate; mCaptureContainer is the same
	 * adlayout view that lockUI and unlockUI toggle.
	 */
	private LinearLayout mCaptureContainer = null;
	private LinearLayout mProgressContainer = null;
	
	private AdView mAdView = null;
	private LinearLayout mLayoutAd = null;
    /**
     * Null when the launching intent's action is 4 or 6 (default 6); otherwise it is created by
     * Ads.createIntersticial in onCreate and again in each onResume.
     */
    public InterstitialAd mInterstitialAd = null;
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.capture_bluescan);
	    
        // Any exception here only leaves the default title and icon; the rest of onCreate still
        // runs.
        try {
	    	setTitle(
	    			"  "+getString(getActionBarTitle()));
			getSupportActionBar().setIcon(getActionBarDrawable());
			getSupportActionBar().setHomeButtonEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		} catch (Exception e) {
			e.printStackTrace();
		}

	    

        try {
			// A negative live stage shows the end-of-life screen and returns to the main menu; a
			// positive one may show the buy warning.
			int liveStage = Ads.getLiveStage(this);
			if (liveStage < 0) {
				// launch 'fin de vida' activity
		        Ads.ShowEndOfLiveActivity(this);
        		finish();
				Intent ixx = new Intent(this, XScanPetMainActivity.class);
			    ixx.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(ixx);					    	
			} else if (liveStage > 0) {
				// launch warning activity in 20% of cases
				if (!AdsConfig.getFullApp(this))
					if (!AdsLicences.isTodayLicenceGranted(this))
						if ( ! InAppConfig.getFullPurchasedAppOnlyMemory(this)) {
							// Math.random()*100 lies in [0,100) and intValue truncates it to
							// 0..99, so the values 80..99 show the warning 20 times in 100. This
							// happens only when the app is not full, has no licence today and no
							// in-memory purchase.
							int random = (new Double((Math.random()*100))).intValue();
							if (random >= 80)
								Ads.ShowWarningBuyActivity(this);
						}
			}
		} catch (Exception e) {
		}

	    
	    barcode = (EditText) findViewById(R.id.ed_barcode);

	    Button finishButton = (Button) findViewById(R.id.wzd_button_finish);
	    finishButton.setOnClickListener(okListener); 

	    Button cancelButton = (Button) findViewById(R.id.cancel_button);
	    cancelButton.setOnClickListener(cancelButtonListener); 

       
	    // muestra teclado entrada de datos  
	    getWindow().setSoftInputMode(
	            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		// After recreation the fragment added earlier under the tag is reused; a new one is added
		// only when none is found.
		FragmentManager fm = getFragmentManager();
		captureFragment = (AsyncFragmentBase) fm.findFragmentByTag(FRAGMENT_captureAsyncTask);
		if (captureFragment == null) {
			captureFragment = new AsyncFragmentBase();
			
			Bundle b = new Bundle();
			b.putString("ID", FRAGMENT_captureAsyncTask);
			captureFragment.setArguments(b);
			fm.beginTransaction().add(captureFragment, FRAGMENT_captureAsyncTask).commit();
		}
		
		// If the fragment's task is still running, the UI is locked again so input stays blocked
		// after recreation.
		if (captureFragment != null && captureFragment.getIsRunning()) {
			lockUI();
		}
    

		AppConfig.pendingRequestNewInterstitial = false;
        
		// carga anuncio (si procede)
    	// get intent modifiers (action)
        int action = getIntent().getIntExtra("action", 6);
        // Actions 4 and 6, including the default, load no interstitial.
        if (action == 6 || action == 4) {
        	mInterstitialAd = null;
        } else {
        	mInterstitialAd = Ads.createIntersticial(this, mInterstitialAd);
        }
	          	

		// Ads initialization
		try {
			
	    	Ads.initMobileAds(this); 
	    	
	    	LinearLayout layoutAd = (LinearLayout) findViewById(R.id.adlayout);
			mAdView = Ads.showAds(this, layoutAd);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
		// hideProgressBar below does nothing unless both lookups return views.
		mCaptureContainer = (LinearLayout) findViewById(R.id.adlayout);
		mProgressContainer = (LinearLayout) findViewById(R.id.progressContainer);

	    
        hideProgressBar();
        // Tick counting runs in the background on every create of this activity.
        asyncIncTicks();
	    
	}
	
	
    /**
     * Icon and title resources used in onCreate; subclasses can override them.
     */
    protected int getActionBarDrawable() {
    	return R.drawable.bluescan;
    }    	
	protected int getActionBarTitle() {
    	return R.string.pref_title_bluescan_active;
    }   
	
	  
	  @Override
	  public void onDestroy() {
	      // Destroy the AdView.
		  try {
			  // When ad setup failed, mAdView is null and the exception is caught, so
			  // super.onDestroy still runs.
			  mAdView.destroy();
			  mAdView = null;
		  } catch (Exception e) {
				e.printStackTrace();
		  }
	      super.onDestroy();
	  }	    
	  
	  
	/**
	 * Static so the static runnable class can reschedule itself; both fields are created in
	 * onStart and set to null in onStop.
	 */
	private static Handler mHandler = null;
	private static Runnable mUpdateTimeTask = null;
	  
	  
	// polls the barcode field until the configured terminator char arrives
	private final static class myRunnable implements Runnable {

	    /**
	     * The weak reference lets the activity be collected while a callback is queued. Once the
	     * activity is gone, run returns without rescheduling, which ends the polling chain.
	     */
	    WeakReference<CaptureBlueScan> actRef;

	    public myRunnable(CaptureBlueScan act) {
	        actRef = new WeakReference<CaptureBlueScan>(act);
	    }

	    @Override
	    public void run() {
	    	
	    	if (actRef==null)
	    		return;
	    	
	    	CaptureBlueScan act = null;
	    	act = actRef.get();
			
	    	if (act==null)
	    		return;
	    	

    		// The field is looked up on each tick, because this static class holds only the
    		// activity.
    		EditText barcoded = (EditText)
    				act.findViewById(R.id.ed_barcode);
    		Editable ed = barcoded.getText(); 		    
		    
    		String barcodeStr = "";

    		try {
		    
			    if (ed != null)
			    	if (ed.toString() != null)
			    		barcodeStr = ed.toString();
			    
    		} catch (Exception e) {
			    barcodeStr = null;
    			Toast.makeText(act, ">>> Error 1 <<<", Toast.LENGTH_LONG).show();
    		}
    		

    		
    		
    		// go becomes true only when the text holds the configured terminator; for Newline
    		// either \n or \r counts. Example: Tab set and "12345\t" typed gives go = true.
    		boolean go = false;

    		try {
    		
		    if (AppConfig.getBlueScanLastChar(act).equals(
			    	act.getResources().getString(R.string.char_Newline)))
		    	if (barcodeStr.contains("\n") || barcodeStr.contains("\r"))
		    		go = true;
		    	else go = false;
		    else go = false;
		    
		    if (AppConfig.getBlueScanLastChar(act).equals(
			    	act.getResources().getString(R.string.char_Space)))
		    	if (barcodeStr.contains(" "))
		    		go = true;
		    
		    if (AppConfig.getBlueScanLastChar(act).equals(
			    	act.getResources().getString(R.string.char_Tab)))
		    	if (barcodeStr.contains("\t"))
		    		go = true;
    		
		    } catch (Exception e) {
    			Toast.makeText(act, ">>> Error 2 <<<", Toast.LENGTH_LONG).show();
    		}
		    
		    // Every occurrence of the configured terminator is removed, not only the last one;
		    // with Newline set, "ABC123\r\n" becomes "ABC123".
		    if (go) {
		    
		    	try {
		    		
			    	Result result = null;
	    			String r = barcodeStr.toString();
	    			
	    			if (AppConfig.getBlueScanLastChar(act).equals(
	    					act.getResources().getString(R.string.char_Newline))) {
	    				r = r.replaceAll("\n", "");
	    				r = r.replaceAll("\r", "");
	    			}
	    			if (AppConfig.getBlueScanLastChar(act).equals(
	    					act.getResources().getString(R.string.char_Space)))
	    				r = r.replaceAll(" ", "");
	    			if (AppConfig.getBlueScanLastChar(act).equals(
	    					act.getResources().getString(R.string.char_Tab)))
	    				r = r.replaceAll("\t", "");
			    
				    // The UI is locked and the field cleared before decoding, so the next poll
				    // sees an empty field and does not send the same code again.
				    act.lockUI();
				    
			    	// Only the text is set; raw bytes, result points and format are null.
			    	result = new Result(r, null, null, null);
				    barcoded.setText("");
					CaptureActivity.handleDecodeInternally(act, result, null, null, null);
		    		
		    	} catch (Exception e) {
	    			Toast.makeText(act, ">>> Error 3 <<<", Toast.LENGTH_LONG).show();
	    		}
		    	
		    }
		    
		    // Reschedules on every tick whatever the outcome; onPause and onStop remove the
		    // pending callback to stop the chain.
		    mHandler.postDelayed(this, 80);
	    }
	}
	
	  @Override
	  protected void onResume() {
		  super.onResume();
		  

      		// GPS handling is ended each time the screen resumes.
      		GPSToolsV4.gpsEnd(this, this.getApplicationContext());
		  

		  // The UI may still be locked from the last scan when returning from the add or edit
		  // screen, so it is unlocked here.
		  unlockUI();

		  try {
			  // muestra teclado entrada de datos
			  getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		  } catch (Exception e) {
		  }
		  
    	
		  // Removing first keeps a single polling chain when onResume runs again; this relies on
		  // onStart having created mHandler and mUpdateTimeTask. The first poll comes after 200
		  // ms.
		  mHandler.removeCallbacks(mUpdateTimeTask);
			  mHandler.postDelayed(mUpdateTimeTask, 200);
		  

			try {
		  	mAdView.resume();
		  } catch (Exception e) {
				e.printStackTrace();
		  
			}
			
	    	// get intent modifiers (action)
	        int action = getIntent().getIntExtra("action", 6);
	        // Applies the same action rule as onCreate on every resume.
	        if (action == 6 || action == 4) {
	        	mInterstitialAd = null;
	        } else {
	        	mInterstitialAd = Ads.createIntersticial(this, mInterstitialAd);
	        }

	  }
	  

	  @Override
	  protected void onPause() {
		  
			try {
		  		// Stops polling while paused so no typed input is consumed in the background.
		  		mHandler.removeCallbacks(mUpdateTimeTask);
		  	} catch (Exception e) {
				e.printStackTrace();
		  	}
			try {
	      		mAdView.pause();

		  	} catch (Exception e) {
				e.printStackTrace();
		  	}

		  super.onPause();
	  }


	  @Override 
	  protected void onStart() {

		    super.onStart();
		    // A fresh handler and runnable bound to this instance are made on each start, because
		    // onStop discards them.
		    mHandler = new Handler();
		    mUpdateTimeTask = new myRunnable(this);
	  }


	  
	  @Override
	  protected void onStop() {

		  // clears any runnable
		  try {
			  mHandler.removeCallbacks(mUpdateTimeTask);
		  } catch (Exception e) {}

		  // Set to null after the callbacks are removed, so the static fields hold nothing between
		  // stop and the next start.
		  mHandler = null;
		  mUpdateTimeTask = null;
		  super.onStop();
	  }
 
		
	  
		// static OnClickListener instance
		private static final View.OnClickListener okListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
  
				// The static listener gets the activity from the view's context, which must be
				// this activity. The field text is sent unchanged, including any terminator
				// already typed.
				CaptureBlueScan myActivity = (CaptureBlueScan) v.getContext();
				Result result = null;
				
				if (myActivity != null) {
					
					myActivity.lockUI();
					
					String myBarcode =
					myActivity.barcode.getText().toString();
					myActivity.barcode.setText("");
					
					result = new Result(myBarcode, null, null, null);
					
					CaptureActivity.handleDecodeInternally(myActivity, result, null, null, null);
					
				}
			}
		};	
		
		
	
		private final View.OnClickListener cancelButtonListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Leaves the screen the same way back does.
				finish();
				Intent ixx = new Intent(v.getContext(), XScanPetMainActivity.class);
			    ixx.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(ixx);
			}
		};
		
		
		/**
		 * Each step has its own try, so the keyboard is still hidden when a layout lookup fails.
		 */
		public void lockUI() {

    		try {
	    		LinearLayout progress = (LinearLayout) findViewById(R.id.progressContainer);
	    		LinearLayout adlayout = (LinearLayout) findViewById(R.id.adlayout);

	    		progress.setVisibility(View.VISIBLE);
	    		adlayout.setVisibility(View.GONE);

			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// teclado
			try {
				InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(
				      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		
		/**
		 * Undoes only the layout part of lockUI; the keyboard is not reopened here.
		 */
		public void unlockUI() {

    		try {
	    		LinearLayout progress = (LinearLayout) findViewById(R.id.progressContainer);
	    		LinearLayout adlayout = (LinearLayout) findViewById(R.id.adlayout);

	    		progress.setVisibility(View.GONE);
	    		adlayout.setVisibility(View.VISIBLE);

			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}

		
		@Override
		public void hideProgressBar() {
			// Does nothing until onCreate has found both containers; mCaptureContainer is the
			// adlayout view.
			if (mCaptureContainer != null && mProgressContainer != null) {
				mProgressContainer.setVisibility(View.GONE);
				mCaptureContainer.setVisibility(View.VISIBLE);
			}
		}


		@Override
		public void showProgressBar() {
			mCaptureContainer.setVisibility(View.GONE);
			mProgressContainer.setVisibility(View.VISIBLE);
		}

		/**
		 * The only loader id that onCreateLoader handles.
		 */
		private static final int MY_LOADER = 1;


		/**
		 * Results of the fragment's task are not used by this screen.
		 */
		@Override
		public void onPostExecute(String arg0, Integer arg1, Bundle arg2) {
			
		}


		/**
		 * Creates the loader that looks up the scanned barcode
		 * in the current excel file.
		 */
		@Override
		public Loader<List> onCreateLoader(int id, Bundle args) {
			// args must carry the four values under exactly these literal key strings; any other
			// id yields null.
			switch (id) {
			case MY_LOADER:
				return (new ExcelFilePositionLoader(
						getApplicationContext()
						, args.getString("rawResult.getText()")
						, args.getString("resultHandler.getDisplayContents().toString()")
						, args.getString("rawResult.getBarcodeFormat().toString()")
						, args.getString("resultHandler.getType().toString()")
						));
			}
			return null;
		}

		
		@Override
		public void onLoadFinished(Loader<List> loader, List data) {
			// 2 things can happen before loading info: error or nodata/newrecord or OK
			
			// restores main layout, progressbar and ads
			if (data == null) {
				// error loading details
				toastError(this, R.string.err_no_directory);
				// A null list means the lookup failed, so the scan ends with a toast and a return
				// to the main menu.
				finish();
				Intent ixx = new Intent(this, XScanPetMainActivity.class);
			    ixx.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(ixx);			
				return;

			} else {
				// show main layout
				hideProgressBar();
			}
			
			int excel_pos;
			try { //:) do NOT "throw" exceptions
				// Element 0 holds the row as text and elements 1–4 hold contents, result, format
				// and type. For example "12" gives 12 and an edit of row 12, while "abc" or null
				// gives -1 and a new record.
				excel_pos = Integer.parseInt((String) data.get(0));
			} catch (Exception E) {
				// unparsable position is treated as -1 (new record)
				excel_pos = -1;
			}
    		String barcode_contents = (String) data.get(1);
			String barcode_result = (String) data.get(2);
    		String barcode_format = (String) data.get(3);
    		String barcode_type = (String) data.get(4);

			// check possible obstacles to continue
			if (excel_pos == ExcelFilePositionLoader.error_nobarcode_defined) {

				// Each known loader error code shows its message and returns to the main menu. Any
				// other negative value falls through to the add form.
				toastError(this, R.string.error_nobarcode_defined);
				finish();
				Intent ixx = new Intent(this, XScanPetMainActivity.class);
			    ixx.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(ixx);	
				return;
				
			} else if (excel_pos == ExcelFilePositionLoader.error_openexcelfailed) {
					
    			toastError(this, R.string.error_openexcelfailed);
    			finish();
				Intent ixx = new Intent(this, XScanPetMainActivity.class);
			    ixx.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(ixx);	
				return;

			} 

			
			
			else if (excel_pos == ExcelFilePositionLoader.error_outofmemory) {
    			toastError(this, R.string.outofmemory);
    			finish();
				Intent ixx = new Intent(this, XScanPetMainActivity.class);
			    ixx.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(ixx);
			    return;

			}
			
			//
			// Launch the editing activity
			//
    		Intent intent = null;
    		
    		// verify if rec must be added or edited:
    		// if pos is negative, then add rec
    		// else then edit rec
    		if (excel_pos < 0) { //
    			// add rec
    			intent = new Intent(this.getBaseContext(), MenuOptionActivity.class);
        		// 1003 opens the add form with a beep; 1004 opens the edit form at excel_pos
        		// without a beep.
        		intent.putExtra("menu_position", 1003);
        		intent.putExtra("ITEM_FORM_BEEP", true);
    		} else {
    			// edit rec
    			intent = new Intent(this.getBaseContext(), MenuOptionActivity.class);
        		intent.putExtra("menu_position", 1004);
        		intent.putExtra("excel_pos", excel_pos);
        		intent.putExtra("ITEM_FORM_BEEP", false);
    		}

    		// Forwards the current file, edit mode 0 and the launching action; the default here is
    		// 1, unlike the 6 used for ads.
    		intent.putExtra("excel_file", AppConfig.getFichActual(this.getApplicationContext()));
    		intent.putExtra("excel_edit_mode", 0);
    		intent.putExtra("action", this.getIntent().getIntExtra("action", 1));
    		
            // Without a decoded result, format and type stay blank and the contents are
            // post-processed with an empty format.
            if (barcode_result == null) {

            	intent.putExtra("barcode_format", "");
            	intent.putExtra("barcode_type", "");

            	String barcode = barcode_contents;
            	intent.putExtra("barcode_contents",
                		AppConfig.BarcodePostProcessing(this, barcode, ""));
            } else {
            	intent.putExtra("barcode_format", barcode_format);
            	intent.putExtra("barcode_type", barcode_type);
            	intent.putExtra("barcode_contents",
                		AppConfig.BarcodePostProcessing(this, barcode_result, barcode_format));
            }
            // Metadata is always sent empty; the form then opens with request code 0.
            intent.putExtra("barcode_metadata", "");
    		// Call the activity to add or edit the excel record
    		startActivityForResult(intent, 0);

		}

		
		@Override
		public void onLoaderReset(Loader<List> loader) {
			// nothing to do here...
		}

		
		private static void toastError(final Activity myActivity, final int stringID) {
	    	
	    	// Two identical long toasts are queued, so the message stays up for two toast
	    	// durations.
	    	String msg = myActivity.getResources().getString(stringID);
	    	Toast.makeText(myActivity, msg, Toast.LENGTH_LONG).show();
	    	Toast.makeText(myActivity, msg, Toast.LENGTH_LONG).show();

		}

		
		/**
		 * Busca uma cadena en un array de Strings ao cal previamente
		 * recupera desde aapp.
		 * @param myActivity
		 * @param lookfor
		 * @param resource_id identificador do recurso String array
		 * @return posición de lookfor en String array. Devolve -1 se non o atopa. 
		 */
		public static int getPosInArray(Activity myActivity, String lookfor, int resource_id) {
			
			// The array is reloaded from resources on each call and the first match wins; for
			// example {"A","B","B"} with "B" gives 1.
			final String[] values = myActivity.getResources().getStringArray(resource_id);
			
			for (int i = 0; i < values.length; i++) {
				if (values[i].equals(lookfor))
					return i;
			}
			
			return -1;
		}


		}
