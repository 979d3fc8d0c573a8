/*
 * Runs the barcode scanning screen. It keeps a camera preview open through CameraManager and
 * CaptureActivityHandler_old_20, and it passes each decoded or hand-typed code to
 * handleDecodeInternally. That method branches on the "action" intent extra. It can send the text
 * over VNCManager, store it in AppConfig.barcode and return, open TestReadActivity, or start an
 * ExcelFilePositionLoader whose result, in onLoadFinished, opens MenuOptionActivity at the
 * matching spreadsheet row. The camera is opened either in onResume, when hasSurface says the
 * preview surface still exists, or later in surfaceCreated. onPause stops the handler before it
 * closes the camera driver.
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
import android.graphics.Rect;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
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
import com.google.old_zxing_20.BarcodeFormat;
import com.google.old_zxing_20.Result;
import com.google.old_zxing_20.ResultMetadataType;
import com.google.old_zxing_20.ResultPoint;
import com.google.old_zxing_20.client.android.ViewfinderView;
import com.google.old_zxing_20.client.camera.CameraConfigurationManager;
import com.google.old_zxing_20.client.camera.CameraManager;
import com.google.old_zxing_20.client.result.ResultHandler;
import com.google.old_zxing_20.client.result.ResultHandlerFactory;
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
 * Implements SurfaceHolder.Callback so the camera starts once the preview surface exists. It also
 * implements LoaderManager.LoaderCallbacks<List> so the spreadsheet lookup runs off the UI thread
 * and reports back here.
 */
public final class CaptureActivity_old_20 extends FinishOnInactivityActivity implements SurfaceHolder.Callback, VNCCallBack, LoaderManager.LoaderCallbacks<List> {

  private static final String TAG = CaptureActivity_old_20.class.getSimpleName();

  /**
   * Delay that sendReplyMessage uses when the launching intent has no RESULT_DISPLAY_DURATION_MS
   * extra.
   */
  private static final long DEFAULT_INTENT_RESULT_DURATION_MS = 1500L;
  private static final long BULK_MODE_SCAN_DELAY_MS = 1000L;

  private static final String PACKAGE_NAME = "com.zalnerio.xscanpet";

  private static final String RETURN_CODE_PLACEHOLDER = "{CODE}";

  private static final String RETURN_URL_PARAM = "ret";

  /**
   * Only these metadata kinds are copied into the "barcode_metadata" extra on the action 3 path;
   * any other metadata is dropped.
   */
  private static final Set<ResultMetadataType> DISPLAYABLE_METADATA_TYPES = EnumSet.of(ResultMetadataType.ISSUE_NUMBER,
    ResultMetadataType.SUGGESTED_PRICE,
    ResultMetadataType.ERROR_CORRECTION_LEVEL,
    ResultMetadataType.POSSIBLE_COUNTRY);

  
  private CameraManager cameraManager;

  /**
   * Null while the camera is closed; onResume and onPause reset it, and initCamera creates it.
   * decodeOrStoreSavedBitmap checks it to decide whether a result can be delivered now or must
   * wait.
   */
  private CaptureActivityHandler_old_20 handler;
  private ViewfinderView viewfinderView;
  /**
   * True between surfaceCreated and surfaceDestroyed. onResume reads it to choose between opening
   * the camera at once and waiting for the surface callback.
   */
  private boolean hasSurface;
  private ImageButton flash_button;
  private ImageButton key_button;
  private InactivityTimer inactivityTimer;
  private BeepManager beepManager;
  private String versionName;
  private String sourceUrl;
  private String returnUrlTemplate;
  /**
   * A result that arrived while no handler existed; it is delivered and cleared once initCamera
   * has built the handler.
   */
  private Result savedResultToShow;
  private String characterSet;

  private Result lastResult;

  private Collection<BarcodeFormat> decodeFormats;
  private boolean copyToClipboard;

  LocationManager locationManager = null;
  LocationListener gpsListener = null;

  ViewfinderView getViewfinderView() {
    return viewfinderView;
  }

  public Handler getHandler() {
    return handler;
  }

  public CameraManager getCameraManager() {
    return cameraManager;
  }

  public static final int HISTORY_REQUEST_CODE = 47820;
  
  //---- ADS --
  
  private AdView mAdView = null;
  private LinearLayout mLayoutAd = null;
  public InterstitialAd mInterstitialAd = null;
  private FrameLayout mCaptureContainer = null;
  private LinearLayout mProgressContainer = null;

  //---- ADS --

  @Override
  public void hideProgressBar() {
  // Both views are looked up at the end of onCreate, so the null test lets this run safely before
  // they are assigned.
  if (mCaptureContainer != null && mProgressContainer != null) {
	  mProgressContainer.setVisibility(View.GONE);
	  mCaptureContainer.setVisibility(View.VISIBLE);
  }
  }
  
  @Override
  public void showProgressBar() {
	  // Called just before the spreadsheet loader starts. Hiding the capture container also hides
	  // the flash and keyboard buttons, because they live inside it.
	  mCaptureContainer.setVisibility(View.GONE);
	  mProgressContainer.setVisibility(View.VISIBLE);
  }

  @Override
  public void onBackPressed() {
// Back is ignored while the progress view is up, so the user cannot leave while a spreadsheet
// lookup is still pending.
if (mCaptureContainer != null && mProgressContainer != null) {
	if (mProgressContainer.getVisibility() == View.VISIBLE)
		return;
}
	finishThis();
  }
  
  /**
   * Finishes this screen and brings XScanPetMainActivity forward with FLAG_ACTIVITY_CLEAR_TOP. If
   * that activity is already in the task, any activities above it are removed.
   */
  private void finishThis() {
    finish();
    Intent launchNewIntent = new Intent(this, XScanPetMainActivity.class); 
    launchNewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
    startActivity(launchNewIntent);
  }
  
  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
	//Inicio Ads
	try {
		// A negative stage shows the end-of-life screen and finishes. A positive stage, with no
		// full app, no licence for today and no in-app purchase, gives a random chance of a buy
		// warning. Any exception is swallowed so these checks never stop the screen from being set
		// up.
		int stageResutl = Ads.getLiveStage(this);
		if (stageResutl < 0) {
			Ads.ShowEndOfLiveActivity(this);
			finish();
		} else {
			if (stageResutl > 0)
				if (!AdsConfig.getFullApp(this)) 
					if (!AdsLicences.isTodayLicenceGranted(this))
						if (!InAppConfig.getFullPurchasedAppOnlyMemory(this)) {
							// Math.random()*100 lies in [0,100), so intValue gives 0..99. The test
							// >= 80 passes for 80..99, which is 20 of 100 values, a 20% chance.
							Double valor = new Double (Math.random() * 100);
							if (valor.intValue() >= 80)
								Ads.ShowWarningBuyActivity(this);
						}
		}
	} catch (Exception ex) {
		
	}

    // Keeps the display awake while the camera is aiming, so the screen does not dim mid-scan.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    setContentView(R.layout.capture_old_20);

    hasSurface = false;
    inactivityTimer = new InactivityTimer(this);
    beepManager = new BeepManager(this);
    
	// This is the same R.id.adlayout view that later becomes mCaptureContainer, so the button bar
	// shows and hides along with the capture area.
	FrameLayout off = (FrameLayout) findViewById(R.id.adlayout);    
    
    LinearLayout layout = new LinearLayout(this); 
    layout.setOrientation(LinearLayout.HORIZONTAL);
    
    // Horizontal bar holding the flash and keyboard buttons. Each button is 46x38 dp, with 2 dp
    // padding on the bar and on each button.
    LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    layout.setLayoutParams(glp);
    int pad = AppConfig.dp2pixels(2, this);
    layout.setPadding(pad, pad, pad, pad);
    
    LinearLayout.LayoutParams lp = 
    		new LinearLayout.LayoutParams(
    				AppConfig.dp2pixels(46, this), 
    				AppConfig.dp2pixels(38, this));
    lp.gravity = Gravity.CENTER;
    
    flash_button = new ImageButton(this);
    flash_button.setImageResource(R.drawable.ic_flashlight);
    flash_button.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
    flash_button.setLayoutParams(lp);
    flash_button.setPadding(pad, pad, pad, pad);
    layout.addView(flash_button);
    flash_button.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
      	    // Flips the shared AppConfig.flashLightEnabled flag and applies the torch through
      	    // CameraConfigurationManager. onResume reads the same flag to pick the icon. If
      	    // setting the torch fails, the error is only printed, so the flag and icon still
      	    // change.
      	    if (AppConfig.flashLightEnabled == true) {
        		AppConfig.flashLightEnabled = false;
        	    flash_button.setImageResource(R.drawable.ic_flashlight_off);
        	    try {
                	CameraConfigurationManager manage = new CameraConfigurationManager(v.getContext());
                	manage.setTorch(cameraManager.camera, false);
        	    } catch(Exception ex) {
        	    	ex.printStackTrace();
        	    }
        	}
            else {
        	    AppConfig.flashLightEnabled = true;
        	    flash_button.setImageResource(R.drawable.ic_flashlight);
        	    try {
                	CameraConfigurationManager manage = new CameraConfigurationManager(v.getContext());
                	manage.setTorch(cameraManager.camera, true);
        	    } catch(Exception ex) {
        	    	ex.printStackTrace();
        	    }
        	}
        }
      });

    // A fixed 10x10 pixel spacer between the two buttons, given weight 0 so it does not stretch.
    ImageView dum1 = new ImageView(this);
    layout.addView(dum1, new LinearLayout.LayoutParams(10, 10, 0f));

    key_button = new ImageButton(this);
    key_button.setImageResource(R.drawable.ic_keyboard);
    key_button.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
    key_button.setLayoutParams(lp);
    key_button.setPadding(pad, pad, pad, pad);
    layout.addView(key_button);
    key_button.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
        	String msg = getResources().getString(R.string.scan_search_text);
        	String titleDialog = getResources().getString(R.string.scan_search_title);
        	String yes = getResources().getString(R.string.define_filter_button);
        	String no = getResources().getString(R.string.email_button_cancel);
                // Create text dialog
                final EditText input = new EditText(v.getContext());

                // Show dialog
                AlertDialog dialog = new AlertDialog.Builder(v.getContext())
                    .setTitle(titleDialog)
                    .setMessage(msg)
                    .setView(input)
                    .setPositiveButton(yes,  
						   new DialogInterface.OnClickListener() {
						   // Wraps the typed text in a Result with no raw bytes, points or format.
						   // It passes a null ResultHandler and a null bitmap, so each branch of
						   // handleDecodeInternally takes its rawResult.getText() path.
						   public void onClick(DialogInterface dialogo1, final int id) {
			        	     		String epc = input.getText().toString();
			        	     		Result raw = new Result(epc, null, null, null);
								handleDecodeInternally(CaptureActivity_old_20.this, raw, null, null);
						   }
						}
                    )
                 .setNegativeButton(no,
					       new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
  	       				   }
		               })
                .show();
        }
      });
    
    Button docButton = (Button) findViewById(R.id.help_button);
    // The help button opens CaptureFailsHelp. If that screen returns result code 11,
    // onActivityResult also finishes this one.
    docButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
				Intent intent = new Intent(getBaseContext(), CaptureFailsHelp.class);
				startActivityForResult(intent, 0);
      }
    });
    
    mLayoutAd = layout;
        
    AppConfig.pendingRequestNewInterstitial = false;
    // When the "action" extra is absent it defaults to 6 here. Actions 6 and 4 get no interstitial
    // ad; every other action builds one through Ads.
    int action = getIntent().getIntExtra("action", 6);
    if (action == 6 || action == 4)
    	mInterstitialAd = null;
    else
    	mInterstitialAd = Ads.createIntersticial(this, mInterstitialAd);
    
    //Inicio ADS
    
    off.addView(layout);
    
    // The progress container is looked up last, and hideProgressBar then starts the screen with
    // the capture area visible.
    mCaptureContainer = (FrameLayout)findViewById(R.id.adlayout);
    mProgressContainer = (LinearLayout) findViewById(R.id.progressContainer_captura);
    
    hideProgressBar();
    
    //FinInicio ADS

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

    // Ends GPS use through GPSToolsV4 each time the screen resumes.
    GPSToolsV4.gpsEnd(this, getApplicationContext());

    //Inicio Ads
    try {
    	// Ad calls sit inside try blocks; failures are printed and do not stop the camera setup
    	// that follows.
    	mAdView.resume();
    } catch(Exception ex) {
    	ex.printStackTrace();
    }
    
    // The interstitial is rebuilt on every resume with the same action rule as in onCreate, and
    // then offered through Ads.canShowInsterticial.
    int action = getIntent().getIntExtra("action", 6);
    if (action == 6 || action == 4)
    	mInterstitialAd = null;
    else
    	mInterstitialAd = Ads.createIntersticial(this, mInterstitialAd);
    Ads.canShowInsterticial(mInterstitialAd, getBaseContext());
    //Fin Ads

    cameraManager = new CameraManager(getApplication());

    viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
    viewfinderView.setCameraManager(cameraManager);

    // Clearing handler here makes initCamera build a new one for this session.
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
      // Push buffers are needed for camera preview on older Android releases; newer releases
      // ignore this call.
      surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    beepManager.updatePrefs();

    inactivityTimer.onResume();

    Intent intent = getIntent();

    // All decode options are reset on each resume. The null formats and character set are passed
    // to the handler in initCamera.
    copyToClipboard = false;
    decodeFormats = null;
    characterSet = null;
    
  	// Restores the flash icon from the shared flag, since the flag may have changed while the
  	// screen was away.
  	if (AppConfig.flashLightEnabled == true)
	    flash_button.setImageResource(R.drawable.ic_flashlight);
    else
	    flash_button.setImageResource(R.drawable.ic_flashlight_off);
  }
  
  @Override
  protected void onPause() {
    // The handler is stopped synchronously before closeDriver, so no decode work is still using
    // the camera when it is released.
    if (handler != null) {
      handler.quitSynchronously();
      handler = null;
    }
    inactivityTimer.onPause();
    cameraManager.closeDriver();
    // Without a surface, the callback added in onResume is still registered. Removing it stops a
    // later surfaceCreated from opening the camera while the screen is paused.
    if (!hasSurface) {
      SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
      SurfaceHolder surfaceHolder = surfaceView.getHolder();
      surfaceHolder.removeCallback(this);
    }
    //Inicio Ads
    try {
    	mAdView.pause();
    } catch(Exception ex) {
    	ex.printStackTrace();
    }
    //Fin Ads
    super.onPause();
  }
  
  @Override
  protected void onDestroy() {
    inactivityTimer.shutdown();
    //Inicio Ads
    try {
    	mAdView.destroy();
    	mAdView = null;
    } catch(Exception ex) {
    	ex.printStackTrace();
    }
    //Fin Ads
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	  // Result code 11 from a child screen closes this scanner as well; every result is still
	  // passed to the superclass.
	  if (resultCode == 11)
		  finish();
  	  super.onActivityResult(requestCode, resultCode, intent);
  }
  
  /**
   * With no handler, the given result (even null) replaces the saved one. With a handler, a
   * non-null result replaces the saved one, any saved result is sent as decode_succeeded, and the
   * slot is cleared. For example, initCamera calls this with (null, null), which only delivers a
   * result stored earlier.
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

  public void surfaceCreated(SurfaceHolder holder) {
    // A null holder is only logged; the camera is still initialised with it.
    if (holder == null) {
      Log.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
    }
    // The flag stops a second surfaceCreated from opening the camera twice.
    if (!hasSurface) {
      hasSurface = true;
      initCamera(holder);
    }
  }

  public void surfaceDestroyed(SurfaceHolder holder) {
    hasSurface = false;
  }

  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

  }

  /**
   * A valid barcode has been found, so give an indication of success and show the results.
   * 
   * @param rawResult The contents of the barcode.
   * @param barcode   A greyscale bitmap of the camera data which was decoded.
   */
  public void handleDecode(Result rawResult, Bitmap barcode) {
    inactivityTimer.onActivity();
    lastResult = rawResult;
    ResultHandler resultHandler = ResultHandlerFactory.makeResultHandler(this, rawResult);
    // A non-null bitmap means the code came from the live camera, so the result gets a beep and
    // drawn points. A null bitmap skips both.
    boolean fromLiveScan = barcode != null;
    if (fromLiveScan) {
      beepManager.playBeepSoundAndVibrate();
      drawResultPoints(barcode, rawResult);
      handleDecodeInternally(this, rawResult, resultHandler, barcode);
    } else {
   	  handleDecodeInternally(this, rawResult, resultHandler, null);
    }
  }

  /**
   * Superimpose a line for 1D or dots for 2D to highlight the key features of the barcode.
   * 
   * @param barcode   A bitmap of the captured image.
   * @param rawResult The decoded results which contains the points to draw.
   */
  private void drawResultPoints(Bitmap barcode, Result rawResult) {
    // Draws a 3 px border inset by 2 px, then marks the points. Two points become one 4 px line.
    // Four points on UPC_A or EAN_13 become two lines at the border's 3 px width. Any other count
    // is drawn as 10 px dots.
    ResultPoint[] points = rawResult.getResultPoints();
    if (points != null && points.length > 0) {
      Canvas canvas = new Canvas(barcode);
      Paint paint = new Paint();
      paint.setColor(getResources().getColor(R.color.result_image_border));
      paint.setStrokeWidth(3.0f);
      paint.setStyle(Paint.Style.STROKE);
      Rect border = new Rect(2, 2, barcode.getWidth() - 2, barcode.getHeight() - 2);
      canvas.drawRect(border, paint);

      paint.setColor(getResources().getColor(R.color.result_points));
      if (points.length == 2) {
        paint.setStrokeWidth(4.0f);
        drawLine(canvas, paint, points[0], points[1]);
      } else if (points.length == 4 &&
                 (rawResult.getBarcodeFormat() == BarcodeFormat.UPC_A ||
                  rawResult.getBarcodeFormat() == BarcodeFormat.EAN_13)) {
        // Hacky special case -- draw two lines, for the barcode and metadata
        drawLine(canvas, paint, points[0], points[1]);
        drawLine(canvas, paint, points[2], points[3]);
      } else {
        paint.setStrokeWidth(10.0f);
        for (ResultPoint point : points) {
          canvas.drawPoint(point.getX(), point.getY(), paint);
        }
      }
    }
  }

  private static void drawLine(Canvas canvas, Paint paint, ResultPoint a, ResultPoint b) {
    canvas.drawLine(a.getX(), a.getY(), b.getX(), b.getY(), paint);
  }

  /**
   * Static so the static decode path can report errors on whatever activity it was given.
   */
  private static void toastError(Activity activity, int errorMessage) {
    String errorMsg = activity.getResources().getString(errorMessage);
	Toast toast = Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG);
	toast.show();
  }

  /**
   * Linear search with equals over a string-array resource, returning the first matching index. It
   * returns -1 when nothing matches, including when valor is null.
   */
  public static int getPosInArray(Activity activity, String valor, int array) {
	  String texto = valor;
	  String[] canalsComs = activity.getResources().getStringArray(array);
	  for (int i = 0; i<canalsComs.length; i++)
	    if (canalsComs[i].equals(texto))
    	   return i;
	  return -1;
  }

  //Handle a new session when it is inactive.
  @Override
  public synchronized void stopTasksAndRunNewSession() {
      // Inherited inactivity hook: it asks for the managed dialog with id MY_LOADER and swallows
      // any exception.
      try {
    	  showDialog(MY_LOADER);
      } catch(Exception ex) {
		
      }
  }

  /**
   * On one background thread this refreshes the full-purchase state from disk, then syncs and
   * increments the ad ticks. The executor shuts itself down after that single task, so each call
   * makes and disposes of its own thread.
   */
  public static void asyncIncTicks(final FinishOnInactivityActivity mainActivi) {
	final Context ctx = mainActivi.getBaseContext();
    final ExecutorService executor = Executors.newSingleThreadExecutor(); 
    final Handler handler = new Handler(Looper.getMainLooper());
    executor.execute(new Runnable() {	
        public void run() {
        	
     	InAppConfig.getFullPurchasedAppWithDisk(ctx);
        	
       	Ads.syncTicks(ctx);
        	Ads.incTicks(ctx);
        	executor.shutdown();
        	
          handler.post(new Runnable() { 
              public void run() {
              }
          });
        }
    });
  }  
  
  /**
   * Every result path converges here. The "action" extra defaults to 1 in this method but to 6 in
   * onCreate and onResume. So an intent without the extra shows no interstitial, yet its scans
   * take the spreadsheet loader path at the end.
   */
  public static void handleDecodeInternally(final FinishOnInactivityActivity mainActivi, Result rawResult, ResultHandler resultHandler, Bitmap barcode) {
    Context context = mainActivi.getApplicationContext();

	final int action = mainActivi.getIntent().getIntExtra("action", 1);
	// Action 5 counts the scan, reads the wifi send option, opens NullActivity and stops.
	if (action == 5) {
		asyncIncTicks(mainActivi);

		String wifi_sending = AppConfig.getWifiSend(mainActivi);
		int index = getPosInArray(mainActivi, wifi_sending, R.array.wifi_send_options);
		mainActivi.startActivity(new Intent(mainActivi.getBaseContext(), NullActivity.class));
		return;
	}
	// Action 4 types the code over VNC: raw text when it was entered by hand, or post-processed
	// display contents when scanned. It then sends a suffix chosen by the option index: 0 none, 1
	// ENTER, 2 TAB, 3 a space. An index of -1 or any other value sends nothing extra.
	if (action == 4) {
		asyncIncTicks(mainActivi);

		String wifi_sending = AppConfig.getWifiSend(mainActivi);
		int index = getPosInArray(mainActivi, wifi_sending, R.array.wifi_send_options);
		try {
			if (resultHandler == null) 
				VNCManager.sendString(rawResult.getText());
			else
				VNCManager.sendString(AppConfig.BarcodePostProcessing(mainActivi, resultHandler.getDisplayContents().toString(), rawResult.getBarcodeFormat().toString()));
			switch(index) {
			case 0: 
				break;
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
		} catch(Exception ex) {
			//Espero que no pase aqui
			toastError(mainActivi, R.string.error_no_wifi_trans);
		}
		// NullActivity is started whether or not the VNC send threw.
		mainActivi.startActivity(new Intent(mainActivi.getBaseContext(), NullActivity.class));
		return;
	}
	// Action 6 hands the code back through the shared AppConfig.barcode field and setResult(1);
	// the caller must read that field after this activity finishes.
	if (action == 6) {
		AppConfig.barcode = "";
		if (resultHandler == null) 
			AppConfig.barcode = rawResult.getText();
		else
		    AppConfig.barcode = AppConfig.BarcodePostProcessing(mainActivi, resultHandler.getDisplayContents().toString(), rawResult.getBarcodeFormat().toString());
		mainActivi.setResult(1);
		mainActivi.finish();
		return;
	}
	// Action 3 shows the result in TestReadActivity. A hand-typed code has no format or type, so
	// those extras are empty strings and the contents are post-processed with an empty format.
	if (action == 3) {
		Intent menuintent;
		menuintent = new Intent(mainActivi.getBaseContext(), TestReadActivity.class);
		menuintent.putExtra("action", action);
		if (resultHandler == null) {
			menuintent.putExtra("barcode_format", "");
			menuintent.putExtra("barcode_type", "");
			menuintent.putExtra("barcode_contents", AppConfig.BarcodePostProcessing(mainActivi, rawResult.getText(), ""));
		} else {
		    menuintent.putExtra("barcode_format", rawResult.getBarcodeFormat().toString());
		    menuintent.putExtra("barcode_type", resultHandler.getType().toString());
		    menuintent.putExtra("barcode_contents", AppConfig.BarcodePostProcessing(mainActivi, resultHandler.getDisplayContents().toString(), rawResult.getBarcodeFormat().toString()));
		}
		Map<ResultMetadataType,Object> metadata = rawResult.getResultMetadata();
		if (metadata != null) {
			// Joins the displayable values with '\n' and then drops the trailing one; for example,
			// two values A and B give "A\nB". When getResultMetadata returns null, no
			// "barcode_metadata" extra is added at all.
			StringBuilder metadataText = new StringBuilder(20);
			for (Map.Entry<ResultMetadataType,Object> entry : metadata.entrySet()) {
				if (DISPLAYABLE_METADATA_TYPES.contains(entry.getKey())) {
					metadataText.append(entry.getValue()).append('\n');
				}
			}
			if (metadataText.length() > 0) {
				metadataText.setLength(metadataText.length() - 1);
				menuintent.putExtra("barcode_metadata", metadataText.toString());
			} else
				menuintent.putExtra("barcode_metadata", "");
		}
		mainActivi.startActivityForResult(menuintent, 0);
		return;
	}

	// The default path shows progress and runs the spreadsheet lookup. The bundle keys are literal
	// strings that onCreateLoader reads back unchanged. restartLoader replaces any earlier lookup,
	// and the cast requires the activity to implement LoaderCallbacks, as this class does.
	mainActivi.showProgressBar();

    android.os.Bundle args = new android.os.Bundle();
    args.putSerializable("rawResult.getText()", rawResult.getText());
    if (rawResult.getBarcodeFormat() == null)
     	args.putSerializable("rawResult.getBarcodeFormat().toString()", null);
    else
    	args.putSerializable("rawResult.getBarcodeFormat().toString()", rawResult.getBarcodeFormat().toString());
    if (resultHandler == null) {
    	args.putSerializable("resultHandler.getDisplayContents().toString()", null);
    	args.putSerializable("resultHandler.getType().toString()", null);
    } else {
        args.putSerializable("resultHandler.getDisplayContents().toString()", resultHandler.getDisplayContents().toString());
        args.putSerializable("resultHandler.getType().toString()", resultHandler.getType().toString());
    }
    mainActivi.getLoaderManager().restartLoader(MY_LOADER, args, (LoaderManager.LoaderCallbacks) mainActivi);
	
  }

  /**
   * Returns the Excel column of the first entry in AppConfig.excelCols whose data type equals the
   * barcode type string. It returns null when there is no such entry or when the search throws.
   */
  public static String getColBarCode(Activity activity) {
	String colBarcode = null;
        try {
        	for (int i=0; i<AppConfig.excelCols.size(); i++) {
        		ColumnVO registro = AppConfig.excelCols.get(i);
        		if (registro.getData_type().equals(activity.getResources().getString(R.string.db_type_barcode))) {
        			colBarcode = registro.getExcel_col(); 
        			break;
        		}
        	}
        } catch(Exception ex) {
        	// No barcode column defined
        	return null;
        }
        return colBarcode;
  }  
  
  /**
   * Replaces AppConfig.rowData with one cell value per configured column, read from row posX in
   * the same order as excelCols. Any read failure is thrown to the caller.
   */
  public static void setColumnsValues(ExcelHelper file, int posX, Context context) throws Exception {
	  AppConfig.rowData = new ArrayList<>();
	  for (int i=0; i<AppConfig.excelCols.size(); i++)
		  AppConfig.rowData.add(file.getCellValue(AppConfig.excelCols.get(i).getExcel_col(), posX, context));
  }
  
  /**
   * Send a decode result to the activity.
   * 
   * @param message   Message to send to the activity.
   * @param obj   Object to send to the activity.
   */
  private void sendReplyMessage(int message, Object obj) {
    // The reply waits for the intent's display duration, 1500 ms by default; zero or a negative
    // value sends it at once.
    Message reply = Message.obtain(handler, message, obj);
    long resultDurationMS = getIntent().getLongExtra("RESULT_DISPLAY_DURATION_MS", DEFAULT_INTENT_RESULT_DURATION_MS);
    if (resultDurationMS > 0L) {
      handler.sendMessageDelayed(reply, resultDurationMS);
    } else {
      handler.sendMessage(reply);
    }
  }

  private void initCamera(SurfaceHolder surfaceHolder) {
    try {
      // The driver is opened first because the handler starts the preview and needs an open
      // camera. Either step can fail with a RuntimeException, which is reported through the dialog
      // below.
      cameraManager.openDriver(surfaceHolder);
      // Creating the handler starts the preview, which can also throw a RuntimeException.
      if (handler == null) {
        handler = new CaptureActivityHandler_old_20(this, decodeFormats, characterSet, cameraManager);
      }
      // Flushes any result saved before the handler existed.
      decodeOrStoreSavedBitmap(null, null);
    } catch (IOException ioe) {
      Log.w(TAG, ioe);
      displayFrameworkBugMessageAndExit();
    } catch (RuntimeException e) {
      // Barcode Scanner has seen crashes in the wild of this variety:
      // java.?lang.?RuntimeException: Fail to connect to camera service
      Log.w(TAG, "Unexpected error initializing camera", e);
      displayFrameworkBugMessageAndExit();
    }
  }

  private void displayFrameworkBugMessageAndExit() {
    String msg = getResources().getString(R.string.app_name);
    String msg2 = getResources().getString(R.string.msg_camera_framework_bug);
    String msg3 = getResources().getString(R.string.config_compatibility);
    // The positive button opens PreferencesHeaders with SETTING_FRAGMENT set to 2.
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle(msg).setMessage(msg2).setPositiveButton(msg3,
    	new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialogInterface, int which)
    		{
    			Intent intent = new Intent(getBaseContext(), PreferencesHeaders.class);
    			intent.putExtra("SETTING_FRAGMENT", 2);
    			startActivity(intent);
    		}
    	}).show();
  }

  public void drawViewfinder() {
    viewfinderView.drawViewfinder();
  }

  private void toastError(int errorMessage) {
	    String errorMsg = getResources().getString(errorMessage);
	    Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
		Toast toast = Toast.makeText(this, errorMsg, Toast.LENGTH_LONG);
		toast.show();
	  }

  private void toastError(String errorMsg) {
	    Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
		Toast toast = Toast.makeText(this, errorMsg, Toast.LENGTH_LONG);
		toast.show();
	  }

  //********** Gestion de Loaders Async *****************
  
  private static final int MY_LOADER = 1;
  
  @Override
  public Loader<List> onCreateLoader(int id, Bundle args) {
      // Builds the spreadsheet loader only for MY_LOADER and returns null for any other id.
      // Entries stored as null in the bundle come back as null from getString.
      return (id == MY_LOADER) ? new ExcelFilePositionLoader(getApplicationContext(), 
    		  	args.getString("rawResult.getText()"), 
    		  	args.getString("resultHandler.getDisplayContents().toString()"), 
                args.getString("rawResult.getBarcodeFormat().toString()"), 
                args.getString("resultHandler.getType().toString()")) 
            : null;
  }

  @Override
  public void onLoadFinished(Loader<List> loader, List data) {
      // Null data is treated as a missing directory: it shows an error and closes the scanner.
      if (data == null) {
      	toastError(this, R.string.err_no_directory);
      	finish();
      	return;
      }
      hideProgressBar();
  	  String codigo = "";
  	  String code = "";
      int posX = -1;
      String content=""; 
      try {
          // Data layout: index 0 is the row as text, 1 the raw content, 2 the display contents, 3
          // the format and 4 the type. If parsing fails, posX stays -1 and the code is handled as
          // not found.
          posX = Integer.parseInt((String)data.get(0));
      } catch (Exception ex) {	
      } 
      content = (String)data.get(1);
      code = (String)data.get(2);
      codigo = (String)data.get(3);
      String form_codeData = (String)data.get(4);
      
      // The three loader error constants are tested before the posX < 0 check, so each one gets
      // its own message and finishes the scanner instead of opening the form.
      if (posX == ExcelFilePositionLoader.error_nobarcode_defined) {
      	toastError(this, R.string.error_nobarcode_defined);
      	finish();
      	return;
      }
      if (posX == ExcelFilePositionLoader.error_openexcelfailed) {
      	toastError(this, R.string.error_openexcelfailed);
      	finish();
      	return;
      }
      if (posX == ExcelFilePositionLoader.error_outofmemory) {
      	toastError(this, R.string.outofmemory);
      	finish();
      	return;
      }
      Intent menuintent = null;
      // Code not found opens menu 1003, a new-item form with a beep. Code found opens menu 1004 at
      // row posX with no beep.
      if (posX < 0) {
    	  menuintent = new Intent(getBaseContext(), MenuOptionActivity.class);
    	  menuintent.putExtra("menu_position", 1003);
    	  menuintent.putExtra("ITEM_FORM_BEEP", true);
      } else {
          menuintent = new Intent(getBaseContext(), MenuOptionActivity.class);
          menuintent.putExtra("menu_position", 1004);
          menuintent.putExtra("excel_pos", posX);
          menuintent.putExtra("ITEM_FORM_BEEP", false);
      }
	  menuintent.putExtra("excel_file", AppConfig.getFichActual(getApplicationContext()));
	  menuintent.putExtra("excel_edit_mode", 0);
	  // The action falls back to 1 when absent, the same default handleDecodeInternally used to
	  // reach this path.
	  menuintent.putExtra("action", this.getIntent().getIntExtra("action", 1));
      // When index 2 is null, the format and type are left empty and the contents are
      // post-processed from the raw text. Otherwise the display contents are post-processed with
      // the format taken from index 3.
      if (code == null) {
    	  menuintent.putExtra("barcode_format", "");
    	  menuintent.putExtra("barcode_type", "");
		  menuintent.putExtra("barcode_contents", AppConfig.BarcodePostProcessing(this, content, ""));
      } else {
          menuintent.putExtra("barcode_format", codigo);
          menuintent.putExtra("barcode_type", form_codeData);
          menuintent.putExtra("barcode_contents", AppConfig.BarcodePostProcessing(this, code, codigo));
      }
      menuintent.putExtra("barcode_metadata", "");
      startActivityForResult(menuintent, 0);
  }

  @Override
  public void onLoaderReset(Loader<List> loader) {
  }
  
}
