/*
 * Draws a circular area: a half-transparent blue fill with an opaque blue outline at (cx, cy), a
 * centre marker bitmap, and a red label showing radiusText followed by a unit string. Callers
 * write the public fields cx, cy, radius and radiusText directly, call setXY to place the marker,
 * then invalidate. Nothing in this class redraws on its own.
 */
package com.talrator.tujun2.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.talrator.tujun2.TujunApp;
import com.fennovel.anbeisi.R;

/**
 * 自定义圈圈
 */
public class FenceView extends View {

	private Context mContext;

	private Paint mPaintCircleFill;
	private Paint mPaintCircleStroke;
	private Paint mPaintBitmap;
	private Paint mPaintText;

	private Bitmap bitmap;

	private float baitmapH;
	private float baitmapW;

	private float x;
	private float y;
	
	public float cx = 0;
	public float cy = 0;
	public float radius = 0;
	public float radiusText;

	public FenceView(Context context) {
		this(context, null);
	}

	public FenceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

		initPaint();
		
		initRes(mContext);
	}

	private void initPaint() {
		mPaintCircleFill = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintCircleStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintBitmap = new Paint(Paint.ANTI_ALIAS_FLAG);

		mPaintCircleFill.setStyle(Paint.Style.FILL);
		mPaintCircleStroke.setStyle(Paint.Style.STROKE);

		mPaintCircleFill.setColor(0x801786f9);
		mPaintCircleStroke.setColor(0xff1786f9);
		mPaintText.setColor(0xfffe0000);
		mPaintText.setTextSize(35);
		mPaintCircleStroke.setStrokeWidth(3);

	}

	private void initRes(Context context) {
		bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.fence_center);
		baitmapH = bitmap.getHeight();
		baitmapW = bitmap.getWidth();
	}
	
	/**
	 * Centres the marker on (cx, cy); onDraw uses the stored x and y, so call this again after cx
	 * or cy change. For example, cx 200 with a 40 px wide bitmap gives x 180.
	 */
	public void setXY(){
		x = cx-baitmapW/2;
		y = cy-baitmapH/2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn while radiusText is 0, its initial value, even if radius is set.
		if(radiusText == 0) {
			return;
		}

		canvas.drawCircle(cx, cy, radius, mPaintCircleFill);

		canvas.drawCircle(cx, cy, radius, mPaintCircleStroke);

		canvas.drawBitmap(bitmap, x, y, mPaintBitmap);

		// With the default left alignment the text starts at cx, and its baseline sits one bitmap
		// height below the centre. The float prints with a decimal, so 2 shows as "2.0".
		canvas.drawText(radiusText +TujunApp.instance.getString(R.string.mile), cx, cy + baitmapH, mPaintText);

	}

}
