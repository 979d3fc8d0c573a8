package com.zalnerio.xscanpet;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

/**
 * Runs one scanning session of CaptureActivity: it starts the preview, has preview frames decoded
 * one at a time on a decode thread (zxing core over the framing rectangle) and hands the first
 * code found to the activity with R.id.decode_succeeded. R.id.restart_preview asks for frames
 * again.
 */
public final class CaptureActivityHandler extends Handler {

	private static final String BARCODE_BITMAP = "barcode_bitmap";
	private static final String BARCODE_SCALED_FACTOR = "barcode_scaled_factor";

	// Internal message ids of the decode thread and its answer. They never reach the activity.
	private static final int DECODE = 1;
	private static final int DECODE_FAILED = 2;

	private enum State {
		PREVIEW, SUCCESS, DONE
	}

	private final CaptureActivity activity;
	private final CameraManager cameraManager;
	private final MultiFormatReader reader = new MultiFormatReader();
	private final HandlerThread decodeThread;
	private final Handler decodeHandler;
	private State state;

	CaptureActivityHandler(CaptureActivity activity, Collection<BarcodeFormat> decodeFormats,
			Map<DecodeHintType, ?> baseHints, String characterSet, CameraManager cameraManager) {
		super(Looper.getMainLooper());
		this.activity = activity;
		this.cameraManager = cameraManager;

		// No formats given means every format zxing core reads.
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		if (baseHints != null) {
			hints.putAll(baseHints);
		}
		if (decodeFormats != null && !decodeFormats.isEmpty()) {
			hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		}
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		reader.setHints(hints);

		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message message) {
				if (message.what == DECODE) {
					decode((byte[]) message.obj, message.arg1, message.arg2);
				}
			}
		};

		state = State.SUCCESS;
		cameraManager.startPreview();
		restartPreviewAndDecode();
	}

	@Override
	public void handleMessage(Message message) {
		// A decode that ended after quitSynchronously is dropped.
		if (state == State.DONE) {
			return;
		}
		if (message.what == R.id.restart_preview) {
			restartPreviewAndDecode();
		} else if (message.what == R.id.decode_succeeded) {
			state = State.SUCCESS;
			// Results the activity posts itself carry no bitmap.
			Bundle bundle = message.getData();
			Bitmap barcode = bundle.getParcelable(BARCODE_BITMAP);
			float scaleFactor = bundle.getFloat(BARCODE_SCALED_FACTOR, 1.0f);
			activity.handleDecode((Result) message.obj, barcode, scaleFactor);
		} else if (message.what == DECODE_FAILED) {
			// Nothing found in that frame: try the next one.
			state = State.PREVIEW;
			cameraManager.requestPreviewFrame(decodeHandler, DECODE);
		}
	}

	public void quitSynchronously() {
		state = State.DONE;
		cameraManager.stopPreview();
		decodeThread.quit();
		try {
			// Wait at most half a second for a decode in progress.
			decodeThread.join(500L);
		} catch (InterruptedException e) {
			// continue
		}
		removeMessages(R.id.decode_succeeded);
		removeMessages(DECODE_FAILED);
	}

	private void restartPreviewAndDecode() {
		if (state == State.SUCCESS) {
			state = State.PREVIEW;
			cameraManager.requestPreviewFrame(decodeHandler, DECODE);
			activity.drawViewfinder();
		}
	}

	/**
	 * Runs on the decode thread. The framing rectangle is cut from the frame's luminance plane; when
	 * the preview is shown turned, the cut is turned the same way first, so a code lies as the user
	 * sees it.
	 */
	private void decode(byte[] data, int width, int height) {
		Result rawResult = null;
		Bundle bundle = new Bundle();
		try {
			Rect rect = cameraManager.getFramingRectInPreview();
			int rotation = cameraManager.getRotation();
			PlanarYUVLuminanceSource source;
			if (rotation == 0) {
				source = new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
						rect.width(), rect.height(), false);
			} else {
				boolean turned = rotation % 180 != 0;
				int w = turned ? rect.height() : rect.width();
				int h = turned ? rect.width() : rect.height();
				byte[] luminance = new byte[w * h];
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < w; x++) {
						int sx;
						int sy;
						if (rotation == 90) {
							sx = rect.left + y;
							sy = rect.bottom - 1 - x;
						} else if (rotation == 180) {
							sx = rect.right - 1 - x;
							sy = rect.bottom - 1 - y;
						} else {
							sx = rect.right - 1 - y;
							sy = rect.top + x;
						}
						luminance[y * w + x] = data[sy * width + sx];
					}
				}
				source = new PlanarYUVLuminanceSource(luminance, w, h, 0, 0, w, h, false);
			}
			try {
				rawResult = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			} catch (ReaderException re) {
				// no code in this frame
			} finally {
				reader.reset();
			}
			if (rawResult != null) {
				// A half-size grey picture of the cut, on which the activity marks the result points.
				int[] pixels = source.renderThumbnail();
				int tw = source.getThumbnailWidth();
				int th = source.getThumbnailHeight();
				Bitmap bitmap = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888);
				bitmap.setPixels(pixels, 0, tw, 0, 0, tw, th);
				bundle.putParcelable(BARCODE_BITMAP, bitmap);
				bundle.putFloat(BARCODE_SCALED_FACTOR, (float) tw / source.getWidth());
			}
		} catch (RuntimeException e) {
			// A frame that does not fit the preview size counts as a frame without a code.
			rawResult = null;
		}
		if (rawResult != null) {
			Message message = Message.obtain(this, R.id.decode_succeeded, rawResult);
			message.setData(bundle);
			message.sendToTarget();
		} else {
			sendEmptyMessage(DECODE_FAILED);
		}
	}
}
