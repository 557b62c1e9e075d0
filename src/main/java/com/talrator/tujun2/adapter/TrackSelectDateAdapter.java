/*
 * Offers three fixed day choices, built in the constructor from the current time: today, yesterday
 * and the day before. The selected one shows a visible image. Each TrackSelectDateModel holds its
 * label, a millisecond timestamp and a flag. setItemStatus moves the flag to one row and
 * cancelList clears every flag; both then redraw the list.
 */
package com.talrator.tujun2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrator.tujun2.modle.TrackSelectDateModel;
import com.fennovel.anbeisi.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TrackSelectDateAdapter extends BaseAdapter {

	private List<TrackSelectDateModel> mlist = new ArrayList<TrackSelectDateModel>();
	private Context mContext;
	
	public TrackSelectDateAdapter(Context mContext){
		this.mContext = mContext;
		long currDateTime = System.currentTimeMillis();
		// The offsets are plain 24- and 48-hour steps. 1000*60*60*48 = 172,800,000 still fits in
		// an int, and the subtraction runs in long because currDateTime is a long. Today starts
		// selected.
		long yestDateTime = currDateTime - 1000 * 60 * 60 * 24;
		long beforYestDateTime= currDateTime - 1000 * 60 * 60 * 48;
        
        TrackSelectDateModel model = new TrackSelectDateModel(mContext.getString(R.string.today_text),currDateTime,true);
        mlist.add(model);
        TrackSelectDateModel model2 = new TrackSelectDateModel(mContext.getString(R.string.yest_text) ,yestDateTime,false);
        mlist.add(model2);
        TrackSelectDateModel model4 = new TrackSelectDateModel(mContext.getString(R.string.before_yest_text),beforYestDateTime,false);
        mlist.add(model4);
       
	}

	@Override
	public int getCount() {
		return mlist == null ? 0 : mlist.size();
	}

	@Override
	public TrackSelectDateModel getItem(int position) {
		return mlist.get(position);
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.track_select_date_item, null);
			holder.item_text = (TextView) convertView.findViewById(R.id.item_text);
			holder.item_img = (ImageView) convertView.findViewById(R.id.item_img);
			convertView.setTag(holder);
		} else {
			holder = (Viewholder) convertView.getTag();
		}

		final TrackSelectDateModel model = getItem(position);
		holder.item_text.setText(model.text);
		if(model.flag){
			holder.item_img.setVisibility(View.VISIBLE);
		}else{
			holder.item_img.setVisibility(View.GONE);
		}
		return convertView;
	}

	public void setItemStatus(int position) {
		
		// The list only ever holds the three entries added in the constructor. A position of 3 or
		// more is ignored and the current selection stays.
		if(position < mlist.size()){
			Iterator it = mlist.iterator();
			while(it.hasNext()){
				TrackSelectDateModel model = (TrackSelectDateModel) it.next();
				model.flag = false;			
			}
			
			// All flags are cleared first, so exactly one row shows the image after the redraw.
			mlist.get(position).flag = true;
			notifyDataSetChanged();
		}
	}
	
	/**
     * 清除所有选中状态
     */
    public void cancelList() {
    	if(mlist != null && !mlist.isEmpty()){
    		Iterator it = mlist.iterator();
			while(it.hasNext()){
				TrackSelectDateModel model = (TrackSelectDateModel) it.next();
				model.flag = false;			
			}
    	}
        // Notifies even when the list was empty and nothing changed.
        notifyDataSetChanged();
    }
	
	static class Viewholder {
		TextView item_text;
		ImageView item_img;
	}
}
