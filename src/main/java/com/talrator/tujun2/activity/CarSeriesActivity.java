/*
 * Runs one level of a car brand picker: it loads CarBrand entries for the intent extras fid and
 * type and shows them in a pull-to-refresh list. At type "2", a tap opens this same screen again
 * at type "3" with the picked id as the new fid. At any other type, a tap opens
 * BrandVerifyActivity. A result of 100 bubbles back up, and each type "2" level prepends its own
 * name and id to what the level below returned. For example, picking "A" (id 7) and then "B" (id
 * 9) returns name "A B" and id "7,9".
 */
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

@ContentView(R.layout.car_series_activity)
public class CarSeriesActivity extends BaseActivity implements IBaseListAdapter<CarBrand>
        , OnRefreshListener,OnClickListener
{
    BaseListAdapter<CarBrand> mAdapter;
    @ViewInject(R.id.list)
    PullDownListView mListView;

    /**
     * This is the level marker; "2" means the list's picks lead to a further level, and any other
     * value ends the chain. It must be non-null before any row is tapped or any result arrives.
     */
    String type;
    /**
     * This is the parent id sent with the request. At the next level it becomes the id of the item
     * picked here.
     */
    String fid;
    /**
     * The last tapped item; onActivityResult uses its name and id to build the reply.
     */
    CarBrand mCb;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        initView();
      // type and fid are read after initView but before getData, which needs both. The click
      // listener reads type only when a row is tapped.
      type = getIntent().getStringExtra("type");
         fid = getIntent().getStringExtra("fid");
        getData();
    }


    private void initView()
    {

        titleBarModle.setLeftText(R.string.back);

        mAdapter = new BaseListAdapter<CarBrand>(activity, this, 100000, R.layout.car_series_item, R.layout.list_loading);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mCb=(CarBrand)parent.getItemAtPosition(position);
                // The next level gets the picked name as chexiName, the picked id as its fid, and
                // an id extra of "fid,pickedId". For example, fid "3" and pick "7" give "3,7".
                if (type.equals("2")) {
                    Bundle vB = getIntent().getExtras();
                    vB.putString("chexiName",mCb.name);
                    vB.putString("fid", mCb.id);
                    vB.putString("id",fid+","+mCb.id);
                    vB.putString("type","3");
                    startActivity(CarSeriesActivity.class, vB, 100);
                } else {
                    Bundle vB = getIntent().getExtras();
                    vB.putString("modelName",mCb.name);
                    // The incoming id extra is extended with the picked id, so "3,7" and pick "9"
                    // give "3,7,9".
                    vB.putString("id", getIntent().getStringExtra("id")+","+mCb.id);
                    startActivity(BrandVerifyActivity.class, vB, 100);
                }
            }
        });
        mListView.setonRefreshListener(this);
    }

    public void getData() {
        // The list is hidden only for a load that is not a pull-to-refresh, and it is shown again
        // in both callbacks.
        if(!mListView.isLoading())
        {
            mListView.setVisibility(View.GONE);
        }

        Request.getCarBrand(this,fid,type, new ObjectHttpResponseHandler<BaseBean<List<CarBrand>>>() {

            @Override
            public void onSuccess(BaseBean<List<CarBrand>> vBean) {
                mListView.setVisibility(View.VISIBLE);
                if (mListView.isLoading()) mListView.onRefreshComplete();
                if (vBean.code != 0) {
                    toast(vBean.msg);
                } else {
                    // A null or empty data list leaves the adapter showing whatever it had before.
                    if (vBean != null && vBean.data != null && vBean.data.size() > 0) {
                        try {
                            mAdapter.setInitData(vBean.data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode , String msg , Throwable throwable) {
                mListView.setVisibility(View.VISIBLE);
                if (mListView.isLoading()) mListView.onRefreshComplete();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == 100) {
            if (type.equals("2")) {
                // At type "2", the returned name and id are prefixed with this level's pick. For
                // example, "B" and "9" become "A B" and "7,9".
                data.putExtra("name",mCb.name+" "+data.getStringExtra("name"));
                data.putExtra("id",mCb.id+","+data.getStringExtra("id"));
                setResult(100, data);

                doFinish();
            } else {
                // At any other type, the returned data is ignored and only this level's own pick
                // is sent back.
                Intent dataModel = new Intent();
                dataModel.putExtra("name", mCb.name);
                dataModel.putExtra("id",mCb.id);
                setResult(100, dataModel);
                doFinish();
            }
        }
    }

    @Override
    @OnClick(R.id.tv_left)
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.tv_left:
                doFinish();
                break;
        }
    }

    @Override
    public void nextPage(int start , int size)
    {
    }

    @Override
    public View getView(int position , View convertView , ViewGroup parent , CarBrand value)
    {
        // Recycled row views keep their ViewHolder in the tag, so the name view is looked up only
        // once per row view.
        ViewHolder vViewHolder = (ViewHolder)convertView.getTag();
        if (vViewHolder == null)
        {
            vViewHolder = new ViewHolder();
            vViewHolder.name = (TextView)convertView.findViewById(R.id.name);
            convertView.setTag(vViewHolder);
        }
        // Keeping the text unfocusable lets the row itself take the tap that drives onItemClick.
        vViewHolder.name.setFocusable(false);
        vViewHolder.name.setText(value.name);
        return convertView;
    }

    class ViewHolder
    {
        TextView name;
    }

    /**
     * Pull-to-refresh reruns the same request with the unchanged fid and type.
     */
    @Override
    public void onRefresh()
    {
        getData();
    }
}
