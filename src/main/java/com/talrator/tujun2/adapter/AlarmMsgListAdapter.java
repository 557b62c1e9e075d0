/*
 * Backs an Android list of alarm messages. Each AlarmInfo row shows an icon chosen by the type
 * given to the constructor, the push time trimmed to minutes, and the content, styled through
 * AppUtil.getColor when that returns a result. Inflated rows are reused through a ViewHolder kept
 * in the view's tag. Callers fill the internal ArrayList through addItem, addAll or setList, each
 * of which calls notifyDataSetChanged; clearList alone does not.
 */
package com.talrator.tujun2.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrator.tujun2.action.ATParams.AlarmInfo;
import com.talrator.tujun2.util.AppUtil;
import com.talrator.tujun2.util.DateUtils;
import com.fennovel.anbeisi.R;

import java.util.ArrayList;
import java.util.List;

public class AlarmMsgListAdapter extends BaseAdapter {
	/**
	 * Set once in the constructor and read on every getView call, so every row in one adapter
	 * shows the same icon. Values 1 to 3 select an icon, as the comment in getView lists.
	 */
	int msgType;
	Context mContext = null;
	List<AlarmInfo> mlist = null;

	public AlarmMsgListAdapter(Context mContext,int mType) {
		this.mContext = mContext;
		this.mlist = new ArrayList<AlarmInfo>();
		this.msgType = mType;
	}

	@Override
	public int getCount() {
		return (mlist == null) ? 0 : mlist.size();
	}

	@Override
	public AlarmInfo getItem(int position) {
		return mlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row inflates the layout and caches its three child views in a holder stored as the
		// view's tag, so a recycled row skips findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.alarm_msg_list_item, null);
			holder.img = (ImageView) convertView.findViewById(R.id.sos_info_item_left_img);
			holder.msgContent = (TextView) convertView.findViewById(R.id.msg_content);
			holder.sosTime = (TextView) convertView.findViewById(R.id.sos_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// 1 OBD, 2 WEILAN, 3 other;
    	if (msgType == 1) {
			holder.img.setImageResource(R.drawable.alarm_obd_icon);
		}
		else if (msgType == 2) {
			holder.img.setImageResource(R.drawable.alarm_weilan_icon);
		}
		else if (msgType == 3) {
			holder.img.setImageResource(R.drawable.alarm_other_icon);
		}



		// pushTime is expected in yyyy-MM-dd HH:mm:ss form. The conversion keeps the date, hour
		// and minute and drops the seconds.
		final AlarmInfo model = getItem(position);
		String timeStr1= DateUtils.DateStr1ToDateStr2(model.pushTime, "yyyy-MM-dd HH:mm:ss", 
				"yyyy-MM-dd HH:mm");
		holder.sosTime.setText(timeStr1);
		
		SpannableStringBuilder spannableContent = AppUtil.getColor(mContext,model.content, R.color.blue);
		if(spannableContent != null){
			holder.msgContent.setText(spannableContent);
		}else{//未匹配到
			holder.msgContent.setText(model.content);
		}
		
		return convertView;
	}

	static class ViewHolder {
		ImageView img;
		TextView sosTime;
		TextView msgContent;
	}

	public void addItem(AlarmInfo item) {
		this.mlist.add(item);
		notifyDataSetChanged();
	}

	public void addItem(int index, AlarmInfo item) {
		this.mlist.add(index, item);
		notifyDataSetChanged();
	}

	public void addAll(int index, List<AlarmInfo> list) {
		this.mlist.addAll(index, list);
		notifyDataSetChanged();
	}

	public void addAll(List<AlarmInfo> list) {
		this.mlist.addAll(list);
		notifyDataSetChanged();
	}

	public void setList(List<AlarmInfo> list) {
		clearList();
		this.mlist.addAll(list);
		notifyDataSetChanged();
	}

	/**
	 * Unlike the add methods, this does not call notifyDataSetChanged, so a caller that only
	 * clears must notify the list itself.
	 */
	public void clearList() {
		this.mlist.clear();
	}

	public boolean isListEmpty() {
		return this.mlist.isEmpty();
	}
	
}
