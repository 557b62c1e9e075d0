package com.talrator.tujun2.base;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;
import java.util.Vector;

public class BaseListAdapter<T>  extends BaseAdapter {
	private static final int NOTIFYTOCHANGE = 11;

	protected LayoutInflater mInflater;
	protected IBaseListAdapter<T> mCallback;

	public boolean mHasLeft = true;
	protected Vector<T> mResult = null;
	protected Context mContext = null;
	protected int mStart = 1;
	protected Object mLock = new Object();
	protected int mPageSize;
	protected int mRes; // mRes for the convertview
	protected int mLoadingRes; // layout for the extra loading row shown when more pages are left
	
	public BaseListAdapter(Context context, IBaseListAdapter<T> callback, int pageSize, int res, int loadingRes) {
		// init a LayoutInflater with the specific context.
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mCallback = callback;
		mPageSize = pageSize;
		mRes = res;
		mLoadingRes = loadingRes;
		mHasLeft = true;
	}

	public void setInitData(List<T> iniData) throws Exception {
		if (iniData == null) {
			throw new Exception("BaseAdapter.setInitData()--->iniData =null");

		}
		mResult = new Vector<T>();
		mResult.addAll(iniData);
		// mStart begins at 1, so after the initial page the first nextPage call asks for start 2.
		mStart++;

		if (iniData.size() < mPageSize) {
			mHasLeft = false;
		} else {
			mHasLeft = true;
		}
		notifyDataSetChanged();
	}

	public void setStartPosition(int idx) {
		mStart = idx;
	}

	public List<T> getList() {
		return mResult;
	}

	@Override
	public int getCount() {
		// One extra loading row is added while more pages are left. An empty or unset list shows
		// no rows at all. Example: pageSize 10 with 10 items gives 11 rows.
		return (mResult == null || mResult.size() == 0) ? 0 : mHasLeft ? mResult.size() + 1 : mResult.size();
	}

	@Override
	public Object getItem(int position) {
		return (position >= 0 && position < mResult.size()) ? mResult.get(position)
		: null;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row after the last item is the loading row. Each time it is bound, nextPage is
		// requested with the current mStart.
		if (position == mResult.size()) {
			convertView = mInflater.inflate(mLoadingRes, parent, false);
			
			convertView.setTag(null); // loading row has no tag, so it is never reused for items
			
			synchronized (mLock) {
				mCallback.nextPage(mStart, mPageSize);
			}
		} else {
			// Item rows are reused only if the callback gave them a non-null tag. Otherwise mRes
			// is inflated again.
			if (convertView == null || convertView.getTag() == null) {
				convertView = mInflater.inflate(mRes, parent, false);
			}

			convertView = mCallback.getView(position, convertView, parent,
					mResult.get(position));
		}
		return convertView;
	}

	// NOTIFYTOCHANGE addData for the adapter which the data are changable
	public void addData(List<T> vTmps) {
		// A null page ends paging at once. A non-null page is appended on the thread that created
		// the adapter. Dropping the loading row changes the count, so the list is told at once.
		if (vTmps == null) {
			mHasLeft = false;
			notifyDataSetChanged();
		} else {
			if (vTmps.size() < mPageSize) {
				mHasLeft = false;
				notifyDataSetChanged();
			} else {
				mHasLeft = true;
			}
			Message msg = new Message();
			msg.obj = vTmps;
			msg.what = NOTIFYTOCHANGE;
			mHandler.sendMessage(msg);
		}
	}

	// NOTIFYTOCHANGE Handler
	Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == NOTIFYTOCHANGE) {
				List<T> tmps = (List<T>) msg.obj;
				// A page that arrives before setInitData is dropped, and paging stops.
				if (tmps == null || mResult == null) {
					mHasLeft = false;
				} else {
					if (tmps.size() < mPageSize) {
						mHasLeft = false;
					} else {
						mHasLeft = true;
					}
					mResult.addAll(tmps);
					mStart++;
				}

				notifyDataSetChanged();
			}
		}
	};

	public interface IBaseListAdapter<T> {

		public View getView(int position, View convertView, ViewGroup parent, T item);

		public void nextPage(int start, int count);
	}
}
