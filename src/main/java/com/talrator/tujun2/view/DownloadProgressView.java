/*
 * Circular download control that draws a state icon inside a ring, with a progress arc over it.
 * RoundProgressBar attributes supply the ring colours, the ring width and the download and pause
 * icons. The view sizes itself from the download icon plus the ring width on each side. Callers
 * drive it through setState and setProgress, and both trigger a redraw. setState picks the icon,
 * whether the background ring is drawn and whether the view is visible; setProgress sets the arc
 * length.
 */
package com.talrator.tujun2.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.fennovel.houshijing2.R;

public class DownloadProgressView extends View {

	private Context mContext;

	/**
	 * Paints the full background ring in roundColor; it is drawn only in states 1 to 4.
	 */
	private Paint mPaintCircle;

	/**
	 * Paints the progress arc in roundProgressColor; its stroke width also sets the padding around
	 * the icon in onMeasure and onDraw.
	 */
	private Paint mPaintCircleStroke;

	private Paint mPaintBitmap;

	private int roundColor;

	private int roundProgressColor;

	private int textColor;

	private float roundWidth;

	private float textSize;

	private int max;

	private int progress;

	private boolean textIsDisplayable;

	private int style;

	public static final int STROKE = 0;

	public static final int FILL = 1;

	private Bitmap bitmapDownload;
	private Bitmap bitmapPause;
	private Bitmap bitmapDefault;

	private int baitmapH;
	private int baitmapW;

	public DownloadProgressView(Context context) {
		this(context, null);
	}

	public DownloadProgressView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/*********
	 * 主要的构造函数
	 */
	public DownloadProgressView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		// 获取自定义的属性的设置对象初始化 mTypedArray
		TypedArray mTypedArray = context.obtainStyledAttributes(attrs,
				R.styleable.RoundProgressBar);

		roundColor = mTypedArray.getColor(R.styleable.RoundProgressBar_roundColor, Color.WHITE);
		roundProgressColor = mTypedArray.getColor(R.styleable.RoundProgressBar_roundProgressColor, Color.GREEN);
		textColor = mTypedArray.getColor(R.styleable.RoundProgressBar_textColor, Color.GREEN);
		// getDimension returns pixels, so the fallbacks 15 and 5 are raw pixels.
		textSize = mTypedArray.getDimension(R.styleable.RoundProgressBar_textSize, 15);
		roundWidth = mTypedArray.getDimension(R.styleable.RoundProgressBar_roundWidth, 5);
		max = mTypedArray.getInteger(R.styleable.RoundProgressBar_max, 100);
		textIsDisplayable = mTypedArray.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, true);
		style = mTypedArray.getInt(R.styleable.RoundProgressBar_style, STROKE);

		bitmapDownload = BitmapFactory.decodeResource(
				context.getResources(),
				mTypedArray.getResourceId(R.styleable.RoundProgressBar_download,
						com.fennovel.anbeisi.R.drawable.download));
		bitmapPause = BitmapFactory.decodeResource(
				context.getResources(),
				mTypedArray.getResourceId(R.styleable.RoundProgressBar_pause,
						com.fennovel.anbeisi.R.drawable.pause_download));
		mTypedArray.recycle();

		initPaint();

		initRes(mContext);
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
	}

	public int getProgress() {
		return progress;
	}

	/**
	 * Read only by onDraw: 1–2 shows the pause icon with the ring, 3–4 the download icon with the
	 * ring, 5 hides the view, and any other value the default icon.
	 */
	int state;

	public void setState(int state) {
		this.state = state;
		invalidate();
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	private void initPaint() {
		mPaintCircleStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintBitmap = new Paint(Paint.ANTI_ALIAS_FLAG);

		mPaintCircleStroke.setStyle(Paint.Style.STROKE);
		mPaintCircleStroke.setColor(roundProgressColor);
		mPaintCircleStroke.setStrokeWidth(roundWidth);

		mPaintCircle.setColor(roundColor);
		mPaintCircle.setStyle(Paint.Style.STROKE);
		mPaintCircle.setStrokeWidth(roundWidth);
	}

	private void initRes(Context context) {
		bitmapDefault = BitmapFactory.decodeResource(
				mContext.getResources(), com.fennovel.anbeisi.R.drawable.play_n);
		// Only the download icon sets the size; the pause and default icons are drawn at the same
		// offset without scaling.
		baitmapH = bitmapDownload.getHeight();
		baitmapW = bitmapDownload.getWidth();
		// Replaces any max read from the attributes, so max is 100 after construction until setMax
		// is called.
		setMax(100);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Ignores the parent's measure specs: a 60×60 icon with a 5 px ring gives a 70×70 view.
		setMeasuredDimension((int) (baitmapW + mPaintCircleStroke
				.getStrokeWidth() * 2),
				(int) (baitmapH + mPaintCircleStroke.getStrokeWidth() * 2));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		/** 进度 **/
		int centre = getWidth() / 2; // 获取圆心的x坐标
		// Both centre coordinates come from the width, so the ring is centred only when the view
		// is square. The radius is pulled in by half the stroke so the stroke stays inside the
		// view: width 70 and stroke 5 give centre 35 and radius (int) 32.5 = 32.
		int radius = (int) (centre - mPaintCircleStroke.getStrokeWidth() / 2); // 圆环的半径
		RectF oval = new RectF(centre - radius, centre - radius, centre
				+ radius, centre + radius); // 用于定义的圆弧的形状和大小的界限

		Bitmap vBtitmap = bitmapDefault;
		if (state > 0) {
			switch (state) {
			case 0:
			case 1:
			case 2:
				// Visibility changes from inside onDraw. In state 5 the icon stays the default
				// one, and that icon and the arc are still drawn in this pass.
				setVisibility(View.VISIBLE);
				vBtitmap = bitmapPause;
				canvas.drawCircle(centre, centre, radius, mPaintCircle); // 画出圆
				break;
			case 3:
			case 4:
				setVisibility(View.VISIBLE);
				vBtitmap = bitmapDownload;
				canvas.drawCircle(centre, centre, radius, mPaintCircle); // 画出圆
				break;
			case 5:
				setVisibility(View.GONE);
				break;
			}
		}

		// The icon is inset by the stroke width on both axes, matching the padding that onMeasure
		// added.
		canvas.drawBitmap(vBtitmap, mPaintCircleStroke.getStrokeWidth(),
				mPaintCircleStroke.getStrokeWidth(), mPaintBitmap);

		// The sweep uses integer degrees, clockwise from 3 o'clock: progress 25 of max 100 gives
		// 9000 / 100 = 90°. max must not be 0, or the integer division throws.
		canvas.drawArc(oval, 0, progress * 360 / max, false,
				mPaintCircleStroke); // 根据进度画圆弧
	}

}
