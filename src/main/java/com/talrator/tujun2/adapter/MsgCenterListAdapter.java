/*
 * Shows message-center entries in the same row layout as the alarm list: a fixed icon, the time
 * trimmed to minutes, and the content styled through AppUtil.getColor when that returns a result.
 * It extends BaseListAdapter and passes the listener, type and request codes to its constructor.
 * Its own ArrayList backs the getCount, getItem and getView overrides. The add and set methods
 * notify the list after a change; clearList does not.
 */
package com.talrator.tujun2.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrator.tujun2.action.ATParams.MsgRes;
import com.talrator.tujun2.base.BaseListAdapter;
import com.talrator.tujun2.util.AppUtil;
import com.talrator.tujun2.util.DateUtils;
import com.fennovel.anbeisi.R;

import java.util.ArrayList;
import java.util.List;

public class MsgCenterListAdapter extends BaseListAdapter<MsgRes> {
	int msgType;
	Context mContext = null;
	List<MsgRes> mlist = null;

	public MsgCenterListAdapter(Context mContext,
			BaseListAdapter.IBaseListAdapter<MsgRes> baseDataListener, int type, int requestSuccess, int requestFail) {
		super(mContext, baseDataListener, type, requestSuccess, requestFail);
		this.mContext = mContext;
		this.mlist = new ArrayList<MsgRes>();
	}

	@Override
	public int getCount() {
		return (mlist == null) ? 0 : mlist.size();
	}

	@Override
	public MsgRes getItem(int position) {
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.alarm_msg_list_item, null);
			holder.img = (ImageView) convertView.findViewById(R.id.sos_info_item_left_img);
			holder.msgContent = (TextView) convertView.findViewById(R.id.msg_content);
			holder.sosTime = (TextView) convertView.findViewById(R.id.sos_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Every row gets the same icon, unlike the alarm list, which picks one by type.
		holder.img.setImageResource(R.drawable.msg_center);

		final MsgRes model = getItem(position);
		// model.time must be in yyyy-MM-dd HH:mm:ss form; the result keeps everything up to the
		// minute.
		String timeStr1= DateUtils.DateStr1ToDateStr2(model.time, "yyyy-MM-dd HH:mm:ss", 
				"yyyy-MM-dd HH:mm");
		holder.sosTime.setText(timeStr1);
		
		SpannableStringBuilder spannableContent = AppUtil.getColor(mContext, model.content,R.color.blue);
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

	public void addItem(MsgRes item) {
		this.mlist.add(item);
		notifyDataSetChanged();
	}

	public void addItem(int index, MsgRes item) {
		this.mlist.add(index, item);
		notifyDataSetChanged();
	}

	public void addAll(int index, List<MsgRes> list) {
		this.mlist.addAll(index, list);
		notifyDataSetChanged();
	}

	public void addAll(List<MsgRes> list) {
		this.mlist.addAll(list);
		notifyDataSetChanged();
	}

	/**
	 * Clearing first makes this a replace: the old items are dropped and the new ones appended in
	 * order, with one notify at the end.
	 */
	public void setList(List<MsgRes> list) {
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
