package com.talrator.tujun2.view;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.nostra13.universalimageloader.core.imageaware.ViewAware;

/**
 * Image loader target that puts the loaded picture into the view's background, leaving an
 * ImageView's own image (such as an overlay icon) on top of it.
 */
public class BgViewAware extends ViewAware {

	public BgViewAware(View view) {
		super(view);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void setImageDrawableInto(Drawable drawable, View view) {
		view.setBackgroundDrawable(drawable);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void setImageBitmapInto(Bitmap bitmap, View view) {
		view.setBackgroundDrawable(new BitmapDrawable(view.getResources(), bitmap));
	}
}
