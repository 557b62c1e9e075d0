/*
 * RelativeLayout whose touch handling follows a DragLayout's status. While the DragLayout is not
 * Closed, this layout takes every touch and closes the DragLayout when the finger lifts; when it
 * is Closed, touches are handled normally. Touches on views added through addIgnoredView are
 * declined at both steps. Call setDragLayout before any touch arrives, since dl is used without a
 * null check.
 */
package com.talrator.tujun2.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.talrator.tujun2.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class MyRelativeLayout extends RelativeLayout {
	
	private DragLayout dl;
	public MyRelativeLayout(Context context) {
		super(context);
	}
	
	public MyRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setDragLayout(DragLayout dl) {
		this.dl = dl;
	}
	
	// 需要keep的视图
	List<View> mIgnoredViews = new ArrayList<View>();

	/**
	 * 判断是否作用在Ignore的View上
	 */
	private boolean isInIgnoredView(MotionEvent ev) {
		Rect rect = new Rect();
		for (View v : mIgnoredViews) {
			// getHitRect gives bounds in the child's parent coordinates, which match ev's
			// coordinates only for direct children of this layout.
			v.getHitRect(rect);
			if (rect.contains((int) ev.getX(), (int) ev.getY()))
				return true;
		}
		return false;
	}

	/*
	 * 添加需要keep的View
	 */
	public void addIgnoredView(View v) {
		mIgnoredViews.add(v);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (isInIgnoredView(event)) {
			LogUtil.log("-----------222-------");
			return false;
		}
	
		if (dl.getStatus() != DragLayout.Status.Close)
			return true;
		else
			return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isInIgnoredView(event)) {
			LogUtil.log("-----------33-------");
			return false;
		}
		
		if (dl.getStatus() != DragLayout.Status.Close) {
			// Returning true keeps the rest of the gesture here, so close runs on that gesture's
			// ACTION_UP.
			if (event.getAction() == MotionEvent.ACTION_UP)
				dl.close();

			return true;
		} else
			return super.onTouchEvent(event);
	}
}
