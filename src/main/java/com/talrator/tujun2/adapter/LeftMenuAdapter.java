/*
 * Fills the side menu from two parallel arrays in Constant, one of icon resource ids and one of
 * name string ids, one row per index. The row count comes from the icon array, so the name array
 * must be at least as long. The message-center row also shows a dot while
 * AlarmMsgListFragment.isUnreadAlarm is set. That flag is read only when a row is drawn, so a
 * change shows only after notifyDataSetChanged.
 */
package com.talrator.tujun2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrator.tujun2.fragment.AlarmMsgListFragment;
import com.fennovel.anbeisi.R;
import com.fennovel.houshijing2.utils.Constant;

public class LeftMenuAdapter extends BaseAdapter {

	private int[] images = Constant.images;
	private int[] menuNames = Constant.menuNames;
	Context mContext;

	public LeftMenuAdapter(Context mContext) {
		this.mContext = mContext;
	}

	@Override
	public int getCount() {
		return images.length;
	}

	@Override
	public Object getItem(int position) {

		return null;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_mainview_menu_listitem, null);
			holder.menuImage = (ImageView) convertView.findViewById(R.id.imgv_menu_listitem);
			holder.menuTextView = (TextView) convertView.findViewById(R.id.tv_menu_listitem);
			holder.redPoint = (ImageView) convertView.findViewById(R.id.imgv_menu_new_notify);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.menuImage.setBackgroundResource(images[position]);
		holder.menuTextView.setText(menuNames[position]);

		// Reset first because rows are recycled: a view that once showed the dot must hide it for
		// every other entry.
		holder.redPoint.setVisibility(View.INVISIBLE);
		// Compares string resource ids, not the displayed text.
		if (menuNames[position] == R.string.msg_center) {
			if (AlarmMsgListFragment.isUnreadAlarm) {
				holder.redPoint.setVisibility(View.VISIBLE);
			} else{
				holder.redPoint.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	class ViewHolder {
		ImageView menuImage;
		TextView menuTextView;
		ImageView redPoint;
	}

}
