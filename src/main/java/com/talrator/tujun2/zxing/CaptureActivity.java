package com.talrator.tujun2.zxing;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.talrator.tujun2.base.BaseActivity;
import com.fennovel.anbeisi.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * Scans a QR code or barcode with the camera. The decoded text is returned with RESULT_OK in the
 * "result" extra; leaving the screen returns RESULT_CANCELED.
 */
@ContentView(R.layout.capture_activity)
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback {

	@ViewInject(R.id.preview_view)
	SurfaceView mPreviewView;

	private boolean hasSurface = false;
	private final MultiFormatReader mReader = new MultiFormatReader();

	/** Each preview frame goes to handleFrame, which asks for the next one until a code is found. */
	private final Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			Camera.Size size = camera.getParameters().getPreviewSize();
			handleFrame(data, size.width, size.height);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CameraManager.init(getApplication());
	}

	@Override
	public void onResume() {
		super.onResume();
		SurfaceHolder holder = mPreviewView.getHolder();
		if (hasSurface) {
			initCamera(holder);
		} else {
			holder.addCallback(this);
		}
	}

	@Override
	public void onPause() {
		CameraManager.get().closeDriver();
		if (!hasSurface) {
			mPreviewView.getHolder().removeCallback(this);
		}
		super.onPause();
	}

	private void initCamera(SurfaceHolder holder) {
		try {
			CameraManager.get().openDriver(holder);
			CameraManager.get().startPreview();
			CameraManager.get().requestPreviewFrame(mPreviewCallback);
		} catch (Exception e) {
			log("camera open failed: " + e);
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Decodes one NV21/YUV420 preview frame of width x height. On success the text is returned to
	 * the caller and the screen closes; otherwise the next frame is requested. Returns whether a
	 * code was found.
	 */
	public boolean handleFrame(byte[] data, int width, int height) {
		String text = decode(data, width, height);
		if (text == null) {
			CameraManager.get().requestPreviewFrame(mPreviewCallback);
			return false;
		}
		log("scanned: " + text);
		Intent intent = new Intent();
		intent.putExtra("result", text);
		setResult(RESULT_OK, intent);
		finish();
		return true;
	}

	private String decode(byte[] data, int width, int height) {
		if (data == null || width <= 0 || height <= 0 || data.length < width * height) {
			return null;
		}
		Result result = decode(new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false));
		if (result == null) {
			// The sensor frame is landscape, so a barcode held level in a portrait preview lies
			// across the frame: try again with the luminance plane turned by 90 degrees.
			byte[] rotated = new byte[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					rotated[x * height + height - 1 - y] = data[y * width + x];
				}
			}
			result = decode(new PlanarYUVLuminanceSource(rotated, height, width, 0, 0, height, width, false));
		}
		return result == null ? null : result.getText();
	}

	private Result decode(LuminanceSource source) {
		try {
			return mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			return null;
		} finally {
			mReader.reset();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}
}
