/*
 * Supplies an adapter view with pictures. getCount sizes it from the list, and getView creates or
 * reuses an ImageView and hands it to the ImageLoader, which fills it from the item's url.
 */
package com.talrator.tujun2.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.talrator.tujun2.action.ATParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * One full-size picture per MediaBean, loaded from its url through the given ImageLoader.
 */
public class HomeImageAdapter extends BaseAdapter {

	private Context mContext;
	private List<ATParams.MediaBean> mList;
	private ImageLoader mImageLoader;

	public HomeImageAdapter(Context context, List<ATParams.MediaBean> list, ImageLoader imageLoader) {
		this.mContext = context;
		this.mList = list;
		this.mImageLoader = imageLoader;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so getItem and getView are never asked for a position.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast assumes each recycled view was made by this adapter, which only ever returns
		// ImageViews.
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(mContext);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		// Runs on every call, including for a reused view, so the loader replaces the picture left
		// from the view's earlier position.
		mImageLoader.displayImage(mList.get(position).url, imageView);
		return imageView;
	}
}
