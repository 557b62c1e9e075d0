/*
 * Shows the signed-in user's messages as a paged pull-to-refresh list inside MainActivity.
 * initView builds a BaseListAdapter that calls back into this fragment for row views and further
 * pages, and starts the first load. getMsgList requests page currentPage of pageSize entries. It
 * replaces the adapter's rows on page 1, appends them on later pages, and advances currentPage
 * after each response that has a result. onRefresh rewinds paging to page 1. The host's shared
 * title bar is set when the activity is created and again each time the fragment is shown.
 */
package com.talrator.tujun2.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrator.tujun2.GlobalParams;
import com.talrator.tujun2.MainActivity;
import com.talrator.tujun2.SharedPref;
import com.talrator.tujun2.TujunApp;
import com.talrator.tujun2.action.ATParams;
import com.talrator.tujun2.action.Request;
import com.talrator.tujun2.base.BaseFragment;
import com.talrator.tujun2.base.BaseListAdapter;
import com.talrator.tujun2.protocol.ObjectHttpResponseHandler;
import com.talrator.tujun2.util.AppUtil;
import com.talrator.tujun2.util.DateUtils;
import com.talrator.tujun2.view.PullDownListView;
import com.talrator.tujun2.util.NetUtil;
import com.fennovel.anbeisi.R;

/**
 * The fragment is both the adapter's row binder (getView) and its paging callback (nextPage), as
 * well as the list's refresh listener.
 */
public class MsgCenterFragment extends BaseFragment implements BaseListAdapter.IBaseListAdapter<ATParams.MsgRes>, PullDownListView.OnRefreshListener {
    private View rootView = null;
    MainActivity mainActivity = null;
    private PullDownListView mAlarmListview = null;
    private BaseListAdapter mAdapter = null;
    /**
     * Page size sent with each request, equal to the 10 passed to BaseListAdapter in initView.
     */
    private int pageSize = 10;
    /**
     * 1-based page to request next. onRefresh sets it to 1, and it is incremented after each
     * successful response that carries a result.
     */
    private int currentPage = 1;
    private TextView tv_none_msg;
    /**
     * Filled in onCreateView, but getMsgList reads its user id and IMEI from GlobalParams instead
     * of these fields.
     */
    private String imei = "";
    private String userId;
    public static final  String ALARM_ACTION = "com.talrator.tujun2.jpush.ALARM_ACTION";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MainActivity) {
            mainActivity = (MainActivity) activity;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        initialTitlte();
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Needs the host to be a MainActivity, because mainActivity is assigned in onAttach only for
     * that type.
     */
    private void initialTitlte() {
        mainActivity.mTitleBar.setVisibility(View.VISIBLE);
        mainActivity.mTitleBar.setTitleText(R.string.msg_center_title);
        mainActivity.mTitleBar.setRightText("");
        mainActivity.mTitleBar.setRightTextClickListener(null);
    }

    private void getArgsParams() {
        Bundle bundle = getArguments();
    }

    /**
     * Showing or hiding a fragment doesn't rerun onActivityCreated, so the shared title bar is
     * reset here each time this fragment becomes visible again.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            initialTitlte();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        imei = GlobalParams.instance.getDefCarIMEI();
        rootView = inflater.inflate(R.layout.alarm_msg_list, container, false);
        userId =  SharedPref.instance.getUserUserID();
        getArgsParams();
        initView();
        return rootView;
    }


    private void initView() {
        mAlarmListview = (PullDownListView) rootView.findViewById(R.id.alarm_listview);
        tv_none_msg = (TextView) rootView.findViewById(R.id.tv_none_msg);
        mAdapter = new BaseListAdapter(mainActivity, this, 10, R.layout.alarm_msg_list_item, R.layout.list_loading);
        mAlarmListview.setAdapter(mAdapter);

        mAlarmListview.setonRefreshListener(this);

        // Every path out of getMsgList closes this dialog: no network, server error, success or
        // failure.
        showProgressDialog(getString(R.string.loading_data));
        getMsgList();
    }


    private void getMsgList() {
        // With no network no request is sent. The progress dialog and a pulled refresh header are
        // closed, after networkstate has shown its toast.
        if (!networkstate()) {
            closeProgressDialog();
            mAlarmListview.onRefreshComplete();

        } else {
            // These locals shadow the fields. The imei read here is not passed to the request.
            String userId = GlobalParams.instance.user.id;
            String imei = GlobalParams.instance.getDefCarIMEI();
            Request.getMessageInfo(mainActivity, userId, "", "" + currentPage, "" + pageSize, new ObjectHttpResponseHandler<ATParams.BaseBean<ATParams.MsgInfo<ATParams.MsgRes>>>() {
                @Override
                public void onSuccess(ATParams.BaseBean<ATParams.MsgInfo<ATParams.MsgRes>> bean) {
                    closeProgressDialog();
                    // A nonzero code is a server-side error. Its message is toasted and the rows
                    // already shown are kept.
                    if (bean.code != 0) {
                        toast(bean.msg);
                        mAlarmListview.onRefreshComplete();
                    } else {
                        mAlarmListview.onRefreshComplete();
                        if (bean != null && bean.data != null && bean.data.result != null) {
                            tv_none_msg.setVisibility(View.GONE);
                            // Page 1 (first load or pull refresh) replaces the rows, and later
                            // pages append. For example, the first load fills the list and moves
                            // currentPage to 2, so the next nextPage call requests page 2.
                            if (currentPage == 1) {
                                try {
                                    mAdapter.setInitData(bean.data.result);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // The empty-state text is decided only on page 1, since appending
                                // a page can't leave the list empty.
                                if (mAdapter.isEmpty()) {
                                    tv_none_msg.setVisibility(View.VISIBLE);

                                } else {
                                    tv_none_msg.setVisibility(View.GONE);
                                }
                            } else {
                                mAdapter.addData(bean.data.result);
                            }
                            currentPage++;
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, String rsp, Throwable throwable) {
                    closeProgressDialog();
                    // The refresh header is closed only if the list reports it is still loading.
                    if (mAlarmListview != null && mAlarmListview.isLoading()) {
                        mAlarmListview.onRefreshComplete();
                    }
                    // After a failure the empty-state text appears only when no rows were loaded
                    // earlier.
                    if (mAdapter.isEmpty()) {
                        tv_none_msg.setVisibility(View.VISIBLE);
                    } else {
                        tv_none_msg.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    private boolean networkstate() {
        if (TujunApp.mNetWorkState == NetUtil.NETWORK_NONE) {
            toast(R.string.network_error);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onRefresh() {
        // Setting currentPage to 1 makes the next response go through setInitData and replace the
        // rows. The adapter's start position is rewound along with it.
        currentPage = 1;
        mAdapter.setStartPosition(1);
        getMsgList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void nextPage(int start, int size) {
        getMsgList();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, ATParams.MsgRes value) {
        // The holder is cached on the row view's tag, so the child lookups run only the first time
        // a given row view is bound.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.img = (ImageView) convertView.findViewById(R.id.sos_info_item_left_img);
            holder.msgContent = (TextView) convertView.findViewById(R.id.msg_content);
            holder.sosTime = (TextView) convertView.findViewById(R.id.sos_time);
            convertView.setTag(holder);
        }
        holder.img.setImageResource(R.drawable.msg_center);
        // The row model is read back from the adapter by position rather than taken from the value
        // parameter.
        ATParams.MsgRes model = (ATParams.MsgRes) mAdapter.getItem(position);
        // Reformats the stored timestamp to drop the seconds.
        String timeStr1 = DateUtils.DateStr1ToDateStr2(model.time, "yyyy-MM-dd HH:mm:ss","yyyy-MM-dd HH:mm");
        holder.sosTime.setText(timeStr1);
        // AppUtil.getColor yields a span coloured with R.color.blue built from the content. When
        // it returns null, the plain content is shown.
        SpannableStringBuilder b = AppUtil.getColor(mainActivity,model.content, R.color.blue);
                if (b!=null) {
                    holder.msgContent.setText(b);
                } else {
                    holder.msgContent.setText(model.content);
                }
        return convertView;
    }

    static class ViewHolder {
        ImageView img;
        TextView msgContent;
        TextView sosTime;
    }
}
