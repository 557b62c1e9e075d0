// Stand-in for the TUTK P2P SDK (com.tutk.IOTC): the live-view surface. Once attached to a Camera
// it draws the frames the camera reports for its channel, scaled to fit.
package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class Monitor extends SurfaceView implements IRegisterIOTCListener {
	public boolean mEnableDither;

	private float mMaxZoom = 1f;
	private Camera mCamera;
	private int mChannel;

	public Monitor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Upper limit of the zoom factor (at least 1). */
	public void setMaxZoom(float maxZoom) {
		mMaxZoom = Math.max(1f, maxZoom);
	}

	public void attachCamera(Camera camera, int channel) {
		if (mCamera != null) {
			mCamera.unregisterIOTCListener(this);
		}
		mCamera = camera;
		mChannel = channel;
		camera.registerIOTCListener(this);
	}

	@Override
	public void receiveFrameData(Camera camera, int channel, Bitmap bitmap) {
		if (camera != mCamera || channel != mChannel || bitmap == null) {
			return;
		}
		SurfaceHolder holder = getHolder();
		Canvas canvas = holder.lockCanvas();
		if (canvas == null) {
			return;
		}
		try {
			canvas.drawColor(Color.BLACK);
			float scale = Math.min(Math.min((float) getWidth() / bitmap.getWidth(),
					(float) getHeight() / bitmap.getHeight()), mMaxZoom);
			int w = (int) (bitmap.getWidth() * scale);
			int h = (int) (bitmap.getHeight() * scale);
			int left = (getWidth() - w) / 2;
			int top = (getHeight() - h) / 2;
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			paint.setDither(mEnableDither);
			canvas.drawBitmap(bitmap, null, new Rect(left, top, left + w, top + h), paint);
		} finally {
			holder.unlockCanvasAndPost(canvas);
		}
	}

	@Override
	public void receiveFrameInfo(Camera camera, int channel, long bitRate, int frameRate, int onlineNm,
			int frameCount, int incompleteFrameCount) {
		// frame statistics are for the screen, not the surface
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		// the surface keeps its last frame when the session changes
	}

	@Override
	public void receiveChannelInfo(Camera camera, int channel, int resultCode) {
		// the surface keeps its last frame when the channel changes
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int channel, int avIOCtrlMsgType, byte[] data) {
		// control messages are for the screen, not the surface
	}
}
