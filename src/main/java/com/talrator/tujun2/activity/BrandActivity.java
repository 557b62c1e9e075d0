package com.talrator.tujun2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;

import com.talrator.tujun2.action.ATParams.BaseBean;
import com.talrator.tujun2.action.ATParams.CarBrand;
import com.talrator.tujun2.action.Request;
import com.talrator.tujun2.base.BaseActivity;
import com.talrator.tujun2.base.BaseListAdapter;
import com.talrator.tujun2.base.BaseListAdapter.IBaseListAdapter;
import com.talrator.tujun2.protocol.ObjectHttpResponseHandler;
import com.talrator.tujun2.view.PullDownListView;
import com.talrator.tujun2.view.PullDownListView.OnRefreshListener;
import com.fennovel.anbeisi.R;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.List;

/**
 * Brand picker, the first level of the car model choice. Tapping a brand opens CarSeriesActivity
 * (type "2") for its series and models. The chosen model comes back with result code 100 and is
 * returned to the caller with result 100, "name" = "brand series model" and "id" = "brand,series,model"
 * ids.
 */
@ContentView(R.layout.car_series_activity)
public class BrandActivity extends BaseActivity implements IBaseListAdapter<CarBrand>,
        OnRefreshListener, OnClickListener {

    /** Type sent to getCarBrand for the brand list; series and models use "2" and "3". */
    private static final String TYPE_BRAND = "1";

    BaseListAdapter<CarBrand> mAdapter;
    @ViewInject(R.id.list)
    PullDownListView mListView;

    CarBrand mCb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        getData();
    }

    private void initView() {
        if (titleBarModle != null) {
            titleBarModle.setLeftText(R.string.back);
        }
        mAdapter = new BaseListAdapter<CarBrand>(activity, this, 100000, R.layout.car_series_item, R.layout.list_loading);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mCb = (CarBrand) parent.getItemAtPosition(position);
                if (mCb == null) {
                    return;
                }
                // Passes on this screen's extras (title, imei) with the brand for the next levels.
                Bundle vB = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
                vB.putString("type", "2");
                vB.putString("fid", mCb.id);
                vB.putString("brandName", mCb.name);
                vB.putString("icon", mCb.ico);
                startActivity(CarSeriesActivity.class, vB, 100);
            }
        });
        mListView.setonRefreshListener(this);
    }

    public void getData() {
        if (!mListView.isLoading()) {
            mListView.setVisibility(View.GONE);
        }
        Request.getCarBrand(this, null, TYPE_BRAND, new ObjectHttpResponseHandler<BaseBean<List<CarBrand>>>() {
            @Override
            public void onSuccess(BaseBean<List<CarBrand>> vBean) {
                mListView.setVisibility(View.VISIBLE);
                if (mListView.isLoading()) mListView.onRefreshComplete();
                if (vBean.code != 0) {
                    toast(vBean.msg);
                } else if (vBean.data != null && vBean.data.size() > 0) {
                    try {
                        mAdapter.setInitData(vBean.data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, String msg, Throwable throwable) {
                mListView.setVisibility(View.VISIBLE);
                if (mListView.isLoading()) mListView.onRefreshComplete();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // CarSeriesActivity answers "series model" and "seriesId,modelId"; the brand is put in
        // front, as each level does for the one below it.
        if (requestCode == 100 && resultCode == 100 && data != null && mCb != null) {
            Intent result = new Intent();
            result.putExtra("name", mCb.name + " " + data.getStringExtra("name"));
            result.putExtra("id", mCb.id + "," + data.getStringExtra("id"));
            setResult(100, result);
            doFinish();
        }
    }

    @Override
    @OnClick(R.id.tv_left)
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_left:
                doFinish();
                break;
        }
    }

    @Override
    public void nextPage(int start, int size) {
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, CarBrand value) {
        ViewHolder vViewHolder = (ViewHolder) convertView.getTag();
        if (vViewHolder == null) {
            vViewHolder = new ViewHolder();
            vViewHolder.name = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(vViewHolder);
        }
        // Non-focusable so row taps reach the list's item click listener.
        vViewHolder.name.setFocusable(false);
        vViewHolder.name.setText(value.name);
        return convertView;
    }

    class ViewHolder {
        TextView name;
    }

    @Override
    public void onRefresh() {
        getData();
    }
}
