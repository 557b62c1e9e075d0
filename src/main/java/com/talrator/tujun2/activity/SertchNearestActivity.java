/*
 * Lets the user type a place name, asks the map library for matching places on each non-empty
 * edit, and lists them; tapping a row returns that place's keywords, address and coordinates to
 * the caller with result code 100 and closes. The text watcher passes the typed text to
 * sertchSuggestion, whose callback replaces the shared infos list and refreshes the adapter. The
 * adapter renders each row from infos and from the field's current text, which it highlights
 * inside the place name.
 */
package com.talrator.tujun2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrator.tujun2.base.BaseActivity;
import com.fennovel.anbeisi.R;
import com.fennovel.map.LocationResult;
import com.fennovel.map.Map;
import com.fennovel.map.listener.OnSearchResultListener;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

/**
 * 搜索
 */
@ContentView(R.layout.activity_sertch_nearest)
public class SertchNearestActivity extends BaseActivity {

    @ViewInject(R.id.clear_text)
    private ImageView clearText;
    @ViewInject(R.id.tv_left_back)
    private TextView back;
    @ViewInject(R.id.actv_sertch_text)
    private AutoCompleteTextView actvText;
    @ViewInject(R.id.lv_sertch)
    private ListView lvSertch;
    private String newText;




    private MysugAdapter sugAdapter;
    private Map mMap;
    /**
     * Latest suggestion list from the map callback, null until the first result arrives; the
     * adapter and the row click both index it by list position.
     */
    private List<LocationResult> infos;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMap = new Map();
        initView();
    }

    private void initView() {
        sugAdapter = new MysugAdapter();
        lvSertch.setAdapter(sugAdapter);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doFinish();
            }
        });
        clearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actvText.setText("");
            }
        });
        actvText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(final CharSequence s, int i, int i2, int i3) {
                    //获取文本框改变之后的字符串
                   newText = s.toString();
                    // Empty text starts no search, so after the clear button empties the field the
                    // previous suggestions stay listed.
                    if(s.length() > 0) {
                        sertchSuggestion(newText);
                    }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        lvSertch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                //将LocationResult里的数据封装到intent中回传
                Intent vIntent = new Intent();
                // Row position i is the same index into infos, because getCount and getView map
                // rows one-to-one onto this list.
                LocationResult vLocation = infos.get(i);
                vIntent.putExtra("keywords",vLocation.keywords);
                vIntent.putExtra("address", vLocation.address);
                //纬度
                vIntent.putExtra("lat", vLocation.latLng.latitude);
                //经度
                vIntent.putExtra("lng", vLocation.latLng.longitude);

                //回传结果（返回码 100）
                setResult(100,vIntent);
                doFinish();
            }
        });

    }
    /**
     * 搜索联想
     */

    public void sertchSuggestion(String keywods){

       mMap.searchSugget(keywods, new OnSearchResultListener() {
           @Override
           public void onSearchResult(List<LocationResult> pLocations) {
               // The whole list is replaced, and the adapter is told afterwards so that getCount
               // reads the new size.
               infos = pLocations;
               sugAdapter.notifyDataSetChanged();

           }
       });
    }

    public class MysugAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            // A null list, before any result has come back, shows zero rows.
            return (infos == null) ? 0 : infos.size();
        }

        @Override
        public Object getItem(int position) {
            return infos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
           ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(SertchNearestActivity.this, R.layout.activity_sertch_item, null);
                holder.textView = (TextView) convertView.findViewById(R.id.tv_address_big);
                holder.tv_address_small= (TextView) convertView.findViewById(R.id.tv_address_small);
                 convertView.setTag(holder);
            }else{
            holder = (ViewHolder) convertView.getTag();
            }
            // The second line is hidden when the address is empty or contains the text "null"
            // anywhere in it.
            if(infos.get(position).address.indexOf("null") == -1&&!"".equals(infos.get(position).address)){
                holder.tv_address_small.setVisibility(View.VISIBLE);
            }else{
                holder.tv_address_small.setVisibility(View.GONE);
            }
            //将关键字中与输入内容相同的部分标红
            String longText = infos.get(position).keywords;
            String actext = actvText.getText().toString();

            // Example: keywords "Central Park East" with typed "Park" gives tb 8, text_b "Central
            // ", text_m "Park" and text_e " East". Each piece is HTML-escaped before only the
            // middle one is wrapped in the red font tag, so markup characters in a name render as
            // text. Empty typed text also matches, with tb 0, and puts the whole name in text_e
            // without any red.
            if(longText.contains(actext)){
                int tb = longText.indexOf(actext);
                String text_b = longText.substring(0,tb);
                String text_m = longText.substring(tb,(tb+actext.length()));
                String text_e = longText.substring((tb+actext.length()));
                holder.textView.setText(Html.fromHtml(TextUtils.htmlEncode(text_b)+"<font color=red>"+ TextUtils.htmlEncode(text_m) +"</font>"+  TextUtils.htmlEncode(text_e)));
            }else{
                holder.textView.setText(longText);
            }
            String detailsAddress = infos.get(position).address;

                // The address is set even when the line is hidden, so a recycled row never keeps
                // the previous place's text.
                holder.tv_address_small.setText(detailsAddress);


            return convertView;
        }

    }
    /**
     * Holds a row's two TextViews in the row's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder{
        TextView textView;
        TextView tv_address_small;
    }
}
