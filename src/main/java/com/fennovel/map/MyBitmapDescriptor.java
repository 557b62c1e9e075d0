package com.fennovel.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;

/**
 * 标记图标。可以在地图创建之前生成，图片在第一次用到时才读取。
 * 
 */
public class MyBitmapDescriptor {

	private final int mResId;
	private BitmapDescriptor mDescriptor;

	public MyBitmapDescriptor(int resId) {
		mResId = resId;
	}

	/**
	 * Decodes the drawable on first use, with the context given to Map.init or Map.getMap. A
	 * drawable that cannot be found gives an icon without image, as BitmapFactory does on devices.
	 */
	BitmapDescriptor get() {
		if (mDescriptor == null) {
			Bitmap bitmap = null;
			try {
				bitmap = BitmapFactory.decodeResource(Map.sContext.getResources(), mResId);
			} catch (Resources.NotFoundException e) {
				Log.w("MyBitmapDescriptor", "no drawable 0x" + Integer.toHexString(mResId), e);
			}
			mDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
		}
		return mDescriptor;
	}
}
