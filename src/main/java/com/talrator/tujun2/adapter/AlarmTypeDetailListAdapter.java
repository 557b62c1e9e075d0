/*
 * Shows checkable alarm settings, one CheckBox per AlarmSettingInfo labelled with its value, and
 * writes each tick back into that item's isCheck field as 1 or 0. getVal then reads those flags to
 * build a comma-separated string of the checked ids, so the list also records the user's choices.
 * Items come in through addItem, addAll or setList, which notify the list; clearList does not.
 */
package com.talrator.tujun2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.talrator.tujun2.action.ATParams.AlarmSettingInfo;
import com.fennovel.anbeisi.R;

import java.util.ArrayList;
import java.util.List;

public class AlarmTypeDetailListAdapter extends BaseAdapter {
	Context mContext = null;
	List<AlarmSettingInfo> mlist = null;

	public AlarmTypeDetailListAdapter(Context context) {
		this.mContext = context;
		this.mlist = new ArrayList<AlarmSettingInfo>();
	}

	@Override
	public int getCount() {
		return (mlist == null) ? 0 : mlist.size();
	}

	@Override
	public AlarmSettingInfo getItem(int position) {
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.alarm_detail_setting_item, null,false);
			holder.box = (CheckBox) convertView.findViewById(R.id.on_off);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final AlarmSettingInfo model = getItem(position);
		holder.box.setText(model.value);
		// The listener is replaced before setChecked below. The state set for this row therefore
		// goes to the current model and not to the item the recycled view showed before.
		holder.box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					model.isCheck = 1;
				} else {
					model.isCheck = 0;
				}
			}
		});
		
		// Any isCheck of 0 or less shows unchecked; 1 or more shows checked.
		if (model.isCheck < 1) {
			holder.box.setChecked(false);
		}else{
			holder.box.setChecked(true);
		}
		
		
		return convertView;
	}

	static class ViewHolder {
		CheckBox box;
	}

	public void addItem(AlarmSettingInfo item) {
		this.mlist.add(item);
		notifyDataSetChanged();
	}

	public void addItem(int index, AlarmSettingInfo item) {
		this.mlist.add(index, item);
		notifyDataSetChanged();
	}

	public void addAll(int index, List<AlarmSettingInfo> list) {
		this.mlist.addAll(index, list);
		notifyDataSetChanged();
	}

	public void addAll(List<AlarmSettingInfo> list) {
		this.mlist.addAll(list);
		notifyDataSetChanged();
	}

	public void setList(List<AlarmSettingInfo> list) {
		clearList();
		this.mlist.addAll(list);
		notifyDataSetChanged();
	}

	/**
	 * Returns the adapter's own list, not a copy, so a caller's edits change the rows without any
	 * notify.
	 */
	public List<AlarmSettingInfo> getList(){
		return this.mlist;
	}

	/**
	 * Example: for items with ids 3, 5 and 7 where only 3 and 7 are checked, the result is "3,7".
	 * The separator is empty before the first id, so there is no leading comma. With nothing
	 * checked the result is an empty string.
	 */
	public String getVal(){
		StringBuffer sb = new StringBuffer();
		String separator = "";
		for(AlarmSettingInfo as : mlist){
			if(as.isCheck > 0){
				sb.append(separator);  
				sb.append(as.id);
				separator = ",";
			}
		}
		
		return sb.toString();
	}
	
	public void clearList() {
		this.mlist.clear();
	}

	public boolean isListEmpty() {
		return this.mlist.isEmpty();
	}
}
