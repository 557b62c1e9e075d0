package com.talrator.tujun2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.talrator.tujun2.action.ATParams.CarBrand;

/**
 * Brand picker, the first level of the car model choice: CarSeriesActivity's list with the brands
 * (type "1"). Tapping a brand opens CarSeriesActivity (type "2") for its series and models. The
 * chosen model comes back with result code 100 and is returned to the caller with result 100,
 * "name" = "brand series model" and "id" = "brand,series,model" ids.
 */
public class BrandActivity extends CarSeriesActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("type", "1");
        super.onCreate(savedInstanceState);
        mListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mCb = (CarBrand) parent.getItemAtPosition(position);
                if (mCb == null) {
                    return;
                }
                // Passes on this screen's extras (title, imei) with the brand for the next levels.
                Bundle vB = getIntent().getExtras();
                vB.putString("type", "2");
                vB.putString("fid", mCb.id);
                vB.putString("brandName", mCb.name);
                vB.putString("icon", mCb.ico);
                startActivity(CarSeriesActivity.class, vB, 100);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // CarSeriesActivity answers "series model" and "seriesId,modelId"; the brand is put in
        // front, as each level does for the one below it.
        if (requestCode == 100 && resultCode == 100 && data != null && mCb != null) {
            data.putExtra("name", mCb.name + " " + data.getStringExtra("name"));
            data.putExtra("id", mCb.id + "," + data.getStringExtra("id"));
            setResult(100, data);
            doFinish();
        }
    }
}
