/*
 * Keeps an in-memory list of scanned devices for a ListView. addItem and clearList change the list
 * and then call notifyDataSetChanged so the list redraws, while getView fills the platform
 * two-line row from the model at each position.
 */
package com.talrator.tujun2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talrator.tujun2.modle.BluetoothDeviceModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Bluetooth devices found while scanning, one row each with the name above the MAC address. A
 * device reported again (bonded and then discovered) keeps its single row.
 */
public class BluetoothListAdapter extends BaseAdapter {

	private Context mContext;
	private List<BluetoothDeviceModel> mList = new ArrayList<BluetoothDeviceModel>();

	public BluetoothListAdapter(Context context) {
		this.mContext = context;
	}

	public void addItem(BluetoothDeviceModel item) {
		for (BluetoothDeviceModel m : mList) {
			// Devices are matched by exact MAC string only; an item whose stored MAC is null never
			// matches, so each such item gets its own row.
			if (m.bluetoothMac != null && m.bluetoothMac.equals(item.bluetoothMac)) {
				return;
			}
		}
		mList.add(item);
		notifyDataSetChanged();
	}

	public void clearList() {
		mList.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mList.size();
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
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		BluetoothDeviceModel item = mList.get(position);
		TextView name = (TextView) convertView.findViewById(android.R.id.text1);
		TextView mac = (TextView) convertView.findViewById(android.R.id.text2);
		// With no name, the MAC fills both lines of the row.
		name.setText(item.bluetoothName != null ? item.bluetoothName : item.bluetoothMac);
		mac.setText(item.bluetoothMac);
		return convertView;
	}
}
