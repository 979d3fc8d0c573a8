/*
 * Runs the barcode capture screen. It builds a flash toggle and a manual entry button, opens the
 * camera once a preview surface exists, and passes each decoded or typed code to
 * handleDecodeInternally. That static method branches on the launching intent's "action" extra. It
 * can send the code as text through VNCManager, store it in AppConfig and finish, open a test-read
 * screen, or start an ExcelFilePositionLoader whose result list onLoadFinished turns into a
 * MenuOptionActivity launch. Camera setup follows the surface lifecycle: onResume builds a fresh
 * CameraManager and waits for a surface if needed, and onPause tears the handler and driver down
 * again. Shared state lives in static AppConfig fields such as flashLightEnabled, barcode,
 * excelCols and rowData.
 */
package com.zalnerio.xscanpet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.old_zxing_20.client.camera.CameraConfigurationManager;
import com.google.old_zxing_22.BarcodeFormat;
import com.google.old_zxing_22.DecodeHintType;
import com.google.old_zxing_22.Result;
import com.google.old_zxing_22.ResultMetadataType;
import com.google.old_zxing_22.ResultPoint;
import com.google.old_zxing_22.client.android.ViewfinderView;
import com.google.old_zxing_22.client.android.camera.CameraManager;
import com.google.old_zxing_22.client.android.result.ResultHandler;
import com.google.old_zxing_22.client.android.result.ResultHandlerFactory;
import com.zalnerio.tools.inapppurchase.InAppConfig;
import com.zalnerio.tools.market.Ads;
import com.zalnerio.tools.market.AdsConfig;
import com.zalnerio.tools.market.AdsLicences;
import com.zalnerio.tools.vnc.VNCManager;
import com.zalnerio.xscanpet.asyncLoaders.ExcelFilePositionLoader;
import com.zalnerio.xscanpet.database.ColumnVO;
import com.zalnerio.xscanpet.excel.ExcelHelper;
import com.zalnerio.xscanpet.gps.v4.GPSToolsV4;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This activity opens the camera and scans barcodes. It draws a viewfinder to help the user
 * place the barcode correctly, and then passes the result on according to the "action" extra.
 */
public final class CaptureActivity_old_22 extends FinishOnInactivityActivity implements
                                    SurfaceHolder.Callback,
									LoaderManager.LoaderCallbacks<List> {

	private static final String PACKAGE_NAME = "com.zalnerio.xscanpet";

	public static final int HISTORY_REQUEST_CODE = 0x0000BACC;

	private static final String TAG = CaptureActivity_old_22.class.getSimpleName();
	
	/**
	 * Only these metadata entries are copied into the "barcode_metadata" extra in the test-read
	 * branch of handleDecodeInternally; every other metadata type is dropped.
	 */
	private static final Set<ResultMetadataType> DISPLAYABLE_METADATA_TYPES =
			EnumSet.of(ResultMetadataType.ISSUE_NUMBER,
					ResultMetadataType.SUGGESTED_PRICE,
					ResultMetadataType.ERROR_CORRECTION_LEVEL,
					ResultMetadataType.POSSIBLE_COUNTRY);

	private static final long DEFAULT_INTENT_RESULT_DURATION_MS = 1500L;
	private static final long BULK_MODE_SCAN_DELAY_MS = 1000L;

	private CameraManager cameraManager;
	/**
	 * Created lazily by initCamera and set back to null in onResume and onPause, so code that
	 * posts to it must handle the null case, as decodeOrStoreSavedBitmap does.
	 */
	private CaptureActivityHandler_old_22 handler;
	/**
	 * Holds a result that arrived while no handler existed, until initCamera flushes it through
	 * decodeOrStoreSavedBitmap.
	 */
	private Result savedResultToShow;
	private ViewfinderView viewfinderView;
	private Result lastResult;
	/**
	 * True between surfaceCreated and surfaceDestroyed. onResume uses it to choose between
	 * initialising the camera at once and waiting for the callback.
	 */
	private boolean hasSurface;
	private String sourceUrl;
	private Collection<BarcodeFormat> decodeFormats;
	private Map<DecodeHintType,?> decodeHints;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private BeepManager beepManager;
	
	private ImageButton flash_button;
	private ImageButton key_button;
	
	/**
	 * Points at the same adlayout frame that holds the button row, so showing the progress bar
	 * hides the flash and keyboard buttons as well.
	 */
	private FrameLayout mCaptureContainer = null;
	private LinearLayout mProgressContainer = null;
	
	private boolean copyToClipboard;
	
	private AdView mAdView = null;
	private LinearLayout mLayoutAd = null;
	public InterstitialAd mInterstitialAd = null;
	
	ViewfinderView getViewfinderView() {
	    return viewfinderView;
	}
	public Handler getHandler() {
	    return handler;
	}
	public CameraManager getCameraManager() {
	    return cameraManager;
	}

	@Override
	public void hideProgressBar() {
		if (mCaptureContainer!=null) { 
			if (mProgressContainer!=null) { 
				mProgressContainer.setVisibility(View.GONE);
				mCaptureContainer.setVisibility(View.VISIBLE);
			}
		}
	}
	@Override
	public void showProgressBar() {
		mCaptureContainer.setVisibility(View.GONE);
		mProgressContainer.setVisibility(View.VISIBLE);
	}
	@Override
	public void onBackPressed() {
		if (mCaptureContainer!=null) { 
			if (mProgressContainer!=null) { 
				if (mProgressContainer.getVisibility()==View.VISIBLE) {
					return;
				}
			}
		}
		finishThis();
	}
	/**
	 * Finishes this screen and then brings the main activity forward. CLEAR_TOP drops any
	 * activities stacked above an existing instance of it.
	 */
	private void finishThis() {

        finish();
        Intent i = new Intent(this, XScanPetMainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
     }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Licence and ad checks run inside a catch-all, so any exception they throw is swallowed
        // and the capture layout is still set up.
        try {
			
			int dayStage = Ads.getLiveStage(this);
			if (dayStage<0) { 
				Ads.ShowEndOfLiveActivity(this);
				finish();
			} else {
				
				if (dayStage>0) {
					if (!AdsConfig.getFullApp(this)) {
						boolean bFullPurchasedTodayLicence = AdsLicences.isTodayLicenceGranted(this);
						if (!bFullPurchasedTodayLicence && !InAppConfig.getFullPurchasedAppOnlyMemory(this)) { 

							// The random value lies in 20 to 120, so the buy warning is shown only
							// when it is at least 100, which is about one launch in five.
							if (((double) Math.random()*100.0)+20.0 < 100.0) {

							} else {
								Ads.ShowWarningBuyActivity(this);
							}
						}
					}
					
				} 
			}
				
			
        } catch (Exception e1) {
		}
		Window window = getWindow();
		
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.capture_old_22);

		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
		beepManager = new BeepManager(this);
		
		FrameLayout mLayoutAdLayout = (FrameLayout) findViewById(R.id.adlayout);
		
		LinearLayout lay = new LinearLayout(this);
		lay.setOrientation(LinearLayout.HORIZONTAL);

		LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT
				);
		lay.setLayoutParams(lparam);
		
		// A 2 dp padding, converted to pixels, is shared by the row and both buttons.
		int dxy = AppConfig.dp2pixels(2, this);
		lay.setPadding(dxy,dxy,dxy,dxy);

		LinearLayout.LayoutParams vparam_wide = new LinearLayout.LayoutParams(
				AppConfig.dp2pixels(46, this), 
				AppConfig.dp2pixels(38, this)
				);
		
		vparam_wide.gravity = Gravity.CENTER;
		
		flash_button = new ImageButton(this);
		flash_button.setImageResource(R.drawable.ic_flashlight);
		flash_button.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
			
		flash_button.setLayoutParams(vparam_wide);
		flash_button.setPadding(dxy, dxy, dxy, dxy);
		lay.addView(flash_button);
		// Flips the static AppConfig.flashLightEnabled flag, switches the icon and applies the
		// torch to the open camera. Because the flag is static, onResume can restore the matching
		// icon after the activity is recreated. Torch failures, for example when no camera is open
		// yet, are only printed.
		flash_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				if (AppConfig.flashLightEnabled) { 
					AppConfig.flashLightEnabled=false;
	    			flash_button.setImageResource(R.drawable.ic_flashlight_off);			    		

		    		try {
		    			CameraConfigurationManager configManager = new CameraConfigurationManager(v.getContext());
		    			configManager.setTorch(cameraManager.camera, AppConfig.flashLightEnabled);
				    } catch (Exception e) {
				    	e.printStackTrace();
				    }
				
				} else {
					AppConfig.flashLightEnabled=true;
	    			flash_button.setImageResource(R.drawable.ic_flashlight);			    		

		    		try {
		    			CameraConfigurationManager configManager = new CameraConfigurationManager(v.getContext());
		    			configManager.setTorch(cameraManager.camera, AppConfig.flashLightEnabled);
				    } catch (Exception e) {
				    	e.printStackTrace();
				    }
				}
			}
		});
		
		// A 10x10 empty image acts as a fixed spacer between the two buttons.
		LinearLayout.LayoutParams lparam_center = new LinearLayout.LayoutParams(10, 10, 0.0f);
		ImageView cent = new ImageView(this);
		lay.addView(cent, lparam_center);
		
		key_button = new ImageButton(this);
		key_button.setImageResource(R.drawable.ic_keyboard);
		key_button.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);

		key_button.setLayoutParams(vparam_wide);
		key_button.setPadding(dxy, dxy, dxy, dxy);
		lay.addView(key_button);
		// Lets the user type a code instead of scanning. The text is wrapped in a Result with no
		// bytes, points or format and passed on with a null ResultHandler, so every branch of
		// handleDecodeInternally uses the raw text.
		key_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

	    		String scan_search_text  = getResources().getString(R.string.scan_search_text);
	    		String scan_side_text  = getResources().getString(R.string.scan_search_title);
	    		String scan_search_button  = getResources().getString(R.string.define_filter_button);
	    		String scan_cancel_button  = getResources().getString(R.string.email_button_cancel);

	    		
	    		final EditText input = new EditText(v.getContext());
        		
	    		new AlertDialog.Builder(v.getContext())
	    		.setTitle(scan_side_text)
	    		.setMessage(scan_search_text)
	    		.setView(input)
	    		.setPositiveButton(scan_search_button, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int whichButton) {
	    		    String value = input.getText().toString(); 
	    		    		    		    
	    			Result rawResult = new Result(value, null, null, null);
	    
	    			handleDecodeInternally(CaptureActivity_old_22.this,rawResult, null, null);
	    			
	    		}
	    		}).setNegativeButton(scan_cancel_button, new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int whichButton) {
	    			// Canceled.
	    			}
	    		}).show();
				
			}
		});
		
		Button boton1 = (Button) findViewById(R.id.help_button);
		boton1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent scanfails = new Intent(getBaseContext(), CaptureFailsHelp.class);
 				startActivityForResult(scanfails, 0);
			}
		});

		mLayoutAd = lay;

		AppConfig.pendingRequestNewInterstitial = false;
		// The "action" extra defaults to 6 here. For 6 and 4 no interstitial ad is created; any
		// other value builds one.
		int action = getIntent().getIntExtra("action", 6);

		if (  (action==6) || (action==4)) {
			mInterstitialAd=null;
		}else {
			mInterstitialAd = Ads.createIntersticial(this, mInterstitialAd);
		}
		
		mLayoutAdLayout.addView(lay);

		// The containers are looked up only after the button row is added, and hideProgressBar
		// then makes the capture view the visible one.
		mCaptureContainer = (FrameLayout) findViewById(R.id.adlayout);
		mProgressContainer = (LinearLayout) findViewById(R.id.progressContainer_captura);
		hideProgressBar();
		
	}

	@Override
	public void onStart() {
	    super.onStart();
	}
	@Override
	public void onStop() {
	    super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// GPSToolsV4.gpsEnd is called first on every resume.
		GPSToolsV4.gpsEnd(this, this.getApplicationContext());

		try {
			mAdView.resume();
		}catch(Exception e) {}

		int action = getIntent().getIntExtra("action", 6);
		if (  (action==6) || (action==4)) {
			mInterstitialAd=null;
		}else {
			mInterstitialAd = Ads.createIntersticial(this, mInterstitialAd);
		}
		Ads.canShowInsterticial(mInterstitialAd, this.getBaseContext());
		
		// A new CameraManager is built on every resume, and the handler and last result are reset,
		// because onPause closed the driver and dropped the handler.
		cameraManager = new CameraManager(getApplication());
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		viewfinderView.setCameraManager(cameraManager);
		handler = null;
		lastResult = null;
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			// The activity was paused but not stopped, so the surface still exists. Therefore
			// surfaceCreated() won't be called, so init the camera here.
			initCamera(surfaceHolder);
		} else {
			// Install the callback and wait for surfaceCreated() to init the camera.
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		
		beepManager.updatePrefs();
		inactivityTimer.onResume();
		
		Intent intent = getIntent();
		copyToClipboard = false;
		decodeFormats = null;
		characterSet = null;

		// Brings the flash icon in line with the static flag, which may have changed while the
		// screen was away.
		if (AppConfig.flashLightEnabled) { 
			flash_button.setImageResource(R.drawable.ic_flashlight);			    		

		} else {

			flash_button.setImageResource(R.drawable.ic_flashlight_off);			    		
		}
		
	}

	@Override
	protected void onPause() {
		// The capture handler is stopped and cleared before the camera driver is closed. The
		// surface callback is removed only if no surface arrived, since otherwise surfaceDestroyed
		// still needs to reset hasSurface.
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		inactivityTimer.onPause();
		cameraManager.closeDriver();
		if (!hasSurface) {
			SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			surfaceHolder.removeCallback(this);
		}
		
		try {
			if (mAdView != null) mAdView.pause();
		}catch(Exception e) {}

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		inactivityTimer.shutdown();

		try {
			if (mAdView != null) { 
				mAdView.destroy();
				mAdView=null;
			}
		}catch(Exception e) {}

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Result code 11 from a child screen also closes the capture screen; RESULT_OK and other
		// codes leave it open.
		if (resultCode == RESULT_OK) {
			
		}  else if (resultCode == 11) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * If no handler exists yet, the result is parked in savedResultToShow. Otherwise a new result
	 * replaces the parked one, the current one is posted as a decode_succeeded message, and the
	 * slot is cleared. Calling it with null therefore flushes a parked result, which is how
	 * initCamera uses it.
	 */
	private void decodeOrStoreSavedBitmap(Bitmap bitmap, Result result) {
		// Bitmap isn't used
		if (handler == null) {
			savedResultToShow = result;
		} else {
			if (result != null) {
				savedResultToShow = result;
			}
			if (savedResultToShow != null) {
				Message message = Message.obtain(handler, R.id.decode_succeeded, savedResultToShow);
				handler.sendMessage(message);
			}
			savedResultToShow = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A null holder is only logged here; initCamera then throws IllegalStateException for it.
		if (holder == null) {
			Log.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
		}
		// The guard stops a second surfaceCreated from initialising the camera twice.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	/**
	 * A valid barcode has been found, so give an indication of success and show the results.
	 */
	public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
		// Scanner activity resets the inactivity timer. Only camera decodes, which come with a
		// bitmap, beep and get their result points drawn before the shared handling.
		inactivityTimer.onActivity();
		lastResult = rawResult;
		ResultHandler resultHandler = ResultHandlerFactory.makeResultHandler(this, rawResult);
		if (barcode == null) {
			CaptureActivity_old_22.handleDecodeInternally(this, rawResult, resultHandler, null);
		} else {
			beepManager.playBeepSoundAndVibrate();
			drawResultPoints(barcode, scaleFactor, rawResult);
			CaptureActivity_old_22.handleDecodeInternally(this, rawResult, resultHandler, barcode);
		}
	}

	/**
	 * Draws the detected points onto the captured bitmap, scaling each coordinate by scaleFactor;
	 * for example, a point at (100, 50) with a factor of 0.5 lands at (50, 25). Two points become
	 * one 4-px line. Four points on UPC-A or EAN-13 become two lines with the paint's default
	 * width. Any other count becomes 10-px dots.
	 */
	private void drawResultPoints(Bitmap barcode, float scaleFactor, Result rawResult) {
	    ResultPoint[] points = rawResult.getResultPoints();
	    if (points != null && points.length > 0) {
	      Canvas canvas = new Canvas(barcode);
	      Paint paint = new Paint();
	      paint.setColor(getResources().getColor(R.color.result_points));
	      if (points.length == 2) {
	        paint.setStrokeWidth(4.0f);
	        drawLine(canvas, paint, points[0], points[1], scaleFactor);
	      } else if (points.length == 4 &&
	                 (rawResult.getBarcodeFormat() == BarcodeFormat.UPC_A ||
	                  rawResult.getBarcodeFormat() == BarcodeFormat.EAN_13)) {
	        // Hacky special case -- draw two lines, for the barcode and metadata
	        drawLine(canvas, paint, points[0], points[1], scaleFactor);
	        drawLine(canvas, paint, points[2], points[3], scaleFactor);	      
	      } else {
	        paint.setStrokeWidth(10.0f);
	        for (ResultPoint point : points) {
	          canvas.drawPoint(scaleFactor * point.getX(), scaleFactor * point.getY(), paint);
	        }
	      }
	    }
	  }

	/**
	 * Skips the line if either end point is null.
	 */
	private static void drawLine(Canvas canvas, Paint paint, ResultPoint a, ResultPoint b, float scaleFactor) {
	    if (a != null && b != null) {
	      canvas.drawLine(scaleFactor * a.getX(), 
	                      scaleFactor * a.getY(), 
	                      scaleFactor * b.getX(), 
	                      scaleFactor * b.getY(), 
	                      paint);
	    }
	 }

	/**
	 * Shows the same long toast twice in a row, so the message stays visible for about two toast
	 * durations.
	 */
	private static void toastError(Activity activity , int msg) {
		  String stringResponse = activity.getResources().getString(msg);
			  Toast toast = Toast.makeText(activity, stringResponse, Toast.LENGTH_LONG);
			  toast.show();
			  toast = Toast.makeText(activity, stringResponse, Toast.LENGTH_LONG);
			  toast.show();
	}
	/**
	 * Returns the index of the first entry in the string-array resource equal to value, or -1 if
	 * there is none. With a null value, equals never matches, so it also returns -1.
	 */
	public static int getPosInArray(Activity activity, String value, int arrayResourceID  ) {
		String[] theArray;

		theArray = activity.getResources().getStringArray(arrayResourceID);
		for (int i=0;i<theArray.length;i++) {
			if (theArray[i].equals(value)) {
				return i;
			}
		}
		return -1;
	}
	/**
	 * Requests managed dialog 1 and ignores any exception this raises.
	 */
	public synchronized void stopTasksAndRunNewSession() {

		try {
			  showDialog(1);
		}catch (Exception e) {}
		
	}
	/**
	 * Runs the purchase check and the tick sync and increment on a one-off background thread, so
	 * the disk work stays off the main thread. Calling shutdown right after execute still lets the
	 * queued task finish, then releases the thread.
	 */
	public static void asyncIncTicks(final FinishOnInactivityActivity act) {
		final android.content.Context ctx = act.getBaseContext();
		ExecutorService executor = Executors.newSingleThreadExecutor();
	    final Handler handler = new Handler(Looper.getMainLooper());
	    executor.execute(new Runnable() {

	        @Override
	        public void run() {
	            //Background work here
	            InAppConfig.getFullPurchasedAppWithDisk(ctx);
	            Ads.syncTicks(ctx);

	    		Ads.incTicks(ctx);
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
	 * Routes a result by the launching intent's "action" extra, which defaults to 1 here. When
	 * resultHandler is null, as for typed input, the raw text is used and the barcode format is
	 * not read. The default branch needs act to implement LoaderManager.LoaderCallbacks, otherwise
	 * the cast throws ClassCastException.
	 */
	public static void handleDecodeInternally(final FinishOnInactivityActivity act, Result rawResult, ResultHandler resultHandler, Bitmap barcode) {

		android.content.Context ctx = act.getApplicationContext();
		
		Intent origIntent = act.getIntent();
		int appAction = origIntent.getIntExtra("action",1);
		
		if (appAction == 5 ) { 

			CaptureActivity_old_22.asyncIncTicks(act);

			// wifi_send_char is computed in this branch but not read before the NullActivity
			// launch.
			int wifi_send_char = CaptureActivity_old_22.getPosInArray(act, 
					AppConfig.getWifiSend(act), R.array.wifi_send_options);
			
			Intent intent = new Intent(act.getBaseContext(),NullActivity.class);
      
			act.startActivity(intent);

			return;
		} else if (appAction == 4 ) { 

			CaptureActivity_old_22.asyncIncTicks(act);
			
			// The position of the saved "wifi send" option picks the key sent after the code: 1
			// sends ENTER, 2 sends TAB and 3 sends a space. Position 0, or -1 when the saved value
			// is not in the array, sends nothing extra.
			int wifi_send_char = CaptureActivity_old_22.getPosInArray(act, 
					AppConfig.getWifiSend(act), R.array.wifi_send_options);
			
			try {
				
				if (resultHandler==null) {
					VNCManager.sendString(rawResult.getText());
				} else {
					
					VNCManager.sendString(AppConfig.BarcodePostProcessing(act,
							resultHandler.getDisplayContents().toString(),
							rawResult.getBarcodeFormat().toString()));
				}
				
				switch (wifi_send_char) {
				case 1: 
					VNCManager.sendCharENTER();
					break;
				case 2: 
					VNCManager.sendCharTAB();
					break;
				case 3: 
					VNCManager.sendString(" ");
					break;
				}
					
			} catch (Exception e) {
				CaptureActivity_old_22.toastError(act,R.string.error_no_wifi_trans);
			}
			
			Intent intent = new Intent(act.getBaseContext(),NullActivity.class);
      
			act.startActivity(intent);

			return;
			
		} else if (appAction == 6 ) { 
		
			// The scanned value is returned through the static AppConfig.barcode field rather than
			// in a result intent. The caller sees RESULT_FIRST_USER as the result code.
			AppConfig.barcode = "";
			
			if (resultHandler==null) {
				AppConfig.barcode = rawResult.getText();
			} else {
				AppConfig.barcode = AppConfig.BarcodePostProcessing(act,
						resultHandler.getDisplayContents().toString(),
						rawResult.getBarcodeFormat().toString());
			}
			act.setResult(Activity.RESULT_FIRST_USER);
			act.finish();
			
			return;
			
		} else if (appAction == 3) {		
			
			Intent intent = new Intent(act.getBaseContext(),TestReadActivity.class);
			intent.putExtra("action", appAction);
			
			if (resultHandler==null) {
				intent.putExtra("barcode_format", "");
				intent.putExtra("barcode_type", "");
				intent.putExtra("barcode_contents", AppConfig.BarcodePostProcessing(act,
									rawResult.getText(),""));
			} else {
				intent.putExtra("barcode_format", rawResult.getBarcodeFormat().toString());
				intent.putExtra("barcode_type", resultHandler.getType().toString());
				intent.putExtra("barcode_contents", AppConfig.BarcodePostProcessing(act,
						resultHandler.getDisplayContents().toString(),
						rawResult.getBarcodeFormat().toString()));
			}

			// Displayable metadata values are joined with newlines and the trailing newline is
			// removed. For example, an issue number and a country give "value1\nvalue2". If the
			// metadata map is null, the extra is not set at all.
			Map<ResultMetadataType,Object> metadata = rawResult.getResultMetadata();
			if (metadata != null) {
				StringBuilder metadataText = new StringBuilder(20);
				for (Map.Entry<ResultMetadataType,Object> entry : metadata.entrySet()) {
					if (DISPLAYABLE_METADATA_TYPES.contains(entry.getKey())) {
						metadataText.append(entry.getValue()).append('\n');
					}
				}
				if (metadataText.length() > 0) {
					metadataText.setLength(metadataText.length() - 1);
					intent.putExtra("barcode_metadata", metadataText.toString());
				} else {
					intent.putExtra("barcode_metadata", "");
				}
			}

			act.startActivityForResult(intent,0);
			
			return;
	    } else {
	    
			act.showProgressBar();
			
			// The bundle keys are literal strings, and onCreateLoader must read exactly the same
			// keys back. Null is stored when no format or handler exists, so the loader receives
			// nulls.
			Bundle args = new Bundle();
			
			
			args.putSerializable("rawResult.getText()", rawResult.getText());
			if (rawResult.getBarcodeFormat()==null) {
				args.putSerializable("rawResult.getBarcodeFormat().toString()", null);
			} else {
				args.putSerializable("rawResult.getBarcodeFormat().toString()", rawResult.getBarcodeFormat().toString());
			}
			if (resultHandler==null) {
				args.putSerializable("resultHandler.getDisplayContents().toString()", null);
				args.putSerializable("resultHandler.getType().toString()", null);
			} else {
				args.putSerializable("resultHandler.getDisplayContents().toString()", resultHandler.getDisplayContents().toString());
				args.putSerializable("resultHandler.getType().toString()", resultHandler.getType().toString());
			}
			// restartLoader replaces any lookup still running for MY_LOADER, so only the latest
			// scan produces a call to onLoadFinished.
			act.getLoaderManager().restartLoader(CaptureActivity_old_22.MY_LOADER, args, (LoaderManager.LoaderCallbacks) act);
			
	    	
	    } 

	}

	/**
	 * Returns the spreadsheet column of the first configured column whose data type matches the
	 * barcode type string. It returns null if none matches or if reading the list fails.
	 */
	public static String getColBarCode(Activity activity) {
		try {
			for (int i=0;i<AppConfig.excelCols.size();i++) {
				ColumnVO column = AppConfig.excelCols.get(i);
				if (column.getData_type().equals(activity.getResources().getString(R.string.db_type_barcode))) {
					return column.getExcel_col();
				}
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}

	/**
	 * Replaces AppConfig.rowData with one cell value per configured column, in column order, for
	 * the given row. If a cell read throws, the exception propagates and rowData keeps only the
	 * values read so far.
	 */
	public static void setColumnsValues(ExcelHelper helper, int row, Context context) throws Exception {
		AppConfig.rowData = new ArrayList<>();
		for (int i=0;i<AppConfig.excelCols.size();i++) {
			AppConfig.rowData.add(helper.getCellValue(AppConfig.excelCols.get(i).getExcel_col(), row, context));
		}
	}

	private static final int MY_LOADER = 1;

	/**
	 * Any id other than MY_LOADER gets no loader.
	 */
	@Override
	public Loader<List> onCreateLoader(int id, Bundle args) {
		if (id==MY_LOADER) { 
			return new ExcelFilePositionLoader(
					getApplicationContext(),
					args.getString("rawResult.getText()"),
					args.getString("resultHandler.getDisplayContents().toString()"),
					args.getString("rawResult.getBarcodeFormat().toString()"),
					args.getString("resultHandler.getType().toString()")
					);
		}
		return null;
	}
	
	@Override
	public void onLoadFinished(Loader<List> loader, List data) {
		if (data==null) {
			toastError (this, R.string.err_no_directory);
			finish();
			return;
		}
		hideProgressBar();
		int position=-1;
		try { 
			// A missing or non-numeric index leaves position at -1, which is treated like a code
			// that was not found.
			position = Integer.parseInt((String) data.get(0));
		}catch (Exception e) {}

		String rawResult_getText = (String) data.get(1);
		String resultHandler_getDisplayContents_toString = (String) data.get(2);
		String rawResult_barcode_format = (String) data.get(3);
		String resultHandler_getType_toString = (String) data.get(4);
		
		
		if (position == ExcelFilePositionLoader.error_nobarcode_defined) { 
			toastError (this, R.string.error_nobarcode_defined);
			finish();
			return;
		} else if (position == ExcelFilePositionLoader.error_openexcelfailed) { 
			toastError (this, R.string.error_openexcelfailed);
			finish();
			return;
		} else if (position == ExcelFilePositionLoader.error_outofmemory) { 
			toastError (this, R.string.outofmemory);
			finish();
			return;
		}

		Intent intent;
		// Below zero, the menu is opened on entry 1003 with the beep flag set; otherwise it opens
		// on entry 1004 with the matching spreadsheet row in "excel_pos".
		if (position < 0) {
				intent = new Intent(getBaseContext(),MenuOptionActivity.class);
				intent.putExtra("menu_position", 1003);
				intent.putExtra("ITEM_FORM_BEEP", true);
		} else { 
				intent = new Intent(getBaseContext(),MenuOptionActivity.class);
				intent.putExtra("menu_position", 1004);
				intent.putExtra("excel_pos", position);
				intent.putExtra("ITEM_FORM_BEEP", false);
		}
		
		intent.putExtra("excel_file", AppConfig.getFichActual(getApplicationContext()));
		intent.putExtra("excel_edit_mode", 0);
		intent.putExtra("action", getIntent().getIntExtra("action", 1));

		// The display contents string chooses the extras: without it, format and type are empty
		// and the raw text is post-processed with an empty format.
		if (resultHandler_getDisplayContents_toString==null) {
			intent.putExtra("barcode_format", "");
			intent.putExtra("barcode_type", "");
			intent.putExtra("barcode_contents", AppConfig.BarcodePostProcessing(this,rawResult_getText,""));
		} else {
			intent.putExtra("barcode_format", rawResult_barcode_format);
			intent.putExtra("barcode_type", resultHandler_getType_toString);
			intent.putExtra("barcode_contents", AppConfig.BarcodePostProcessing(this,resultHandler_getDisplayContents_toString,rawResult_barcode_format));
		}
		intent.putExtra("barcode_metadata", "");
		startActivityForResult(intent,0);
	    
	}
  
	@Override
	public void onLoaderReset(Loader<List> loader) {
	}

	/**
	 * A positive delay posts the message later, for example 1500 ms with
	 * DEFAULT_INTENT_RESULT_DURATION_MS; zero or a negative delay posts it at once.
	 */
	private void sendReplyMessage(int what, Object obj, long delayMS) {
	    Message message = Message.obtain(handler, what, obj);
	    if (delayMS > 0L) {
	      handler.sendMessageDelayed(message, delayMS);
	    } else {
	      handler.sendMessage(message);
	    }
	  }

	/**
	 * If the driver is already open, the call returns early so the camera is not opened twice. The
	 * handler is built only once per resume and is then handed any result parked before it
	 * existed. IOException and RuntimeException are both turned into the compatibility dialog
	 * instead of a crash.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
	    if (surfaceHolder == null) {
	      throw new IllegalStateException("No SurfaceHolder provided");
	    }
	    if (cameraManager.isOpen()) {
	      Log.w(TAG, "initCamera() while already open -- late SurfaceView callback?");
	      return;
	    }
	    try {
	      cameraManager.openDriver(surfaceHolder);
	      if (handler == null) {
	        handler = new CaptureActivityHandler_old_22(this, decodeFormats, decodeHints, characterSet, cameraManager);
	      }
	      decodeOrStoreSavedBitmap(null, null);
	    } catch (IOException ioe) {
	      Log.w(TAG, ioe);
	      displayFrameworkBugMessageAndExit();
	    } catch (RuntimeException e) {
	      Log.w(TAG, "Unexpected error initializing camera", e);
	      displayFrameworkBugMessageAndExit();
	    }
	  }

	  /**
	   * Shows a dialog whose only button opens the preferences screen. Dismissing the dialog
	   * leaves this activity running.
	   */
	  private void displayFrameworkBugMessageAndExit() {
			String myApp = getResources().getString(R.string.app_name);
			String saveFileError_Message = getResources().getString(R.string.msg_camera_framework_bug);
			String saveFileError_Open = getResources().getString(R.string.config_compatibility);
							
				
			  	AlertDialog.Builder dialog = new AlertDialog.Builder(this);

			    DialogInterface.OnClickListener positiveButtonClick = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						  Intent intent = new Intent(getBaseContext(), PreferencesHeaders.class);
						  
							// Opens the compatibility settings page
							intent.putExtra("SETTING_FRAGMENT", 2);
							
							startActivity(intent);
						
					}
				};

			    
			    dialog.setTitle(myApp);
			    dialog.setMessage(saveFileError_Message);
			    dialog.setPositiveButton(saveFileError_Open, positiveButtonClick);
			    dialog.show(); 
		} 

	  /**
	   * Asks the viewfinder view to draw its viewfinder.
	   */
	  public void drawViewfinder() {
		    viewfinderView.drawViewfinder();
	  }
		/**
		 * Instance version of the double long toast for a string resource id.
		 */
		private void toastError(int msg) {
			  String stringResponse = getResources().getString(msg);
				  Toast toast = Toast.makeText(this, stringResponse, Toast.LENGTH_LONG);
				  toast.show();
				  toast = Toast.makeText(this, stringResponse, Toast.LENGTH_LONG);
				  toast.show();
		}
		/**
		 * Shows the given text twice as long toasts, like the resource-id version.
		 */
		private void toastError(String msg) {
			  String stringResponse = msg;
			  	Toast toast = Toast.makeText(this, stringResponse, Toast.LENGTH_LONG);
			  	toast.show();
			  	toast = Toast.makeText(this, stringResponse, Toast.LENGTH_LONG);
			  	toast.show();
		}

	}
