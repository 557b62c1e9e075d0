/*
 * Lists the trip segments of a track history; each row shows the start time and address, the end
 * time and address, and the distance. Times pass through DateUtils.strToHourAndMinStr1 and are
 * inserted into localized format strings. The distance is divided by 1000 as a float before
 * formatting. Rows reuse inflated views through a ViewHolder tag. The add and set methods fill the
 * list and notify; clearList does not.
 */
package com.talrator.tujun2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talrator.tujun2.action.ATParams.Segment;
import com.talrator.tujun2.util.DateUtils;
import com.fennovel.anbeisi.R;

import java.util.ArrayList;
import java.util.List;

public class TrackHistoryListAdapter extends BaseAdapter {
	private Context mContext;
	private List<Segment> mlist;

	public TrackHistoryListAdapter(Context mContext) {
		this.mContext = mContext;
		this.mlist = new ArrayList<Segment>();
		
	}



	@Override
	public int getCount() {
		return this.mlist == null ? 0 : mlist.size();
	}

	@Override
	public Segment getItem(int position) {
		return this.mlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Viewholder holder = null;
		if (convertView == null) {
			holder = new Viewholder();
			convertView = LayoutInflater.from(this.mContext).inflate(R.layout.track_history_item, null);
			holder.start_text_time = (TextView) convertView.findViewById(R.id.start_text_time);
			holder.start_address = (TextView) convertView.findViewById(R.id.start_address);
			holder.end_text_time = (TextView) convertView.findViewById(R.id.end_text_time);
			holder.end_address = (TextView) convertView.findViewById(R.id.end_address);
			holder.distance_text = (TextView) convertView.findViewById(R.id.distance_text);
			convertView.setTag(holder);
		} else {
			holder = (Viewholder) convertView.getTag();
		}

		final Segment model = getItem(position);
		String stTime = DateUtils.strToHourAndMinStr1(model.startTime);
		holder.start_text_time.setText(mContext.getString(R.string.item_start_time_text, stTime));
		holder.start_address.setText(model.startAddr);
		String endTime = DateUtils.strToHourAndMinStr1(model.endTime);
		holder.end_text_time.setText(mContext.getString(R.string.item_end_time_text, endTime));
		holder.end_address.setText(model.endAddr);
		// Example: a distance of 12345 gives 12.345f, which item_distance_text then formats. The
		// value is boxed as a Float because getString takes its format arguments as objects.
		double dis = model.distance;
		Float dis2 = (float) (dis/1000.0);
		String result = mContext.getString(R.string.item_distance_text,dis2);
		holder.distance_text.setText(result);
		
		return convertView;
	}

	static class Viewholder {
		TextView start_text_time;
		TextView start_address;
		TextView end_text_time;
		TextView end_address;
		TextView distance_text;
	}

	public void addItem(Segment item) {
		this.mlist.add(item);
		notifyDataSetChanged();
	}

	public void addItem(int index, Segment item) {
		this.mlist.add(index, item);
		notifyDataSetChanged();
	}

	public void addAll(int index, List<Segment> list) {
		this.mlist.addAll(index, list);
		notifyDataSetChanged();
	}

	public void addAll(List<Segment> list) {
		this.mlist.addAll(list);
		notifyDataSetChanged();
	}

	public void setList(List<Segment> list) {
		clearList();
		this.mlist.addAll(list);
		notifyDataSetChanged();
	}
	
	/**
	 * The rows stay on screen until something notifies. setList relies on its own notify after
	 * refilling.
	 */
	public void clearList(){
		this.mlist.clear();
	}
	
	public boolean isListEmpty(){
		return this.mlist.isEmpty();
	}

}
