/*
 * Circular download control that draws a state icon with a progress arc over it and no background
 * ring. It reads the RoundProgressBar attributes for the arc colour, the ring width and the
 * download and pause icons. It sizes itself to the download icon plus twice the ring width.
 * setState and setProgress store a value and redraw. State 5 makes the view INVISIBLE, so it keeps
 * its layout space. vHandler lets code in the package request a redraw by sending any message.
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
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.fennovel.houshijing2.R;

public class DownloadProgressView3 extends View {

	private Context mContext;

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

	public DownloadProgressView3(Context context) {
		this(context, null);
	}

	public DownloadProgressView3(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/*********
	 * 主要的构造函数
	 */
	public DownloadProgressView3(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		// 获取自定义的属性的设置对象初始化 mTypedArray
		TypedArray mTypedArray = context.obtainStyledAttributes(attrs,
				R.styleable.RoundProgressBar);

		roundColor = mTypedArray.getColor(R.styleable.RoundProgressBar_roundColor, Color.RED);
		roundProgressColor = mTypedArray.getColor(R.styleable.RoundProgressBar_roundProgressColor, Color.GREEN);
		textColor = mTypedArray.getColor(R.styleable.RoundProgressBar_textColor, Color.GREEN);
		textSize = mTypedArray.getDimension(R.styleable.RoundProgressBar_textSize, 15);
		// getDimension returns pixels; the fallback 5 is a raw pixel width that also pads the icon
		// on every side.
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
	 * Read only by onDraw: 1–2 shows the pause icon, 3–4 the download icon, 5 hides the view, and
	 * any other value the default icon.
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
		mPaintBitmap = new Paint(Paint.ANTI_ALIAS_FLAG);

		mPaintCircleStroke.setStyle(Paint.Style.STROKE);
		mPaintCircleStroke.setColor(roundProgressColor);
		mPaintCircleStroke.setStrokeWidth(roundWidth);

	}

	private void initRes(Context context) {
		bitmapDefault = BitmapFactory.decodeResource(
				mContext.getResources(), com.fennovel.anbeisi.R.drawable.play_n);
		baitmapH = bitmapDownload.getHeight();
		baitmapW = bitmapDownload.getWidth();
		// Resets max to 100 whatever the max attribute held.
		setMax(100);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Ignores the parent's measure specs: a 48×48 icon with a 5 px stroke gives a 58×58 view.
		setMeasuredDimension((int) (baitmapW + mPaintCircleStroke
				.getStrokeWidth() * 2),
				(int) (baitmapH + mPaintCircleStroke.getStrokeWidth() * 2));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		/** 进度 **/
		int centre = getWidth() / 2; // 获取圆心的x坐标
		// Both centre coordinates come from the width. Width 58 and stroke 5 give centre 29 and
		// radius (int) 26.5 = 26, which keeps the stroke inside the view.
		int radius = (int) (centre - mPaintCircleStroke.getStrokeWidth() / 2); // 圆环的半径
		RectF oval = new RectF(centre - radius, centre - radius, centre
				+ radius, centre + radius); // 用于定义的圆弧的形状和大小的界限

		Bitmap vBtitmap = bitmapDefault;
		if (state > 0) {
			switch (state) {
			case 0:
			case 1:
			case 2:
				setVisibility(View.VISIBLE);
				vBtitmap = bitmapPause;
				break;
			case 3:
			case 4:
				setVisibility(View.VISIBLE);
				vBtitmap = bitmapDownload;
				break;
			case 5:
				// INVISIBLE keeps the measured space, unlike GONE. The default icon and the arc
				// are still drawn in this pass.
				setVisibility(View.INVISIBLE);
				break;
			}
		}

		canvas.drawBitmap(vBtitmap, mPaintCircleStroke.getStrokeWidth(),
				mPaintCircleStroke.getStrokeWidth(), mPaintBitmap);

		// Integer sweep, clockwise from 3 o'clock: progress 50 of max 100 gives 180°. max must not
		// be 0, or the division throws.
		canvas.drawArc(oval, 0, progress * 360 / max, false,
				mPaintCircleStroke); // 根据进度画圆弧
	}

	/**
	 * vHandler 刷新View的事件
	 */
	Handler vHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			postInvalidate();
		}
	};

}
