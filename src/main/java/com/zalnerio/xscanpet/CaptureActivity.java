/*
 * Runs the barcode capture screen: it opens the camera behind a SurfaceView, decodes frames
 * through a CaptureActivityHandler and sends each result to one of several outcomes chosen by the
 * launching intent's "action" extra. Camera, handler and light manager are built in onResume and
 * torn down in onPause, and the hasSurface flag decides whether onResume starts the camera at once
 * or waits for surfaceCreated. A toolbar of image buttons cycles the front light mode, opens ZXing
 * settings or takes a typed code, which goes down the same result path as a scanned one. In the
 * default outcome a Loader looks the code up on a background thread and onLoadFinished opens the
 * option menu for the match.
 */
package com.zalnerio.xscanpet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.AmbientLightManager;
import com.google.zxing.client.android.IntentSource;
import com.google.zxing.client.android.PreferencesActivityZXing30;
import com.google.zxing.client.android.ViewfinderView;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.client.android.camera.FrontLightMode;
import com.google.zxing.client.android.result.ResultHandler;
import com.google.zxing.client.android.result.ResultHandlerFactory;
import com.zalnerio.tools.inapppurchase.InAppConfig;
import com.zalnerio.tools.market.Ads;
import com.zalnerio.tools.market.AdsConfig;
import com.zalnerio.tools.market.AdsLicences;
import com.zalnerio.tools.vnc.VNCManager;
import com.zalnerio.xscanpet.asyncLoaders.ExcelFilePositionLoader;
import com.zalnerio.xscanpet.gps.v4.GPSToolsV4;

import java.io.IOException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This activity opens the camera and does the actual scanning on a background
 * thread. It draws a viewfinder to help the user place the barcode correctly.
 */
public final class CaptureActivity extends FinishOnInactivityActivity implements
		SurfaceHolder.Callback, LoaderManager.LoaderCallbacks<List> {

	/**
	 * Loader id shared by the restartLoader call in handleDecodeInternally and the check in
	 * onCreateLoader; both must use the same value or no loader is created.
	 */
	private static final int MY_LOADER = 1;

	private static final String TAG = CaptureActivity.class.getSimpleName();

	private static final String[] ZXING_URLS = { "http://zxing.appspot.com/scan", "zxing://scan/" };

	/**
	 * Metadata kinds whose values are joined into the "barcode_metadata" extra in the test-read
	 * branch; other metadata entries are dropped.
	 */
	private static final Collection<ResultMetadataType> DISPLAYABLE_METADATA_TYPES = EnumSet.of(
			ResultMetadataType.ISSUE_NUMBER, ResultMetadataType.SUGGESTED_PRICE,
			ResultMetadataType.ERROR_CORRECTION_LEVEL, ResultMetadataType.POSSIBLE_COUNTRY);

	/**
	 * Replaced with a new instance on every onResume and closed in onPause, so any reference kept
	 * across a pause points at a closed camera.
	 */
	private com.google.zxing.client.android.camera.CameraManager cameraManager;
	/**
	 * Null whenever the camera is not running. initCamera creates it, onPause quits it, and each
	 * sender checks it for null before posting messages.
	 */
	private CaptureActivityHandler handler;
	/**
	 * A result waiting for the handler to exist; decodeOrStoreSavedBitmap sends it and clears it
	 * once the handler is up.
	 */
	private Result savedResultToShow;
	private ViewfinderView viewfinderView;
	private Result lastResult;
	/**
	 * True between surfaceCreated and surfaceDestroyed. onResume reads it to choose between
	 * starting the camera directly and waiting for the surface callback.
	 */
	private boolean hasSurface;

	private Button nowaitButton = null;
	private Button waitButton = null;

	/**
	 * Reset to null on each onResume and passed unchanged to the new CaptureActivityHandler.
	 */
	private Collection<BarcodeFormat> decodeFormats;
	private Map<DecodeHintType, ?> decodeHints;
	private String characterSet;
	private com.google.zxing.client.android.InactivityTimer inactivityTimer;
	/**
	 * Public because it is passed into the static handleDecodeInternally; its preferences are
	 * re-read on each onResume and it is closed in onPause.
	 */
	public com.google.zxing.client.android.BeepManager beepManager;
	private AmbientLightManager ambientLightManager;

	private IntentSource source;
	private String sourceUrl;

	private ImageButton flash_button;
	private ImageButton key_button;
	private ImageButton config_button;

	private AdView mAdView = null;
	private LinearLayout mLayoutAd = null;
	/**
	 * Rebuilt in onCreate and onResume unless the action is 6 or 4, in which case it is set to
	 * null.
	 */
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
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Both hold views looked up at the end of onCreate; the capture container is the same
	 * "adlayout" frame that holds the toolbar.
	 */
	private FrameLayout mCaptureContainer = null;
	private LinearLayout mProgressContainer = null;

	/**
	 * Null-guarded because the views may not be looked up yet; it swaps the loader's progress
	 * panel back for the capture frame.
	 */
	@Override
	public void hideProgressBar() {
		if (mCaptureContainer != null && mProgressContainer != null) {
			mProgressContainer.setVisibility(View.GONE);
			mCaptureContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Called from the default branch of handleDecodeInternally just before the loader starts, so
	 * the user sees progress while the lookup runs.
	 */
	@Override
	public void showProgressBar() {
		mCaptureContainer.setVisibility(View.GONE);
		mProgressContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Back is ignored while the progress panel is visible, so the lookup loader can finish and
	 * deliver its result; otherwise the screen closes and the menu is restored.
	 */
	@Override
	public void onBackPressed() {
		if (mCaptureContainer != null && mProgressContainer != null) {
			if (mProgressContainer.getVisibility() == View.VISIBLE) {
				return;
			} else {
				finishThis();
			}
		} else {
			finishThis();
		}
	}

	/**
	 * CLEAR_TOP brings an existing main activity to the front and clears any activities stacked
	 * above it, rather than adding a new copy.
	 */
	private void finishThis() {
		finish();

		// Volver al menú
		Intent i = new Intent(this, XScanPetMainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	@Override
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);

		try {
			// A negative stage shows the end-of-life screen and finishes. A positive stage without
			// a full app, a licence for today or a stored purchase shows the buy warning about one
			// time in five: Math.random()*100 truncates to 0..99, and only 80..99 pass, so 0.85
			// gives 85 and shows it while 0.79 gives 79 and does not.
			int version = Ads.getLiveStage(this);
			if (version < 0) {
				Ads.ShowEndOfLiveActivity(this);
				finish();
			} else {
				if (version > 0) {
					if (!AdsConfig.getFullApp(this)
							&& !AdsLicences.isTodayLicenceGranted(this)
							&& !InAppConfig
									.getFullPurchasedAppOnlyMemory(this)) {
						int rndvalue = new Double(Math.random() * 100d)
								.intValue();
						if (rndvalue >= 80) {
							Ads.ShowWarningBuyActivity(this);
						}
					}
				}
			}

		} catch (Exception ex) {
		}

		// Keeps the display awake while the preview runs.
		Window window = getWindow();
		window.addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.capture);

		// Stays false until the surface callback reports a live surface.
		hasSurface = false;
		inactivityTimer = new com.google.zxing.client.android.InactivityTimer(this);
		beepManager = new com.google.zxing.client.android.BeepManager(this);

		FrameLayout adLayout = (FrameLayout) findViewById(R.id.adlayout);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// 2 dp of padding, converted to pixels for the current screen density, is used for the
		// toolbar and for each button.
		int nPadding = AppConfig.dp2pixels(2, this);
		layout.setPadding(nPadding, nPadding, nPadding, nPadding);

		// add image buttons
		LinearLayout.LayoutParams paramButton = new LinearLayout.LayoutParams(
				AppConfig.dp2pixels(46, this), AppConfig.dp2pixels(38, this));
		paramButton.gravity = Gravity.LEFT;

		flash_button = new ImageButton(this);
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The flash icon shows the stored front light mode; onResume repeats this so the icon
		// matches after returning from settings.
		if (FrontLightMode.readPref(preferences) == FrontLightMode.AUTO) {
			flash_button.setImageResource(R.drawable.ic_brightness_auto);
		}
		if (FrontLightMode.readPref(preferences) == FrontLightMode.ON) {
			flash_button.setImageResource(R.drawable.ic_flashlight);
		}
		if (FrontLightMode.readPref(preferences) == FrontLightMode.OFF) {
			flash_button.setImageResource(R.drawable.ic_flashlight_off);
		}
		flash_button
				.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
		flash_button.setLayoutParams(paramButton);
		flash_button.setPadding(nPadding, nPadding, nPadding, nPadding);
		layout.addView(flash_button);
		ambientLightManager = new AmbientLightManager(this);
		// Each tap moves the mode one step, AUTO to ON to OFF and back to AUTO, stores it, then
		// closes and reopens the camera through onPause and onResume so the new mode is read when
		// the camera starts again.
		flash_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Get ImageView
				ImageButton b = (ImageButton) v;
				// get preferences
				SharedPreferences preferences = PreferenceManager
						.getDefaultSharedPreferences(v.getContext());

				if (FrontLightMode.readPref(preferences) == FrontLightMode.AUTO) {
					b.setImageResource(R.drawable.ic_flashlight);
					FrontLightMode.setOn(preferences);
					// The button was built with this activity as its context, so the cast gives
					// back this screen.
					CaptureActivity self = (CaptureActivity) v.getContext();
					self.PauseAndResume();
				} else if (FrontLightMode.readPref(preferences) == FrontLightMode.ON) {
					b.setImageResource(R.drawable.ic_flashlight_off);
					FrontLightMode.setOff(preferences);
					CaptureActivity self = (CaptureActivity) v.getContext();
					self.PauseAndResume();
				} else if (FrontLightMode.readPref(preferences) == FrontLightMode.OFF) {
					b.setImageResource(R.drawable.ic_brightness_auto);
					FrontLightMode.setAuto(preferences);
					CaptureActivity self = (CaptureActivity) v.getContext();
					self.PauseAndResume();
				}
			}
		});

		ImageView imageSeparator = new ImageView(this);
		// An 18 x 18 pixel spacer, in raw pixels rather than dp, that separates the buttons.
		layout.addView(imageSeparator, new android.widget.LinearLayout.LayoutParams(18, 18, 0.0F));

		config_button = new ImageButton(this);
		config_button.setImageResource(R.drawable.ic_settings);
		config_button.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
		config_button.setLayoutParams(paramButton);
		config_button.setPadding(nPadding, nPadding, nPadding, nPadding);
		layout.addView(config_button);
		config_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Preferencias de configuración.
				Intent intentPrefs3 = new Intent(Intent.ACTION_VIEW);
				intentPrefs3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				intentPrefs3.setClassName(v.getContext(),
						PreferencesActivityZXing30.class.getName());
				startActivityForResult(intentPrefs3, 0);
			}
		});

		imageSeparator = new ImageView(this);
		layout.addView(imageSeparator, new android.widget.LinearLayout.LayoutParams(18, 18, 0.0F));

		key_button = new ImageButton(this);
		key_button.setImageResource(R.drawable.ic_keyboard);
		key_button.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
		key_button.setLayoutParams(paramButton);
		key_button.setPadding(nPadding, nPadding, nPadding, nPadding);
		layout.addView(key_button);
		key_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Resources rs = getResources();
				String msg = rs.getString(R.string.scan_search_text);
				String title = rs.getString(R.string.scan_search_title);
				String btnfind = rs.getString(R.string.define_filter_button);
				String btncancel = rs.getString(R.string.email_button_cancel);

				// Manual entry: the typed text, which may be empty, becomes a Result with no raw
				// bytes, points or format, and goes through handleDecodeInternally with a null
				// ResultHandler, so every branch falls back to rawResult.getText().
				final EditText input = new EditText(v.getContext());
				AlertDialog.Builder alert = new AlertDialog.Builder(v
						.getContext());
				alert.setTitle(title)
						.setMessage(msg)
						.setView(input)
						.setPositiveButton(btnfind,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										String value = input.getText()
												.toString();

										Result rawResult = new Result(value,
												null, null, null);
										handleDecodeInternally(
												CaptureActivity.this, rawResult,
												null, null, null);

									}

								})
						.setNegativeButton(btncancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// nothing;
									}
								}).show();

			}
		});

		// The help button opens the capture troubleshooting screen.
		Button helpButton = (Button) findViewById(R.id.help_button);
		helpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				Intent mainIntent = new Intent(getBaseContext(),
						CaptureFailsHelp.class);
				startActivityForResult(mainIntent, 0);

			}
		});

		// Clears the pending interstitial request before deciding below whether to build a new
		// one.
		AppConfig.pendingRequestNewInterstitial = false;

		Intent iint = getIntent();
		// The action defaults to 6 when the intent has no "action" extra.
		int action = iint.getIntExtra("action", 6);
		if ((action == 6) || (action == 4)) {
			mInterstitialAd = null;
		} else {
			mInterstitialAd = Ads.createIntersticial(this, mInterstitialAd);
		}

		// A horizontal row pinned to the top right. It is added to the frame before the toolbar,
		// so the toolbar is drawn above it where they overlap.
		LinearLayout linearLayoutAd = new LinearLayout(this);
		linearLayoutAd.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams linearParamsAd = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		linearParamsAd.gravity = (Gravity.RIGHT | Gravity.TOP);
		linearLayoutAd.setLayoutParams(linearParamsAd);
		mLayoutAd = linearLayoutAd;
		adLayout.addView(mLayoutAd);

		adLayout.addView(layout);

		// This lookup finds the same frame that holds the toolbar, so hiding it hides the buttons
		// as well as the preview area.
		mCaptureContainer = (FrameLayout) findViewById(R.id.adlayout);
		mProgressContainer = (LinearLayout) findViewById(R.id.progressContainer_captura);
		// Starts with the capture frame shown and the progress panel hidden.
		hideProgressBar();
	}

	private void checkInAppPurchaseStatus() {

		// The app counts as full when either the purchase flag in memory or the full-app setting
		// is true; in that case an existing AdView is hidden and destroyed so no banner stays on
		// screen.
		boolean fullPurchase = (((InAppConfig
				.getFullPurchasedAppOnlyMemory(this)) || (AdsConfig
				.getFullApp(this))));
		boolean adsPurchase = (mAdView == null);
		FrameLayout fl_main = (FrameLayout) findViewById(R.id.adlayout);
		if (fullPurchase) {
			if (!adsPurchase) {
				try {
					mAdView.setVisibility(View.GONE);
					mAdView.destroy();
					mAdView = null;
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		} else {
			if (adsPurchase) {
				try {
					mAdView.resume();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * The ad view may be null, so destroy is wrapped in a try; any failure is ignored so
	 * super.onDestroy still runs.
	 */
	@Override
	protected void onDestroy() {
		inactivityTimer.shutdown();

		try {
			mAdView.destroy();
			mAdView = null;
		} catch (Exception e) {
		}

		super.onDestroy();
	}

	/**
	 * Calls the lifecycle methods directly to tear down and rebuild the camera, decoder thread and
	 * light sensor without leaving the screen.
	 */
	public void PauseAndResume() {
		onPause();
		onResume();
	}

	@Override
	protected void onPause() {
		// The decode thread is stopped before the camera driver is closed, so no frame is decoded
		// from a closed camera.
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		inactivityTimer.onPause();
		ambientLightManager.stop();
		beepManager.close();
		cameraManager.closeDriver();
		// Without a surface, the callback installed in onResume is removed so a late
		// surfaceCreated cannot open the camera while paused. With a surface it stays registered
		// so surfaceDestroyed can still clear the flag.
		if (!hasSurface) {
			SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			surfaceHolder.removeCallback(this);
		}
		
		try {
			mAdView.pause();
		} catch (Exception e) {
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The GPS session is ended every time the screen comes to the front.
		GPSToolsV4.gpsEnd(this, getApplicationContext());
		
		try {
			mAdView.resume();
		} catch (Exception e) {

		}
		// Only for paid app.
		try {
			checkInAppPurchaseStatus();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Same interstitial rule as in onCreate, re-applied on every resume before the ads helper
		// decides whether one may be shown.
		Intent iint = getIntent();
		int action = iint.getIntExtra("action", 6);
		if ((action == 6) || (action == 4)) {
			mInterstitialAd = null;
		} else {
			mInterstitialAd = Ads.createIntersticial(this, mInterstitialAd);
		}

		Ads.canShowInsterticial(mInterstitialAd, getBaseContext());

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		if (FrontLightMode.readPref(preferences) == FrontLightMode.AUTO) {
			flash_button.setImageResource(R.drawable.ic_brightness_auto);
		}
		if (FrontLightMode.readPref(preferences) == FrontLightMode.ON) {
			flash_button.setImageResource(R.drawable.ic_flashlight);
		}
		if (FrontLightMode.readPref(preferences) == FrontLightMode.OFF) {
			flash_button.setImageResource(R.drawable.ic_flashlight_off);
		}

		// A fresh CameraManager is needed because onPause closed the old driver; the viewfinder
		// and resizable area are pointed at this new instance.
		cameraManager = new CameraManager(getApplication());

		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		viewfinderView.setCameraManager(cameraManager);

		handler = null;
		lastResult = null;

		// When the orientation preference is true (the default), the screen is locked to its
		// current orientation; otherwise it is locked to sensor landscape.
		boolean bShowOrientation = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				"ZXing30_preferences_orientation", true);
		if (bShowOrientation) {
			int curOrientation = getCurrentOrientation();
			setRequestedOrientation(curOrientation);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}

		beepManager.updatePrefs();
		ambientLightManager.start(cameraManager);

		inactivityTimer.onResume();

		Intent intent = getIntent();

		source = IntentSource.NONE;
		decodeFormats = null;
		characterSet = null;

		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			// The activity was paused but not stopped, so the surface still
			// exists. Therefore
			// surfaceCreated() won't be called, so init the camera here.
			initCamera(surfaceHolder);
		} else {
			// Install the callback and wait for surfaceCreated() to init the
			// camera.
			surfaceHolder.addCallback(this);
		}

		// Stored scan area bounds are used only when all four are positive; if any is zero or
		// negative the camera's default rectangle is used instead. Width and height count both
		// edges, so left 100 and right 499 give 400 pixels. setArea takes its arguments as left,
		// right, bottom, top.
		final CaptureActivityResizableArea resizableArea = (CaptureActivityResizableArea) findViewById(R.id.resizable_area);
		try {
			int nLeft = AppConfig.getActiveScanAreaLeft(this);
			int nRight = AppConfig.getActiveScanAreaRight(this);
			int nTop = AppConfig.getActiveScanAreaTop(this);
			int nBottom = AppConfig.getActiveScanAreaBottom(this);

			if ((nLeft > 0) && (nTop > 0) && (nRight > 0) && (nBottom > 0)) {

			} else {
				Rect rect = CameraManager.getDefaultRect(this);
				nLeft = rect.left;
				nTop = rect.top;
				nRight = rect.right;
				nBottom = rect.bottom;
			}

			resizableArea.setArea(nLeft, nRight, nBottom, nTop);
			resizableArea.setCameraManager(cameraManager);

			int nWidth = nRight - nLeft + 1;
			int nHeight = nBottom - nTop + 1;
			cameraManager.setManualFramingRect(nWidth, nHeight);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns the configuration orientation and display rotation into a fixed orientation constant.
	 * Landscape with ROTATION_0 or ROTATION_90 gives LANDSCAPE and any other rotation gives
	 * REVERSE_LANDSCAPE. Portrait with ROTATION_0 or ROTATION_270 gives PORTRAIT, and ROTATION_90
	 * or ROTATION_180 gives REVERSE_PORTRAIT.
	 */
	public int getCurrentOrientation() {
		Display display = getWindowManager().getDefaultDisplay();
		int rotation = display.getRotation();

		Configuration config = getResources().getConfiguration();
		int DroidOrientation;
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
				DroidOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

			} else {
				DroidOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			}
		} else {
			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
				DroidOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

			} else {
				DroidOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			}
		}

		return DroidOrientation;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// A started activity returning code 11 also closes this screen.
		if (resultCode == 11) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * With no handler the given result is stored, replacing any earlier one even when it is null.
	 * With a handler, the new result or the stored one is posted as decode_succeeded and the store
	 * is cleared. initCamera calls this with nulls only to flush a stored result.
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
				Message message = Message.obtain(handler,
						R.id.decode_succeeded, savedResultToShow);
				handler.sendMessage(message);
			}
			savedResultToShow = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A null holder is only logged; initCamera then throws IllegalStateException for it.
		if (holder == null) {
			Log.e(TAG,
					"*** WARNING *** surfaceCreated() gave us a null surface!");
		}
		// The flag guard keeps the camera from being started twice for one surface.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	/**
	 * A valid barcode has been found, so give an indication of success and show
	 * the results.
	 * 
	 * @param rawResult
	 *            The contents of the barcode.
	 * @param barcode
	 *            A greyscale bitmap of the camera data which was decoded.
	 * @param scaleFactor
	 *            amount by which thumbnail was scaled
	 */
	public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {

		// Every result resets the inactivity timer and is kept as lastResult. Beep, point drawing
		// and dispatch happen only when a bitmap came with it, so a result without a bitmap goes
		// no further here.
		inactivityTimer.onActivity();
		lastResult = rawResult;

		ResultHandler resultHandler = ResultHandlerFactory.makeResultHandler(
				this, rawResult);

		boolean fromLiveScan = barcode != null;
		if (fromLiveScan) {
			beepManager.playBeepSoundAndVibrate();
			drawResultPoints(barcode, scaleFactor, rawResult);
			handleDecodeInternally(this, rawResult, resultHandler, barcode,
					beepManager);
		}
	}

	private void drawResultPoints(Bitmap barcode, float scaleFactor,
			Result rawResult) {
		// Two points are joined by a 4 px line. Four points on UPC-A or EAN-13 give two lines at
		// the paint's default stroke width. Any other count is drawn as 10 px dots. Coordinates
		// are multiplied by scaleFactor, so (100, 50) at 0.5 lands at (50, 25).
		ResultPoint[] points = rawResult.getResultPoints();
		if (points != null && points.length > 0) {
			Canvas canvas = new Canvas(barcode);
			Paint paint = new Paint();
			paint.setColor(getResources().getColor(R.color.result_points));
			if (points.length == 2) {
				paint.setStrokeWidth(4.0f);
				drawLine(canvas, paint, points[0], points[1], scaleFactor);
			} else if (points.length == 4
					&& (rawResult.getBarcodeFormat() == BarcodeFormat.UPC_A || rawResult
							.getBarcodeFormat() == BarcodeFormat.EAN_13)) {
				// Hacky special case -- draw two lines, for the barcode and
				// metadata
				drawLine(canvas, paint, points[0], points[1], scaleFactor);
				drawLine(canvas, paint, points[2], points[3], scaleFactor);
			} else {
				paint.setStrokeWidth(10.0f);
				for (ResultPoint point : points) {
					if (point != null) {
						canvas.drawPoint(scaleFactor * point.getX(),
								scaleFactor * point.getY(), paint);
					}
				}
			}
		}
	}

	private static void drawLine(Canvas canvas, Paint paint, ResultPoint a,
			ResultPoint b, float scaleFactor) {
		// A missing end point means nothing is drawn for that pair.
		if (a != null && b != null) {
			canvas.drawLine(scaleFactor * a.getX(), scaleFactor * a.getY(),
					scaleFactor * b.getX(), scaleFactor * b.getY(), paint);
		}
	}

	/**
	 * Shows the resource message as a long toast, built and shown twice in a row.
	 */
	private static void toastError(Activity activity, int nMsgID) {
		Resources rs = activity.getResources();

		String msg = rs.getString(nMsgID);
		Toast msgToast = Toast.makeText(activity, msg, Toast.LENGTH_LONG);
		msgToast.show();
		msgToast = Toast.makeText(activity, msg, Toast.LENGTH_LONG);
		msgToast.show();

	}

	/**
	 * Linear search with exact equals; returns the first matching index or -1. A null value never
	 * matches and also gives -1.
	 */
	public static int getPosInArray(Activity activity, String strValue,
			int nArrayID) {
		String[] strArray = activity.getResources().getStringArray(nArrayID);
		for (int i = 0; i < strArray.length; i++) {
			if (strArray[i].equals(strValue))
				return i;
		}
		return -1;
	}

	/**
	 * Synchronized and wrapped in a try, so any exception raised while showing managed dialog 1 is
	 * swallowed.
	 */
	public synchronized void stopTasksAndRunNewSession() {

		try {
			showDialog(1);
		} catch (Exception ex) {
		}
	}

	/**
	 * The tick work runs on a one-off single-thread executor. shutdown lets the submitted task
	 * finish and then ends the thread, and the empty runnable is posted to the main looper when
	 * the task is done.
	 */
	public static void asyncIncTicks(final FinishOnInactivityActivity epa) {
		final Context ctx = epa.getBaseContext();
		// Thread in background
		ExecutorService executor = Executors.newSingleThreadExecutor();
		// Handler working into UI thread
		final Handler handler = new Handler(Looper.getMainLooper());

		// Here is all the check processing
		executor.execute(new Runnable() {
			@Override
			public void run() {

				InAppConfig.getFullPurchasedAppWithDisk(ctx);

				Ads.syncTicks(ctx);
				Ads.incTicks(ctx);

				handler.post(new Runnable() {
					@Override
					public void run() {
						// Empty.
					}
				});
			}
		});
		executor.shutdown();
	}

	// Put up our own UI for how to handle the decoded contents.
	public static void handleDecodeInternally(
			FinishOnInactivityActivity activity, Result rawResult,
			ResultHandler resultHandler, Bitmap barcode,
			com.google.zxing.client.android.BeepManager beepmanager) {

		Context applicationContext = activity.getApplicationContext();

		Intent iint = activity.getIntent();
		// The action defaults to 1 here, which falls through to the loader lookup in the last
		// branch.
		final int action = iint.getIntExtra("action", 1);

		// Action 5 only counts a use and then opens NullActivity to leave the screen.
		if (action == 5) {

			asyncIncTicks(activity);

			String strWifiSend = AppConfig.getWifiSend(activity);
			int nSelPosWifi = getPosInArray(activity, strWifiSend,
					R.array.wifi_send_options);

			// Empty activity for exit
			activity.startActivity(new Intent(activity.getBaseContext(),
					NullActivity.class));
		}

		else if (action == 4) {

			// Action 4 types the code into the remote session. The position of the chosen
			// wifi-send option adds ENTER for 1, TAB for 2 or a space for 3, and nothing for any
			// other position, including -1. Any failure in sending is reported as a toast, and the
			// screen is left through NullActivity either way.
			asyncIncTicks(activity);

			String strWifiSend = AppConfig.getWifiSend(activity);
			int nSelPosWifi = getPosInArray(activity, strWifiSend,
					R.array.wifi_send_options);

			try {
				String barcode_send;
				// A typed code (null handler) is sent as raw text; a scanned one is post-processed
				// with its display contents and format name.
				if (resultHandler == null) {
					barcode_send = rawResult.getText();  
				} else {
					barcode_send = AppConfig.BarcodePostProcessing(activity, resultHandler
						.getDisplayContents().toString(), rawResult
						.getBarcodeFormat().toString());
				}
				VNCManager.sendString(barcode_send);
				// Return also a char
				if (nSelPosWifi == 1) {
					VNCManager.sendCharENTER();
				} else if (nSelPosWifi == 2) {
					VNCManager.sendCharTAB();
				} else if (nSelPosWifi == 3) {
					VNCManager.sendString(" ");
				}

			} catch (Exception e) {
				toastError(activity, R.string.error_no_wifi_trans);
			}

			// Empty activity for exit
			activity.startActivity(new Intent(activity.getBaseContext(),
					NullActivity.class));
		}

		// * FORMS SCAN
		else if (action == 6) {

			// Action 6 hands the code back through the static AppConfig.barcode and result code 1,
			// then closes, so the caller reads the value after this activity finishes.
			AppConfig.barcode = "";
			if (resultHandler == null) {
				AppConfig.barcode = rawResult.getText();

			} else {
				AppConfig.barcode = AppConfig.BarcodePostProcessing(activity, resultHandler
						.getDisplayContents().toString(), rawResult
						.getBarcodeFormat().toString());
			}

			// Return the result
			activity.setResult(1);
			activity.finish();

		}

		else if (action == 3) {

			// Action 3 opens TestReadActivity with format, type and contents. A typed code has
			// empty format and type, and its text is post-processed with an empty format.
			Intent intent = new Intent(activity.getBaseContext(),
					TestReadActivity.class);
			intent.putExtra("action", action);
			String barcodeFormat = null;
			String barcodeType = null;
			String barcodeContents = null;
			if (resultHandler == null) {
				barcodeFormat = "";
				barcodeType = "";
				barcodeContents = AppConfig.BarcodePostProcessing(activity, rawResult.getText(), "");
				
			} else {
				barcodeFormat = rawResult.getBarcodeFormat().toString();
				barcodeType = resultHandler.getType().toString();
				barcodeContents = AppConfig.BarcodePostProcessing(activity, resultHandler
						.getDisplayContents().toString(), rawResult
						.getBarcodeFormat().toString());

			}
			intent.putExtra("barcode_format", barcodeFormat);
			intent.putExtra("barcode_type", barcodeType);
			intent.putExtra("barcode_contents", barcodeContents);

			String displayContents = "";

			// Append supplemental barcode contents if available
			Map<ResultMetadataType, Object> metadata = rawResult
					.getResultMetadata();
			if (metadata != null) {
				// Each displayable value is followed by a newline, and the final one is trimmed:
				// values 5 and L become "5\nL". When the result has no metadata map at all, the
				// barcode_metadata extra is not added.
				StringBuilder metadataText = new StringBuilder(20);
				for (Map.Entry<ResultMetadataType, Object> entry : metadata
						.entrySet()) {
					if (DISPLAYABLE_METADATA_TYPES.contains(entry.getKey())) {
						metadataText.append(entry.getValue()).append('\n');
					}
				}
				if (metadataText.length() > 0) {
					metadataText.setLength(metadataText.length() - 1);
					displayContents = metadataText.toString();
				}
				intent.putExtra("barcode_metadata", displayContents);
			}

			activity.startActivityForResult(intent, 0);

		}

		else {

			// Any other action looks the code up with a loader. The bundle keys must match those
			// read in onCreateLoader, the cast requires the activity to implement
			// LoaderCallbacks<List>, and restartLoader replaces any earlier loader with the same
			// id.
			activity.showProgressBar();

			Bundle bundle = new Bundle();
			bundle.putSerializable("rawResult.getText()", rawResult.getText());
			if (rawResult.getBarcodeFormat() == null) {
				bundle.putSerializable(
						"rawResult.getBarcodeFormat().toString()",
						(String) null);
			} else {
				bundle.putSerializable(
						"rawResult.getBarcodeFormat().toString()",
						rawResult.getBarcodeFormat().toString());
			}
			if (resultHandler == null) {
				bundle.putSerializable(
						"resultHandler.getDisplayContents().toString()", null);
				bundle.putSerializable("resultHandler.getType().toString()",
						null);
			} else {
				bundle.putSerializable(
						"resultHandler.getDisplayContents().toString()",
						resultHandler.getDisplayContents().toString());
				bundle.putSerializable("resultHandler.getType().toString()",
						resultHandler.getType().toString());
			}
			activity.getLoaderManager().restartLoader(MY_LOADER, bundle,
					(LoaderManager.LoaderCallbacks<List>) activity);

		}
	}

	/**
	 * Messages are dropped when no handler exists; a positive delay posts with a delay and zero or
	 * less posts at once.
	 */
	private void sendReplyMessage(int id, Object arg, long delayMS) {
		if (handler != null) {
			Message message = Message.obtain(handler, id, arg);
			if (delayMS > 0L) {
				handler.sendMessageDelayed(message, delayMS);
			} else {
				handler.sendMessage(message);
			}
		}
	}

	/**
	 * Refuses a null holder and skips a camera that is already open. Otherwise it opens the
	 * driver, creates the handler if none exists and then flushes any stored result. An
	 * IOException or RuntimeException shows a dialog that closes the screen.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		if (surfaceHolder == null) {
			throw new IllegalStateException("No SurfaceHolder provided");
		}
		if (cameraManager.isOpen()) {
			Log.w(TAG,
					"initCamera() while already open -- late SurfaceView callback?");
			return;
		}
		try {
			cameraManager.openDriver(surfaceHolder);
			if (handler == null) {
				handler = new CaptureActivityHandler(this, decodeFormats,
						decodeHints, characterSet, cameraManager);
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
	 * Both the OK button and cancelling the dialog finish the activity through FinishListener.
	 */
	private void displayFrameworkBugMessageAndExit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage(getString(R.string.msg_camera_framework_bug));
		builder.setPositiveButton(R.string.firsttime_button_ok,
				new com.google.zxing.client.android.FinishListener(this));
		builder.setOnCancelListener(new com.google.zxing.client.android.FinishListener(this));
		builder.show();
	}

	/**
	 * Asks the decode handler to restart the preview after the delay; does nothing while no
	 * handler exists.
	 */
	public void restartPreviewAfterDelay(long delayMS) {
		if (handler != null) {
			handler.sendEmptyMessageDelayed(R.id.restart_preview, delayMS);
		}
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}

	/**
	 * Builds the lookup loader from the bundle filled in handleDecodeInternally; any other id gets
	 * null.
	 */
	@Override
	public Loader<List> onCreateLoader(int id, Bundle args) {

		if (id == MY_LOADER) {
			return new ExcelFilePositionLoader(this.getApplicationContext(),
					args.getString("rawResult.getText()"),
					args.getString("resultHandler.getDisplayContents().toString()"),
					args.getString("rawResult.getBarcodeFormat().toString()"),
					args.getString("resultHandler.getType().toString()"));
		} else {
			return null;
		}
	}

	/**
	 * A null list means the lookup could not run, so the user is told and the screen closes.
	 * Otherwise item 0 is parsed as the position and items 1 to 4 are read as strings; an
	 * unparsable position stays -1.
	 */
	@Override
	public void onLoadFinished(Loader<List> loader, List data) {

		// No data, no application
		if (data == null) {
			toastError(this, R.string.err_no_directory);
			finish();
			return;
		}

		hideProgressBar();

		int nPos = -1;
		try {
			nPos = Integer.parseInt((String) data.get(0));
		} catch (Exception e) {
		}

		String displayContents = (String) data.get(1);
		String barcodeContents = (String) data.get(2);
		String barcodeFormat = (String) data.get(3);
		String barcodeType = (String) data.get(4);

		// The loader's error codes are checked before the generic negative case, so each ends with
		// its own message instead of opening the menu.
		if (nPos == ExcelFilePositionLoader.error_nobarcode_defined) {
			toastError(this, R.string.error_nobarcode_defined);
			finish();
			return;
		}
		if (nPos == ExcelFilePositionLoader.error_openexcelfailed) {
			toastError(this, R.string.error_openexcelfailed);
			finish();
			return;
		}
		if (nPos == ExcelFilePositionLoader.error_outofmemory) {
			toastError(this, R.string.outofmemory);
			finish();
			return;
		}

		Intent i;
		// With no match the menu opens at 1003 with the beep flag set; with a match it opens at
		// 1004 with the position found.
		if (nPos < 0) {

			// Esto lanza el menu de opciones
			i = new Intent(getBaseContext(), MenuOptionActivity.class);

			i.putExtra("menu_position", 1003);
			i.putExtra("ITEM_FORM_BEEP", true);
		} else {

			// Esto lanza el menu de opciones
			i = new Intent(getBaseContext(), MenuOptionActivity.class);

			i.putExtra("menu_position", 1004);
			i.putExtra("excel_pos", nPos);
			i.putExtra("ITEM_FORM_BEEP", false);
		}
		i.putExtra("excel_file", AppConfig.getFichActual(getApplicationContext()));
		i.putExtra("excel_edit_mode", 0);
		i.putExtra("action", getIntent().getIntExtra("action", 1));

		// When item 2 is null, item 1 is post-processed with an empty format and both format and
		// type are sent as empty strings.
		if (barcodeContents == null) {
			i.putExtra("barcode_format", "");
			i.putExtra("barcode_type", "");
			i.putExtra("barcode_contents", AppConfig.BarcodePostProcessing(this, displayContents, ""));
		} else {
			i.putExtra("barcode_format", barcodeFormat);
			i.putExtra("barcode_type", barcodeType);
			i.putExtra("barcode_contents", AppConfig.BarcodePostProcessing(this, barcodeContents, barcodeFormat));
		}

		i.putExtra("barcode_metadata", "");
		startActivityForResult(i, 0);
	}

	@Override
	public void onLoaderReset(Loader<List> loader) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

}
