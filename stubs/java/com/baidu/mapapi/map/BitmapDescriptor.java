// Stand-in for the Baidu map SDK (com.baidu.mapapi.map): a marker icon. The stand-in draws no
// markers; it uses the icon's size to tell which marker a tap hit.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

	/** May be null when the image could not be decoded. */
	final Bitmap mBitmap;

	BitmapDescriptor(Bitmap bitmap) {
		mBitmap = bitmap;
	}
}
