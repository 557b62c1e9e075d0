/*
 * Shows the caller's list of cars, one row per car with its name, its status text and an online or
 * offline car image. The adapter keeps a reference to that list rather than a copy. To change the
 * rows, the caller edits its list and then calls notifyDataSetChanged.
 */
package com.talrator.tujun2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrator.tujun2.util.CarInfo;
import com.fennovel.anbeisi.R;

import java.util.List;

public class CarListAdapter extends BaseAdapter {

	List<CarInfo> carList;
	Context mContext;
	
	public CarListAdapter(Context context, List<CarInfo> cars) {
		mContext = context;
		this.carList = cars;
	}

	@Override
	public int getCount() {
		return carList.size();
	}

	@Override
	public Object getItem(int position) {
		// Always null; getView reads row data straight from carList.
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_carlist_listitem, null);
			holder.carListImage = (ImageView) convertView.findViewById(R.id.imgv_carlist);
			holder.carName = (TextView) convertView.findViewById(R.id.tv_carlist_carnum);
			holder.carStatus = (TextView) convertView.findViewById(R.id.tv_carlist_line_status);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		String status = carList.get(position).getCarStatus();
		
		// The image is chosen by comparing the status text with the localized online string. Any
		// other status, including one that differs only in case, gets the offline image.
		if(status.equals(mContext.getString(R.string.status_online))){
			holder.carListImage.setBackgroundResource(R.drawable.online_car);
		}else{
			holder.carListImage.setBackgroundResource(R.drawable.offline_car);
		}
		holder.carName.setText(carList.get(position).getCarName());
		holder.carStatus.setText(status);
		return convertView;
	}

	class ViewHolder {
		ImageView carListImage;
		TextView carName;
		TextView carStatus;
	}

}
