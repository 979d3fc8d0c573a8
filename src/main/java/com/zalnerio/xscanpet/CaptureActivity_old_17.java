/*
 * Runs a camera barcode-scanning screen: it opens the camera once a preview surface exists, lets a
 * decode handler run, and routes each decoded or typed code by the integer "action" extra of the
 * launching intent. Actions 4 and 5 run asyncIncTicks and open NullActivity, and action 4 first
 * sends the text through VNCManager. Action 6 stores the code in AppConfig.barcode and finishes
 * with result 1, and action 3 opens TestReadActivity. Any other action shows a progress view and
 * restarts a loader, and the loader's list result is turned into a MenuOptionActivity form in
 * onLoadFinished. The camera and the decode handler are tied to the resume/pause cycle, and the
 * flash and keyboard buttons are built in code on top of the inflated layout.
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
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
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

import com.google.old_zxing_17.BarcodeFormat;
import com.google.old_zxing_17.Result;
import com.google.old_zxing_17.ResultMetadataType;
import com.google.old_zxing_17.ResultPoint;
import com.google.old_zxing_17.client.android.DecodeFormatManager;
import com.google.old_zxing_17.client.android.ViewfinderView;
import com.google.old_zxing_17.client.camera.CameraManager;
import com.google.old_zxing_17.client.result.ResultHandler;
import com.google.old_zxing_17.client.result.ResultHandlerFactory;
import com.google.old_zxing_20.client.camera.CameraConfigurationManager;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CaptureActivity_old_17 extends FinishOnInactivityActivity implements
		SurfaceHolder.Callback, VNCCallBack, LoaderManager.LoaderCallbacks<List> {

	/**
	 * Used only as the log tag for the camera-initialisation warnings in initCamera.
	 */
	private static final String TAG = "CaptureActivity_old_20";

	LocationManager locationManager = null;
	LocationListener gpsListener = null;

	private static final long BULK_MODE_SCAN_DELAY_MS = 1000L;

	private static final String PACKAGE_NAME = "com.zalnerio.xscanpet";
	private static final String RETURN_CODE_PLACEHOLDER = "{CODE}";
	private static final String RETURN_URL_PARAM = "ret";

	/**
	 * Only metadata entries whose key is in this set are copied into the "barcode_metadata" extra
	 * for action 3; every other key is dropped. Four types are added, within the initial capacity
	 * of 5.
	 */
	private static final Set<ResultMetadataType> DISPLAYABLE_METADATA_TYPES =
			new HashSet<ResultMetadataType>(5);
	static {
		DISPLAYABLE_METADATA_TYPES.add(ResultMetadataType.ISSUE_NUMBER);
		DISPLAYABLE_METADATA_TYPES.add(ResultMetadataType.SUGGESTED_PRICE);
		DISPLAYABLE_METADATA_TYPES.add(ResultMetadataType.ERROR_CORRECTION_LEVEL);
		DISPLAYABLE_METADATA_TYPES.add(ResultMetadataType.POSSIBLE_COUNTRY);
	}

	private static final long INTENT_RESULT_DURATION = 1500L;

	/**
	 * Set in onResume to NATIVE_APP_INTENT or NONE, and read by onKeyDown to choose what the Back
	 * key does.
	 */
	private Source source ;
	private CameraManager cameraManager;
	/**
	 * Created lazily in initCamera and quit and nulled in onPause, so each resume holds at most
	 * one decode handler.
	 */
	private CaptureActivityHandler_old_17 handler;
	/**
	 * Set by handleDecode and cleared by resetStatusView; onKeyDown treats a non-null value as a
	 * result on screen, so Back restarts the preview instead of leaving.
	 */
	private Result lastResult;
	/**
	 * True between surfaceCreated and surfaceDestroyed; onResume uses it to choose between
	 * initialising the camera at once and waiting for the surface callback.
	 */
	private boolean hasSurface;
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private BeepManager beepManager;
	private String versionName;
	private String sourceUrl;
	private String returnUrlTemplate;
	private ViewfinderView viewfinderView;
	private ImageButton flash_button;
	private ImageButton key_button;

	ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	/**
	 * Returns null before the camera is initialised and after onPause.
	 */
	public Handler getHandler() {
		return handler;
	}

	/**
	 * Both containers are assigned at the end of onCreate. mCaptureContainer is the same adlayout
	 * frame that holds the flash and keyboard buttons.
	 */
	private FrameLayout mCaptureContainer = null;
	private LinearLayout mProgressContainer = null;
	/**
	 * Id passed to restartLoader in handleDecodeInternally; onCreateLoader builds a loader only
	 * for this id.
	 */
	private static final int MY_LOADER = 1;

	@Override
	public void hideProgressBar() {
		// The guard lets this run before onCreate has looked the containers up.
		if (mCaptureContainer == null || mProgressContainer == null) {
			return;
		}
		mProgressContainer.setVisibility(View.GONE);
		mCaptureContainer.setVisibility(View.VISIBLE);
	}

	@Override
	public void showProgressBar() {
		// Unlike hideProgressBar this has no null guard, so it expects onCreate to have already
		// assigned both containers.
		mCaptureContainer.setVisibility(View.GONE);
		mProgressContainer.setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackPressed()
	{
		// While the progress view is visible Back is ignored, so the user cannot leave while the
		// loader is working; otherwise the screen closes and returns to the main activity.
		if (mCaptureContainer == null || mProgressContainer == null) {
			finishThis();
		} else {
			if (mProgressContainer.getVisibility() == View.VISIBLE){
				//no hago nada
			} else {
				finishThis();
			}
		}
	}

	private void finishThis() {
		finish();
		// CLEAR_TOP brings an existing main activity in the task forward and clears the activities
		// above it, rather than stacking a new copy.
		Intent myIntent = new Intent(this, XScanPetMainActivity.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(myIntent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {

			// A negative stage shows the end-of-life activity and finishes. A positive stage may
			// show the buy warning, but only when none of the three full-app, licence or purchase
			// checks holds. Any exception here is swallowed, so the screen is still built.
			int lifeStage = Ads.getLiveStage(this);

			if (lifeStage < 0){
				Ads.ShowEndOfLiveActivity(this);
				finish();
			} else if (lifeStage > 0) {

				if (!AdsConfig.getFullApp(this) &&
						!AdsLicences.isTodayLicenceGranted(this) &&
						!InAppConfig.getFullPurchasedAppOnlyMemory(this)) {

					// Math.random()*100 lies in [0,100), so intValue gives 0..99; values 80..99
					// pass the test, which is 20 of 100 values, about one launch in five.
					int lucky = new Double(Math.random()*100).intValue();

					if (lucky >= 80) {
						Ads.ShowWarningBuyActivity(this);
					}

				}

			}

		} catch (Exception e) {
		}

		Window wnd = getWindow();
		// Keeps the display awake while the preview is running.
		wnd.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.capture_old_17);
		
		// CameraManager is set up once with the application context, and later calls reach the
		// same instance through CameraManager.get().
		CameraManager.init(getApplication());
		cameraManager = CameraManager.get();
		
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		handler = null;
		lastResult = null;
		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
		beepManager = new BeepManager(this);

		final FrameLayout flBar = (FrameLayout) findViewById(R.id.adlayout);
		final LinearLayout linearHorizontal = new LinearLayout(this);

		linearHorizontal.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams linearLayoutParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		linearHorizontal.setLayoutParams(linearLayoutParam);

		// Each button is 46x38 dp with 2 dp padding on every side, converted to pixels for this
		// display.
		final int Padding = AppConfig.dp2pixels(2, this);
		linearHorizontal.setPadding(Padding, Padding, Padding, Padding);

		final LinearLayout.LayoutParams LayoutParams = new LinearLayout.LayoutParams (
				AppConfig.dp2pixels(46, this), AppConfig.dp2pixels(38, this));
		LayoutParams.gravity = Gravity.CENTER;

		///////////////// FLASH
		this.flash_button = new ImageButton(this);
		this.flash_button.setImageResource(R.drawable.ic_flashlight);
		this.flash_button.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
		this.flash_button.setLayoutParams(LayoutParams);
		this.flash_button.setPadding(Padding, Padding, Padding, Padding);
		linearHorizontal.addView(this.flash_button);

		//layoutParams, weight, gravity
		final ImageView image=new ImageView(this);
		// A 10x10 px spacer with weight 0 and no image, placed between the flash and keyboard
		// buttons.
		final LinearLayout.LayoutParams llp=new LinearLayout.LayoutParams(10, 10, 0.00f);
		linearHorizontal.addView(image,llp);

		flash_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Flips the shared AppConfig.flashLightEnabled flag and then sets the torch on
				// cameraManager.camera. If setTorch throws, the trace is printed, but the flag and
				// icon stay changed.
				if(AppConfig.flashLightEnabled) {

					AppConfig.flashLightEnabled = false;
					flash_button.setImageResource(R.drawable.ic_flashlight_off);
					try {
						final CameraConfigurationManager cm = new CameraConfigurationManager(view.getContext());
						cm.setTorch(cameraManager.camera, false);
					} catch (Exception e){
						e.printStackTrace();
					}

				} else {

					AppConfig.flashLightEnabled = true;
					flash_button.setImageResource(R.drawable.ic_flashlight);
					try {
						final CameraConfigurationManager cm = new CameraConfigurationManager(view.getContext());
						cm.setTorch(cameraManager.camera, true);
					} catch (Exception e){
						e.printStackTrace();
					}
				}
			}
		});

		///////////////// KEYBOARD
		this.key_button = new ImageButton(this);
		this.key_button.setImageResource(R.drawable.ic_keyboard);
		this.key_button.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
		this.key_button.setLayoutParams(LayoutParams);
		this.key_button.setPadding(Padding, Padding, Padding, Padding);
		linearHorizontal.addView(this.key_button);

		key_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final String mensaje = getResources().getString(
						R.string.scan_search_text);
				final String titulo = getResources().getString(
						R.string.scan_search_title);
				final String Ok = getResources().getString(
						R.string.define_filter_button);
				final String Cancel = getResources().getString(
						R.string.email_button_cancel);

				// The typed text is wrapped in a Result whose other fields are null and passed on
				// with a null handler and bitmap. It therefore follows the same action routing as
				// a camera scan, taking the resultHandler == null branches.
				final EditText searchText = new EditText(view.getContext());

				new AlertDialog.Builder(view.getContext())
						.setTitle(titulo)
						.setMessage(mensaje)
						.setView(searchText)
						.setPositiveButton(Ok,
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog, int whichButton) {
										final String result = searchText.getText().toString();
										final Result keyResult = new Result(result, null, null, null);
										handleDecodeInternally(CaptureActivity_old_17.this, keyResult, null, null);
									}
								})
						.setNegativeButton(Cancel,
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog, int whichButton) {
									}
								}).show();
			}
		});

		// Opens the help screen with request code 0; onActivityResult closes this screen if it
		// returns result code 11.
		final Button boton_ayuda = (Button) findViewById(R.id.help_button);
		boton_ayuda.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent captureFailsActivity = new Intent( getBaseContext() , CaptureFailsHelp.class );
				startActivityForResult( captureFailsActivity , 0 );
			}
		});

		flBar.addView(linearHorizontal);

		// Looks up the same adlayout frame as flBar, so showing and hiding the progress view
		// toggles the button row. The call to hideProgressBar then sets the starting state.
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
		GPSToolsV4.gpsEnd(this, getApplicationContext());
		resetStatusView();
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			// The activity was paused but not stopped, so the surface still exists. Therefore
			// surfaceCreated() won't be called, so init the camera here.
			initCamera(surfaceHolder);
		} else {
			// Install the callback and wait for surfaceCreated() to init the camera.
			surfaceHolder.addCallback(this);
			// Older platforms need the push-buffer type for camera preview; newer ones set it
			// automatically.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		Intent intent = getIntent();
		String action = intent == null ? null : intent.getAction();
		String dataString = intent == null ? null : intent.getDataString();

		if (intent != null && action != null) {
			// Only this exact action string marks the launch as a scan request. A manual framing
			// rect is applied only when both size extras are present and positive; for example,
			// 600 and 0 keep the default rect.
			if (action.equals("com.google.old_zxing_17.client.SCAN")) {
				// Scan the formats the intent requested, and return the result to the calling activity.
				source = Source.NATIVE_APP_INTENT;
				decodeFormats = DecodeFormatManager.parseDecodeFormats(intent);
				if (intent.hasExtra("SCAN_WIDTH") && intent.hasExtra("SCAN_HEIGHT")) {
					int width = intent.getIntExtra("SCAN_WIDTH", 0);
					int height = intent.getIntExtra("SCAN_HEIGHT", 0);
					if (width > 0 && height > 0) {
						CameraManager.get().setManualFramingRect(width, height);
					}
				}
			} else {
				source = Source.NONE;
				decodeFormats = null;
			}
			// Read whenever the intent has an action, including non-scan actions; it stays null
			// when the extra is absent.
			characterSet = intent.getStringExtra("CHARACTER_SET");
		} else {
			source = Source.NONE;
			decodeFormats = null;
			characterSet = null;
		}

		beepManager.updatePrefs();
		inactivityTimer.onResume();
		// The icon follows the shared flag, which outlives this activity instance.
		if(AppConfig.flashLightEnabled) {
			flash_button.setImageResource(R.drawable.ic_flashlight);
		} else {
			flash_button.setImageResource(R.drawable.ic_flashlight_off);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The decode handler is stopped before closeDriver, so decoding has ended before the
		// camera is released.
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		inactivityTimer.onPause();
		// Stop using the camera, to avoid conflicting with other camera-based apps
		CameraManager.get().closeDriver();
	}

	@Override
	protected void onDestroy() {
		// The timer is shut down before the activity's own teardown.
		inactivityTimer.shutdown();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Result code 11 from any activity started for a result here (help, TestReadActivity or
		// the form) closes the scanner as well.
		if(resultCode==11)
			finish();
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// For a scan request, Back returns RESULT_CANCELED to the caller. When a result is on
		// screen, Back clears it and asks the handler to restart the preview. Otherwise the
		// default handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (source == Source.NATIVE_APP_INTENT) {
				setResult(RESULT_CANCELED);
				finish();
				return true;
			}
			if ((source == Source.NONE || source == Source.ZXING_LINK) && lastResult != null) {
				resetStatusView();
				if (handler != null) {
					handler.sendEmptyMessage(R.id.restart_preview);
				}
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_FOCUS || keyCode == KeyEvent.KEYCODE_CAMERA) {
			// Handle these events so they don't launch the Camera app
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The guard stops a repeated callback from opening the driver a second time.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Resetting this makes the next onResume wait for surfaceCreated instead of opening the
		// camera on a surface that is gone.
		hasSurface = false;
	}

	/**
	 * A valid barcode has been found, so give an indication of success and show the results.
	 *
	 * @param rawResult   The contents of the barcode.
	 * @param barcode     A greyscale bitmap of the camera data which was decoded.
	 */
	public void handleDecode(Result rawResult, Bitmap barcode) {
		// A null bitmap means there is no camera image, so there is no beep and nothing is drawn;
		// the result is still routed through handleDecodeInternally.
		inactivityTimer.onActivity();
		lastResult = rawResult;
		ResultHandler resultHandler = ResultHandlerFactory.makeResultHandler(this, rawResult);

		boolean fromLiveScan = barcode != null;
		if (fromLiveScan) {
			// Then not from history, so beep/vibrate and we have an image to draw on
			beepManager.playBeepSoundAndVibrate();
			drawResultPoints(barcode, rawResult);
		}

		handleDecodeInternally(this, rawResult, resultHandler, barcode);
	}

	private void drawResultPoints(Bitmap barcode, Result rawResult) {
		// Draws on the given bitmap in place: a 3 px border inset by 2 px (a 640x480 image gets
		// the rect 2,2 to 638,478), then one line for two points, two lines for a four-point UPC_A
		// or EAN_13, or else a 10 px dot per point.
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
					(rawResult.getBarcodeFormat().equals(BarcodeFormat.UPC_A) ||
							rawResult.getBarcodeFormat().equals(BarcodeFormat.EAN_13))) {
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

	// Put up our own UI for how to handle the decoded contents.
	private static void handleDecodeInternally(FinishOnInactivityActivity self, Result rawResult, ResultHandler resultHandler, Bitmap barcode) {

		// A missing "action" extra gives 1, which falls to the loader branch at the end. In that
		// branch self is cast to LoaderCallbacks<List>, so callers pass this activity.
		final Context acx = self.getApplicationContext();
		final int actioni = self.getIntent().getIntExtra("action", 1);

		// Action 5 runs asyncIncTicks and opens NullActivity without sending the code anywhere.
		if (actioni == 5) {
			asyncIncTicks(self);

			final String VNC_Send = AppConfig.getWifiSend(self);
			getPosInArray( self , VNC_Send , R.array.wifi_send_options);

			final Intent launchIntent = new Intent( self.getBaseContext() ,  NullActivity.class );
			self.startActivity(launchIntent);

		} else if (actioni == 4) {
			asyncIncTicks(self);

			final Intent launchIntent = new Intent( self.getBaseContext() ,  NullActivity.class );

			final String VNC_Send = AppConfig.getWifiSend(self);
			// Index of the configured wifi-send option in the resource array: 1 appends ENTER, 2
			// TAB and 3 a space, while 0 or -1 (not found) appends nothing.
			int pos_send = getPosInArray( self , VNC_Send , R.array.wifi_send_options);
			try {

				// A typed entry (null handler) is sent unchanged; a scan sends the post-processed
				// display contents together with the format name. Any exception shows a toast, and
				// NullActivity is still opened.
				if (resultHandler == null)
					VNCManager.sendString(rawResult.getText());
				else
					VNCManager.sendString( AppConfig.BarcodePostProcessing(self,
							resultHandler.getDisplayContents().toString(),
							rawResult.getBarcodeFormat().toString()));

				switch (pos_send){
					case 1: VNCManager.sendCharENTER(); break;
					case 2: VNCManager.sendCharTAB();   break;
					case 3: VNCManager.sendString(" "); break;
					default:  break;
				}

			} catch (Exception e){
				toastError(self, R.string.error_no_wifi_trans);
			}

			self.startActivity(launchIntent);

		} else if (actioni == 6) {

			// Action 6 passes the code back through the static AppConfig.barcode and result code
			// 1, not through an intent extra.
			AppConfig.barcode = "";

			if (resultHandler == null)
				AppConfig.barcode = rawResult.getText();
			else
				AppConfig.barcode =  AppConfig.BarcodePostProcessing(self,
						resultHandler.getDisplayContents().toString(),
						rawResult.getBarcodeFormat().toString());

			self.setResult(1);
			self.finish();

		} else if (actioni == 3) {

			final Intent launchIntent = new Intent( self.getBaseContext() , TestReadActivity.class );
			launchIntent.putExtra("action", actioni);

			// A typed entry has no format or type, so both extras are empty and post-processing
			// gets an empty format.
			if (resultHandler == null) {
				launchIntent.putExtra("barcode_format", "");
				launchIntent.putExtra("barcode_type", "");
				launchIntent.putExtra("barcode_contents",  AppConfig.BarcodePostProcessing(self, rawResult.getText(),""));
			} else {
				launchIntent.putExtra("barcode_format", rawResult.getBarcodeFormat().toString());
				launchIntent.putExtra("barcode_type", resultHandler.getType().toString());
				launchIntent.putExtra("barcode_contents",  AppConfig.BarcodePostProcessing(self, resultHandler.getDisplayContents().toString(), rawResult.getBarcodeFormat().toString()));
			}

			// For example, ISSUE_NUMBER "12" and POSSIBLE_COUNTRY "ES" produce "12\nES" after the
			// trailing newline is cut. A null metadata map leaves the extra unset.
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
					launchIntent.putExtra("barcode_metadata" , metadataText.toString() );
				} else {
					launchIntent.putExtra("barcode_metadata" , "" );
				}
			}

			self.startActivityForResult(launchIntent, 0);

		} else {

			// The Bundle keys are literal expression texts that onCreateLoader reads back, so the
			// two sides must match exactly. restartLoader drops any previous loader, so each scan
			// starts a new lookup.
			self.showProgressBar();

			final Bundle b = new Bundle();

			b.putSerializable("rawResult.getText()" , rawResult.getText() );

			if (rawResult.getBarcodeFormat() == null)
				b.putSerializable("rawResult.getBarcodeFormat().toString()" , null );
			else
				b.putSerializable("rawResult.getBarcodeFormat().toString()" , rawResult.getBarcodeFormat().toString() );

			if (resultHandler == null) {
				b.putSerializable("resultHandler.getDisplayContents().toString()" , null);
				b.putSerializable("resultHandler.getType().toString()" , null);
			} else {
				b.putSerializable("resultHandler.getDisplayContents().toString()" , resultHandler.getDisplayContents().toString() );
				b.putSerializable("resultHandler.getType().toString()" , resultHandler.getType().toString() );
			}

			self.getLoaderManager().restartLoader(MY_LOADER, b, (LoaderManager.LoaderCallbacks<List>) self );
		}
	}

	/**
	 * Shows the string resource as a long toast on the given activity.
	 */
	public static void toastError(Activity self, int resourceId){
		final String mensaje = self.getResources().getString( resourceId );
		final Toast toast = Toast.makeText(self, mensaje, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Linear search that returns the first index whose entry equals the value, or -1 when none
	 * does; a null value also gives -1, because equals(null) is false. In a three-entry array
	 * whose third entry matches, the result is 2.
	 */
	public static int getPosInArray(Activity self, String cadena_val, int resourse_id) {

		final String[] valores = self.getResources().getStringArray(resourse_id);

		int pos = -1;
		for (int i = 0 ; i < valores.length ; i++)
			if (valores[i].equals(cadena_val)) {
				pos = i;
				break;
			}

		return pos;
	}

	@Override
	public synchronized void stopTasksAndRunNewSession(){

		try {
			// Any exception thrown while showing dialog 1 is swallowed.
			showDialog(1);
		} catch (Exception e){
		}

	}

	public static void asyncIncTicks(FinishOnInactivityActivity self) {

		final Context ctx = self.getBaseContext();

		// Each call builds its own single-thread executor. shutdown lets the submitted task finish
		// and then ends the thread. The Runnable posted back to the main thread is empty.
		final ExecutorService es = Executors.newSingleThreadExecutor();
		final Handler handler = new Handler(Looper.getMainLooper());
		es.execute(new Runnable() {
			@Override
			public void run() {
				InAppConfig.getFullPurchasedAppWithDisk(ctx);
				Ads.syncTicks(ctx);
				Ads.incTicks(ctx);
				// This gets executed on the UI thread so it can safely modify Views
				handler.post( new Runnable() {
					@Override
					public void run() {

					}
				});
			}
		});
		es.shutdown();

	}

    ///////////////////////////////////////////// BACKGROUND LOADER FOR BARCODE FORM POS###

    public static String getColBarCode(Activity self) {

		// Returns the Excel column id of the first configured column whose data type equals the
		// barcode type string. It returns null when there is no such column, when the list is
		// empty, or when any exception occurs.
		int index = 0;
		try {

			while (index < AppConfig.excelCols.size()) {

				final ColumnVO colVo = AppConfig.excelCols.get(index);

				if (colVo.getData_type().equals(self.getResources().getString(
						R.string.db_type_barcode))) {
					return colVo.getExcel_col();
				}

				index++;
			}

		} catch (Exception e) {
			return null;
		}

		return null;
	}

	public static void setColumnsValues( ExcelHelper excel, int row, Context con) throws Exception {

		// Replaces AppConfig.rowData with a new list holding one cell value per configured column,
		// in column order, for the given row. An exception from getCellValue propagates and leaves
		// the list partly filled.
		AppConfig.rowData = new ArrayList<String>();

		int index = 0;
		while (index < AppConfig.excelCols.size()) {

			final String colID = AppConfig.excelCols.get(index).getExcel_col();
			AppConfig.rowData.add( excel.getCellValue(colID, row, con) );
			index++;
		}

	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			// The driver is opened before the handler is created. IOException and RuntimeException
			// both lead to the error dialog.
			CameraManager.get().openDriver(surfaceHolder);
			// Creating the handler starts the preview
			if (handler == null) {
				handler = new CaptureActivityHandler_old_17(this, decodeFormats, characterSet);
			}
		} catch (IOException ioe) {
			Log.w(TAG, ioe);
			displayFrameworkBugMessageAndExit();
		} catch (RuntimeException e) {
			Log.w(TAG, "Unexpected error initializating camera", e);
			displayFrameworkBugMessageAndExit();
		}
	}

	// Shows the camera error and offers to open the compatibility settings
	private void displayFrameworkBugMessageAndExit() {
		final String titulo = getResources().getString(R.string.app_name);
		final String mensaje = getResources().getString(R.string.msg_camera_framework_bug);
		final String Ok = getResources().getString(R.string.config_compatibility);

		new AlertDialog.Builder(this)
				.setTitle(titulo)
				.setMessage(mensaje)
				.setPositiveButton(Ok,
						new DialogInterface.OnClickListener() {

							public void onClick(
									DialogInterface dialog, int whichButton) {
								// Opens the settings screen with SETTING_FRAGMENT set to 2.
								final Intent settingsIntent = new Intent( getBaseContext() , PreferencesHeaders.class );
								settingsIntent.putExtra("SETTING_FRAGMENT", 2);
								startActivity(settingsIntent);
							}
						}).show();
	}

	private void resetStatusView() {
		// Clearing lastResult makes the next Back press in onKeyDown fall through to default
		// handling.
		viewfinderView.setVisibility(View.VISIBLE);
		lastResult = null;
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}

	private void toastError(int resourceId){
		final String mensaje = getResources().getString( resourceId );
		Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show();
		Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show();
	}

	private void toastError(String mensaje){
		Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show();
		Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show();
	}

	/**
	 * Records where the scan request came from; onKeyDown compares against these values.
	 */
	private enum Source {
		NATIVE_APP_INTENT,
		PRODUCT_SEARCH_LINK,
		ZXING_LINK,
		NONE
	}

	@Override
	public Loader<List> onCreateLoader(int id, Bundle args) {

		if (id == MY_LOADER) {
			// Reads back the four strings that handleDecodeInternally stored; any of them may be
			// null.
			final String rawResultText = args.getString("rawResult.getText()");
			final String resultHandlerText = args.getString("resultHandler.getDisplayContents().toString()");
			final String rawResultFormatText = args.getString("rawResult.getBarcodeFormat().toString()");
			final String resultHandlerType = args.getString("resultHandler.getType().toString()");

			return new ExcelFilePositionLoader(getApplicationContext(),
					rawResultText,
					resultHandlerText,
					rawResultFormatText, resultHandlerType);
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<List> loader, List data) {

		//Async loader
		if (data == null) {
			toastError( this ,R.string.err_no_directory);
			finish();
			return;
		}

		hideProgressBar();

		int index_file_pos = -1;
		try {
			// Element 0 is the file position as text; if it fails to parse, the value stays -1 and
			// the code is treated as a new item. Elements 1 to 4 are the strings passed into the
			// loader.
			index_file_pos = Integer.parseInt((String) data.get(0));
		} catch (Exception e) {}

		final String displayContents =   (String) data.get(1);
		final String rawResultText =   (String) data.get(2);
		final String rawResultFormatText =   (String) data.get(3);
		final String resultHandlerType =   (String) data.get(4);

		// The loader's error codes are checked before the sign test, because a negative value
		// otherwise means "not found".
		if (index_file_pos == ExcelFilePositionLoader.error_nobarcode_defined) {
			toastError(this, R.string.error_nobarcode_defined);
			finish();
			return;
		}

		if (index_file_pos == ExcelFilePositionLoader.error_openexcelfailed) {
			toastError(this, R.string.error_openexcelfailed);
			finish();
			return;
		}

		if (index_file_pos == ExcelFilePositionLoader.error_outofmemory) {
			toastError(this, R.string.outofmemory);
			finish();
			return;
		}

		Intent formIntent;

		// A negative position opens menu 1003 with the beep flag set; a position such as 7 opens
		// menu 1004 with excel_pos 7.
		if (index_file_pos < 0) {

			formIntent = new Intent( getBaseContext() , MenuOptionActivity.class );
			formIntent.putExtra("menu_position", 1003);
			formIntent.putExtra("ITEM_FORM_BEEP", true ); // launch activity
		} else {
			// Go to EXPORT mode excel pos edit_mode

			formIntent = new Intent( getBaseContext() , MenuOptionActivity.class );
			formIntent.putExtra("menu_position", 1004);
			formIntent.putExtra("ITEM_FORM_BEEP", false ); // launch activity
			formIntent.putExtra("excel_pos", index_file_pos);
		}

		formIntent.putExtra("excel_file", AppConfig.getFichActual(getApplicationContext()) );
		formIntent.putExtra("excel_edit_mode", 0 );

		final int actioni = getIntent().getIntExtra("action", 1);
		formIntent.putExtra("action", actioni);

		// A null raw text means the code came from the keyboard, so the display contents are used
		// with an empty format.
		if (rawResultText == null) {
			formIntent.putExtra("barcode_format", "");
			formIntent.putExtra("barcode_type", "");
			formIntent.putExtra("barcode_contents", AppConfig.BarcodePostProcessing(this, (String) displayContents, ""));
		} else {
			formIntent.putExtra("barcode_format", rawResultFormatText);
			formIntent.putExtra("barcode_type", resultHandlerType);
			formIntent.putExtra("barcode_contents", AppConfig.BarcodePostProcessing(this, rawResultText, rawResultFormatText));
		}

		formIntent.putExtra("barcode_metadata" , "" );

		startActivityForResult(formIntent, 0);
	}


	/**
	 * No loader data is held by this activity, so there is nothing to release.
	 */
	@Override
	public void onLoaderReset(Loader<List> loader) {
	}


}
