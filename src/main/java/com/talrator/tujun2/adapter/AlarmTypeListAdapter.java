/*
 * Lists alarm types by name. Each row inflates alarm_msg_type_item once, caches its single
 * TextView in a ViewHolder tag and shows the AlarmType's value. The ArrayList starts empty in the
 * constructor and is filled through addItem, addAll or setList, which call notifyDataSetChanged;
 * clearList only empties it.
 */
package com.talrator.tujun2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talrator.tujun2.action.ATParams.AlarmType;
import com.fennovel.anbeisi.R;

import java.util.ArrayList;
import java.util.List;

public class AlarmTypeListAdapter extends BaseAdapter {
	Context mContext = null;
	List<AlarmType> mlist = null;

	public AlarmTypeListAdapter(Context mContext) {
		this.mContext = mContext;
		this.mlist = new ArrayList<AlarmType>();
	}

	@Override
	public int getCount() {
		return (mlist == null) ? 0 : mlist.size();
	}

	@Override
	public AlarmType getItem(int position) {
		// Throws IndexOutOfBoundsException for a position outside the list. The list widget asks
		// only for positions below getCount.
		return mlist.get(position);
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.alarm_msg_type_item, null);
			holder.alarmTypeName = (TextView) convertView.findViewById(R.id.msg_alarm_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final AlarmType model = getItem(position);
		holder.alarmTypeName.setText(model.value);
		
		return convertView;
	}

	static class ViewHolder {
		TextView alarmTypeName;
	}

	public void addItem(AlarmType item) {
		this.mlist.add(item);
		notifyDataSetChanged();
	}

	public void addItem(int index, AlarmType item) {
		this.mlist.add(index, item);
		notifyDataSetChanged();
	}

	public void addAll(int index, List<AlarmType> list) {
		this.mlist.addAll(index, list);
		notifyDataSetChanged();
	}

	public void addAll(List<AlarmType> list) {
		this.mlist.addAll(list);
		notifyDataSetChanged();
	}

	/**
	 * Clears, then appends the given list's elements in order, with a single redraw at the end. A
	 * null argument makes ArrayList.addAll throw.
	 */
	public void setList(List<AlarmType> list) {
		clearList();
		this.mlist.addAll(list);
		notifyDataSetChanged();
	}

	public void clearList() {
		this.mlist.clear();
	}

	public boolean isListEmpty() {
		return this.mlist.isEmpty();
	}
}
