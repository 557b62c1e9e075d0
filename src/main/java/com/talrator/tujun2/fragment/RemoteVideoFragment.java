/*
 * Shows the current device's remote recordings, fetched page by page from the server and grouped
 * by day, with one row per day holding a grid of thumbnails. The user can ask the device to record
 * a clip; the screen then polls for the result every 5 seconds for up to 2 minutes and, on WiFi,
 * downloads the finished file and plays it when the download ends. In choose mode, taps select
 * cells for deletion instead of starting downloads or playback. Each cell's download progress is
 * redrawn through DownloadCallBack listeners registered on DownloadManager tasks, and
 * mGlobalDownLoadState turns their notifications on or off. Paging state (mPageIndex,
 * mCurrentPage, isLoadingDone) and the pending command token (data) are shared by the list
 * callbacks, the polling handler and the network responses.
 */
package com.talrator.tujun2.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talrator.tujun2.GlobalParams;
import com.talrator.tujun2.MainActivity;
import com.talrator.tujun2.TujunApp;
import com.talrator.tujun2.action.ATParams.BaseBean;
import com.talrator.tujun2.action.ATParams.MediaBean;
import com.talrator.tujun2.action.ATParams.MsgInfo;
import com.talrator.tujun2.action.ATParams.ResultBean;
import com.talrator.tujun2.action.Request;
import com.talrator.tujun2.activity.OnlineVideoActivity;
import com.talrator.tujun2.activity.VideoPlayActivity;
import com.talrator.tujun2.base.BaseFragment;
import com.talrator.tujun2.base.BaseListAdapter;
import com.talrator.tujun2.download.DownLoadXUtilImpl;
import com.talrator.tujun2.download.DownloadManager;
import com.talrator.tujun2.download.DownloadManager.DownloadListenerImpl;
import com.talrator.tujun2.download.IDownload;
import com.talrator.tujun2.download.IDownloadListener;
import com.talrator.tujun2.protocol.ObjectHttpResponseHandler;
import com.talrator.tujun2.util.AppUtil;
import com.talrator.tujun2.util.C;
import com.talrator.tujun2.util.FileUtil;
import com.talrator.tujun2.util.NetUtil;
import com.talrator.tujun2.util.RetCode;
import com.talrator.tujun2.view.BgViewAware;
import com.talrator.tujun2.view.DownloadProgressView;
import com.talrator.tujun2.view.PullDownListView;
import com.fennovel.anbeisi.R;
import com.fennovel.houshijing2.utils.Constant;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 远程录像界面
 */
public class RemoteVideoFragment extends BaseFragment implements BaseListAdapter.IBaseListAdapter<MsgInfo<MediaBean>>, PullDownListView.OnRefreshListener, View.OnClickListener {
    /**
     * Set only when the host is a MainActivity; onActivityCreated, onDestroyView and the title
     * back button dereference it without a null check.
     */
    MainActivity mainActivity = null;
    /**
     * 内录视频选项
     */
    @ViewInject(R.id.interior)
    RadioButton mInteriorTv;
    /**
     * 弹出选择内外录框
     */
    @ViewInject(R.id.dialog)
    ViewGroup mDialog;
    /**
     * 弹出删除确认框
     */
    @ViewInject(R.id.delet_dialog)
    ViewGroup mDeletDialog;
    /**
     * 视频列表
     */
    @ViewInject(R.id.list)
    PullDownListView mListView;
    /**
     * 图像布局
     */
    RelativeLayout.LayoutParams mImgLayoutParams;
    /**
     * 弹出框进入动画
     */
    Animation animationIn;
    /**
     * 弹出框退出动画
     */
    Animation animationOut;

    /**
     * Outer list adapter with one item per day group (MsgInfo); the fragment itself builds its
     * rows through getView and nextPage.
     */
    BaseListAdapter<MsgInfo<MediaBean>> mAdapter;
    /**
     * 远程录像最小录制时间（秒）
     */
    final int MIN = 3;
    /**
     * 远程录像最大录制时间（秒）
     */
    final int MAX = 10;
    /**
     * 录制时长选择控件
     */
    @ViewInject(R.id.time_sb)
    SeekBar timeSb;
    /**
     * 设备imei号编码
     */
    private String imei;

    private String userId;

    /**
     * Day-only pattern. parse reads the leading date and ignores any time that follows, so
     * formatDate reduces a full timestamp to its day for grouping.
     */
    private SimpleDateFormat mSdf = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Next page to request, starting at 1; it is incremented only when a response carries items.
     */
    private int mPageIndex = 1;

    /**
     * A page that returns fewer than this many items is treated as the last one.
     */
    private final int PageSize = 10;

    /**
     * Stops getView from requesting more pages once the last page has arrived.
     */
    private boolean isLoadingDone = false;

    /**
     * True from an accepted record command until a result arrives or the timeout passes; while it
     * is true, the title button refuses to open the record dialog.
     */
    private boolean isTranscribe = false;

    /**
     * Time the record command was accepted; used for the polling timeout and to decide whether the
     * empty view may be shown.
     */
    private long startTime = 0;

    /**
     * 2 * 60 * 1000 = 120000 ms, measured from startTime.
     */
    private final long TIMEOUT = 2 * 60 * 1000;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Non-MainActivity hosts leave mainActivity null.
        if (activity instanceof MainActivity) {
            mainActivity = (MainActivity) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.remote_video_fragment, null);
        ViewUtils.inject(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers this view with mainActivity.dl's ignored views; onDestroyView removes it
        // again.
        mainActivity.dl.addIgnoredView(getView());
        // The download manager must be set up before initView, because initView calls
        // onHiddenChanged(false), which uses downloadManager.
        downloadManager = DownloadManager.getIntance();
        downloadManager.setDownloader(DownLoadXUtilImpl.class);
        initView();
        // Loads page 1. At this point imei is still null, so the onHiddenChanged call inside
        // initView took the notifyDataSetChanged branch rather than a reload.
        getData();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Each time the screen becomes visible, the save folder and downloader are applied again,
        // and download notifications are switched back on.
        if (!hidden) {
            downloadManager.setSaveFolder(C.invariant.VIDEO_DIR);
            downloadManager.setDownloader(DownLoadXUtilImpl.class);
            // Every DownloadCallBack returns this value from getNotifyFlags, so it is FLAG_ALL while
            // the screen is shown and FLAG_NOT while it is hidden or destroyed.
            mGlobalDownLoadState = IDownloadListener.FLAG_ALL;
            initTitle();
            // If the current car's imei differs from the one loaded, the screen leaves choose
            // mode, clears the selection and reloads from page 1. A null imei (before the first
            // getData) skips the reload.
            if (imei != null && !imei.equals(GlobalParams.instance.car.imei)) {
                mListView.onLoding();
                isChooseModel = false;
                mChooseBtn.setEnabled(false);
                initDeletData();
                onRefresh();
            } else if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        } else {
            mGlobalDownLoadState = IDownloadListener.FLAG_NOT;
        }
    }

    private boolean isDestroy;

    @Override
    public void onDestroy() {
        // Setting isDestroy stops getData and getResult, and the handler stops reposting.
        isDestroy = true;
        mGlobalDownLoadState = IDownloadListener.FLAG_NOT;
        // Empties the listener list of every task the manager returns, so no DownloadCallBack of
        // this screen's holders is called afterward.
        List<DownloadListenerImpl> vDownloadList = downloadManager.getDownloadInfoList();
        for (DownloadListenerImpl downloadListenerImpl : vDownloadList) {
            downloadListenerImpl.mList.clear();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        mainActivity.dl.removeIgnoredView(getView());
        super.onDestroyView();
    }

    private void showDailog() {
        // The overlay's second child is the panel that animates in; the overlay itself just
        // becomes visible.
        if (mDialog.getVisibility() != View.VISIBLE) {
            mDialog.setVisibility(View.VISIBLE);
            mDialog.getChildAt(1).startAnimation(animationIn);
        }
    }

    private void showDeletDailog() {
        if (mDeletDialog.getVisibility() != View.VISIBLE) {
            int vDeletSize = mDeletMediaBeans.size();
            // Shows "delete (n)" when n cells are selected; otherwise the button reads delete all,
            // matching deleteFiles sending an empty id list.
            mDelBtn.setText(vDeletSize > 0 ? getString(R.string.delete) + "(" + vDeletSize + ")" : getString(R.string.delete_all));
            mDeletDialog.setVisibility(View.VISIBLE);
            mDeletDialog.getChildAt(1).startAnimation(animationIn);
        }
    }

    private void closeDailog() {
        // Only starts the exit animation. The listener on animationOut sets both dialogs to GONE
        // when it ends, so a dialog stays visible until then.
        if (mDialog.getVisibility() != View.GONE) {
            mDialog.getChildAt(1).startAnimation(animationOut);
        }
    }

    private void closeDeletDailog() {
        if (mDeletDialog.getVisibility() != View.GONE) {
            mDeletDialog.getChildAt(1).startAnimation(animationOut);
        }
    }

    private void initView() {
        // Range 0..7 with MIN 3 and MAX 10; see the duration rule on MIN.
        timeSb.setMax(MAX - MIN);
        mNoData.setText(R.string.none_vedio_msg);
        mNoData.setTextColor(getResources().getColor(R.color.color_808080));
        animationIn = AnimationUtils.loadAnimation(this.activity, R.anim.in);
        animationOut = AnimationUtils.loadAnimation(this.activity, R.anim.out);
        // animationOut is shared by both dialogs, so its end listener hides both of them whichever
        // one was closing.
        animationOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mDialog.setVisibility(View.GONE);
                mDeletDialog.setVisibility(View.GONE);
            }
        });
        initTitle();
        mListView.setDividerHeight(0);
        mAdapter = new BaseListAdapter<>(this.activity, this, 100000, R.layout.remote_video_item, R.layout.list_loading);
        mListView.setAdapter(mAdapter);
        mListView.setonRefreshListener(this);

        // Runs the "shown" path once, to apply download settings, notification flags and the title
        // bar on first display.
        onHiddenChanged(false);
    }

    private void initTitle() {
        // The right title button opens the record dialog through onClick.
        titleBarModle.setRightBtnImage(R.drawable.remote_video);
        titleBarModle.setRightBtnClickListener(this);
        // Only when Constant.MAP_TYPE is "baidu" does the left title text act as a back button.
        if (Constant.MAP_TYPE.equalsIgnoreCase("baidu")) {//百度地图
            titleBarModle.setLeftText(R.string.back);
            titleBarModle.setLeftTextClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager vFmgr = mainActivity.getFmgr();
                    vFmgr.popBackStackImmediate();
                    // After the pop, looks up the fragment on top of the back stack by the entry's
                    // name used as its tag, and tells it that it is shown.
                    vFmgr.findFragmentByTag(vFmgr.getBackStackEntryAt(vFmgr.getBackStackEntryCount() - 1).getName()).onHiddenChanged(false);
                }
            });
        }
    }

    /**
     * Token returned by an accepted record command and passed to getResult. While it is non-null,
     * polling continues; setting it to null ends polling.
     */
    String data;

    /**
     * 获取远程视频结果
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (System.currentTimeMillis() - startTime > TIMEOUT) {
                isTranscribe = false;
                toast(R.string.time_out);
            } else {
                // getResult is asynchronous, so the next message is queued before the answer
                // arrives. When the answer clears data, that queued message finds null and posts
                // nothing.
                if (data != null) {
                    getResult();
                    if (!isDestroy) {
                        // Uses what = 0, the same value getResult removes when the fragment is
                        // destroyed.
                        RemoteVideoFragment.this.sendMessageDelayed(this, 0, 5 * 1000);
                    }
                }
            }
        }
    };
    /**
     * URL of the latest finished recording. DownloadCallBack opens the player automatically only
     * for a task with this URL.
     */
    String downloadUrl = "";

    /**
     * Status 0 with a URL means the clip is ready, and status 2 means the upload failed. Any other
     * status, a non-zero code or a network failure leaves data set, so the next poll asks again.
     */
    private void getResult() {
        if (isDestroy) {
            mHandler.removeMessages(0);
        } else
            Request.getResult(activity, imei, data, new ObjectHttpResponseHandler<BaseBean<ResultBean>>() {
                @Override
                public void onSuccess(BaseBean<ResultBean> bean) {
                    if (bean.code == 0) {
                        ResultBean vResultBean = bean.data;
                        switch (vResultBean.status) {
                            case 0:
                                if (vResultBean.url != null && vResultBean.url.length() > 0) {
                                    isTranscribe = false;
                                    downloadUrl = vResultBean.url;
                                    // The local file name comes from the creation time and the
                                    // URL. An empty name hits the break before data = null, so
                                    // polling continues.
                                    String vFileName = FileUtil.getCacheFileName(vResultBean.createAt, vResultBean.url);
                                    if (vFileName.length() <= 0) {
                                        toast(R.string.data_error);
                                        break;
                                    }
                                    // Downloads start only on WiFi and when AppUtil.getSDFreeSize
                                    // reports more than 5; otherwise only a toast is shown. In
                                    // every case the list reloads from page 1 to show the new
                                    // entry.
                                    if (NetUtil.getNetworkState(getContext()) == NetUtil.NETWORK_WIFI) {
                                        if (AppUtil.getSDFreeSize() > 5) {
                                            download(vFileName, vResultBean.url);
                                            toast(R.string.start_download);
                                        } else {
                                            toast(R.string.sdcard_not_enough_space);
                                        }
                                    } else
                                        toast(R.string.wrap);
                                    mListView.onLoding();
                                    onRefresh();
                                } else
                                    toast(R.string.upload_fail);
                                // Clearing the token stops polling; on this path isTranscribe
                                // stays unchanged when the URL was empty.
                                data = null;
                                break;
                            case 2:
                                data = null;
                                isTranscribe = false;
                                toast(R.string.upload_fail);
                                break;
                        }
                    } else
                        toast(bean.msg);
                }

                @Override
                public void onFailure(int statusCode, String rsp, Throwable throwable) {

                }
            });
    }

    /**
     * 发送拍摄指令
     */
    private void sendCommand() {
        // Clearing data first stops any earlier polling chain at its next message.
        showProgressDialog(getString(R.string.sending_request));
        data = null;
        // Sends 1 when the interior option is checked and 2 otherwise. The second 2 is the same
        // value getFileList and deleteFiles pass, and the duration is sent as a string, progress +
        // MIN.
        Request.sendCommand(activity, imei, userId, mInteriorTv.isChecked() ? 1 : 2, 2, "" + (timeSb.getProgress() + MIN), new ObjectHttpResponseHandler<BaseBean<String>>() {
            @Override
            public void onSuccess(BaseBean<String> bean) {
                closeProgressDialog();
                if (bean.code == 0) {
                    // Stores the token, schedules the first poll after the recording should have
                    // finished, starts the timeout clock and removes the empty view so that no "no
                    // data" text shows while waiting.
                    data = bean.data;
                    RemoteVideoFragment.this.sendMessageDelayed(mHandler, 0, (timeSb.getProgress() + MIN) * 1000);
                    isTranscribe = true;
                    startTime = System.currentTimeMillis();
                    mListView.setEmptyView(null);
                    toast(app.getString(R.string.refresh＿hint_vedio));
                } else {
                    // On a non-zero code, data holds a numeric code that RetCode turns into the
                    // message to show.
                    bean.msg = RetCode.getCodeMsg(TujunApp.instance, Integer.parseInt(bean.data));
                    toast(bean.msg);
                }
            }

            @Override
            public void onFailure(int statusCode, String rsp, Throwable throwable) {
                closeProgressDialog();
            }
        });
    }

    /**
     * 在第一条添加上正在请求中
     */
    private void addFirst() {
        List<MsgInfo<MediaBean>> vMsgs = mAdapter.getList();
        MsgInfo<MediaBean> vFirstMsg = vMsgs.get(0);
        MediaBean vMedias = new MediaBean();
        vMedias.createAt = mSdf.format(new Date(System.currentTimeMillis()));
        vMedias.status = 1;
        if (formatDate(vFirstMsg.result.get(0).createAt).equals(vMedias.createAt))
            vFirstMsg.result.add(0, vMedias);
        else {
            List<MediaBean> vMediaBeans = new ArrayList<>();
            vMediaBeans.add(vMedias);
            MsgInfo<MediaBean> vMsgInfo = new MsgInfo<>();
            vMsgInfo.result = vMediaBeans;
            vMsgs.add(0, vMsgInfo);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the yyyy-MM-dd day of a timestamp, or null if the text does not start with a date.
     */
    private String formatDate(String date) {
        String formatDate = null;
        try {
            Date vDate = mSdf.parse(date);
            formatDate = mSdf.format(vDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formatDate;
    }

    /**
     * 判断文件是否存在
     *
     * @param path 文件路径
     * @return true/false
     */
    private boolean isExist(String path) {
        if (path == null)
            return false;
        else {
            File vFile = new File(path);
            return vFile.exists();
        }
    }

    /**
     * Builds the cells of one day's grid. nextPage does nothing because ViewHolder.refresh hands
     * the grid all of that day's beans at once.
     */
    class MediaBeanIBaseListAdapter implements BaseListAdapter.IBaseListAdapter<MediaBean> {

        @Override
        public void nextPage(int start, int size) {
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent, final MediaBean value) {
            // Holders are reused through the view tag; a reused holder is pointed at the new bean
            // by update.
            VideoViewHolder holder = (VideoViewHolder) convertView.getTag();
            if (null == holder) {
                holder = new VideoViewHolder(value);
                ViewUtils.inject(holder, convertView);
                convertView.setTag(holder);
            }
            holder.update(value);

            DownloadListenerImpl downloadInfo = value.downloadInfo;
            // A callback is registered at most once per bean. It is registered only while the bean
            // has a task that is not done, and it redraws through the holder it was created with.
            if (downloadInfo != null && value.callBack == null && downloadInfo.mState != IDownload.STATE_DONE) {
                DownloadCallBack callBack = new DownloadCallBack(holder);
                downloadInfo.mList.add(callBack);
                value.callBack = callBack;
            }
            return convertView;
        }

        /**
         * Holds one grid cell and the bean it currently shows; DownloadCallBack redraws through
         * it.
         */
        class VideoViewHolder {
            @ViewInject(R.id.img)
            public ImageView img;
            @ViewInject(R.id.hint)
            public TextView hint;
            MediaBean value;
            @ViewInject(R.id.progress_btn)
            public DownloadProgressView progress;
            @ViewInject(R.id.cloose_iv)
            public ImageView mClooseIv;

            public VideoViewHolder(MediaBean pMediaBean) {
                value = pMediaBean;
            }

            public void update(MediaBean pMediaBean) {
                value = pMediaBean;
                refresh();
            }

            /**
             * Redraws one cell from its bean. Choose mode shows only the check mark for selected
             * beans. Otherwise the bean's status selects what is shown: a download state for ready
             * clips, or a hint for processing (1) or failed (2).
             */
            public void refresh() {
                img.setLayoutParams(mImgLayoutParams);
                imageLoader.displayImage(value.thumbnail, new BgViewAware(img), options);
                if (isChooseModel) {
                    progress.setVisibility(View.GONE);
                    mClooseIv.setVisibility(!value.isChoose ? View.GONE : View.VISIBLE);
                } else {
                    mClooseIv.setVisibility(View.GONE);
                    // Leaving choose mode clears the selection flag of each bean as it is redrawn.
                    value.isChoose = false;
                    progress.setVisibility(View.VISIBLE);
                    DownloadListenerImpl downloadInfo = value.downloadInfo;
                    switch (value.status) {
                        case 0:
                            hint.setVisibility(View.GONE);
                            if (!isExist(value.path)) {// 文件不存在，判断下载状态
                                // With no file and no task, or a finished task whose file is
                                // missing, the cell shows state 3 at 0 %, and the stale task
                                // reference is dropped so the next tap starts a new download.
                                if (downloadInfo == null || downloadInfo.mState == IDownload.STATE_DONE) {
                                    progress.setProgress(0);
                                    progress.setState(3);
                                    value.downloadInfo = null;
                                } else {// 非未下载
                                    // Percentage = downloaded bytes * 100 / file length; for
                                    // example, 2500000 of 10000000 bytes gives 25. An unknown
                                    // length (0) shows 0 to avoid division by zero.
                                    if (downloadInfo.fileLength > 0)
                                        progress.setProgress((int) (downloadInfo.progress * 100 / (downloadInfo.fileLength)));
                                    else
                                        progress.setProgress(0);
                                    progress.setState(downloadInfo.mState);
                                }
                            } else { // 文件已存在
                                progress.setProgress(0);
                                progress.setState(0);
                            }
                            break;
                        case 1: // 正在处理
                            hint.setVisibility(View.VISIBLE);
                            progress.setVisibility(View.GONE);
                            hint.setText(R.string.handling);
                            break;
                        case 2: // 上传失败
                            hint.setVisibility(View.VISIBLE);
                            progress.setVisibility(View.GONE);
                            hint.setText(R.string.upload_fail);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Row holder for one day group: the date label and the grid of that day's clips.
     */
    class ViewHolder {
        @ViewInject(R.id.imgs)
        GridView imgs;
        @ViewInject(R.id.date)
        TextView date;

        MsgInfo<MediaBean> msgInfo;

        public ViewHolder(MsgInfo<MediaBean> msgInfo) {
            this.msgInfo = msgInfo;
        }

        public void update(MsgInfo<MediaBean> msgInfo) {
            this.msgInfo = msgInfo;
            refresh();
        }

        /**
         * Builds a new grid adapter on every bind. Each bean keeps a reference to it so that
         * DownloadCallBack can notify the grid that owns the cell.
         */
        public void refresh() {
            List<MediaBean> vMediaBeans = msgInfo.result;
            // The row date is taken from the group's first bean; sort and getData put only
            // same-day beans in a group.
            date.setText(formatDate(vMediaBeans.get(0).createAt));
            BaseListAdapter<MediaBean> vAdapter = new BaseListAdapter<>(RemoteVideoFragment.this.activity, new MediaBeanIBaseListAdapter(), 100000, R.layout.remote_video_gridview_item, R.layout.list_loading);
            imgs.setAdapter(vAdapter);
            imgs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    MediaBean vMediaBean = (MediaBean) parent.getItemAtPosition(position);
                    BaseListAdapter<MediaBean> vAdapter = (BaseListAdapter<MediaBean>) parent.getAdapter();
                    if (isChooseModel) {
                        vMediaBean.isChoose = !vMediaBean.isChoose;
                        if (vMediaBean.isChoose)
                            mDeletMediaBeans.add(vMediaBean);
                        else
                            mDeletMediaBeans.remove(vMediaBean);
                        mDeletBtn.setText(mDeletMediaBeans.size() > 0 ? R.string.delete : R.string.delete_all);
                        vAdapter.notifyDataSetChanged();
                    } else {
                        if (vMediaBean.status == 1 || vMediaBean.status == 2) return;
                        if (vMediaBean.url == null || vMediaBean.url.length() == 0) {
                            toast(R.string.data_error);
                            return;
                        }
                        if (!isExist(vMediaBean.path)) {
                            DownloadListenerImpl downloadInfo = vMediaBean.downloadInfo;
                            if (downloadInfo == null) {
                                String vFileName = FileUtil.getCacheFileName(vMediaBean.createAt, vMediaBean.url);
                                if (vFileName.length() > 0) {
                                    // download returns null when the manager rejects the task,
                                    // leaving downloadInfo null so that a later tap tries again.
                                    vMediaBean.downloadInfo = download(vFileName, vMediaBean.url);
                                } else {
                                    toast(R.string.data_error);
                                }
                                vAdapter.notifyDataSetChanged();
                            } else { // 处理暂停和恢复
                                // Normal, running and waiting tasks are paused; paused and
                                // interrupted ones are resumed. Other states do nothing.
                                switch (downloadInfo.mState) {
                                    case IDownload.STATE_NORMAL:
                                    case IDownload.STATE_PLAY:
                                    case IDownload.STATE_WAIT:
                                        try {
                                            downloadManager.pause(downloadInfo);
                                        } catch (DbException e) {
                                            LogUtils.e(e.getMessage(), e);
                                        }
                                        break;
                                    case IDownload.STATE_PAUSE:
                                    case IDownload.STATE_INTERRUPT:
                                        try {
                                            downloadManager.play(downloadInfo);
                                        } catch (DbException e) {
                                            LogUtils.e(e.getMessage(), e);
                                        }
                                        vAdapter.notifyDataSetChanged();
                                        break;
                                }
                            }
                        } else {
                            // The player receives the local file path and the screen title.
                            Bundle vB = putTitle(getString(R.string.remote_video));
                            vB.putString("path", vMediaBean.path);
                            startActivity(VideoPlayActivity.class, vB);
                        }
                    }
                }
            });
            try {
                for (MediaBean mediaBean : vMediaBeans) {
                    mediaBean.adapter = vAdapter;
                }
                vAdapter.setInitData(vMediaBeans);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The cell size is computed once, for four columns with three 2 dp gaps. For example,
            // a 1080 px screen with 2 dp = 6 px gives (1080 - 18) / 4 = 265 px, since integer
            // division drops the .5.
            if (imgW == 0) {
                imgW = (TujunApp.screenWidth - AppUtil.dip2px(activity, 2) * 3) / 4;
                mImgLayoutParams = new RelativeLayout.LayoutParams(imgW, imgW);
            }
        }
    }

    /**
     * Cell width in pixels; 0 until the first row is bound.
     */
    int imgW;

    /**
     * 删除文件集合
     */
    private List<MediaBean> mDeletMediaBeans = new ArrayList<>();

    @Override
    public void nextPage(int start, int size) {

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, MsgInfo<MediaBean> value) {
        // Same tag-based reuse as the grid cells; update rebinds the row and rebuilds its grid.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        if (null == holder) {
            holder = new ViewHolder(value);
            ViewUtils.inject(holder, convertView);
            convertView.setTag(holder);
        }
        holder.update(value);
        // Binding the last row loads the next page. Repeated binds while that page is pending are
        // stopped by the mCurrentPage check in getData.
        if (!isLoadingDone && position == mAdapter.getCount() - 1)
            getData();
        return convertView;
    }

    /**
     * Page most recently requested. getData skips a request while this equals mPageIndex, so each
     * page is asked for once until a successful response advances mPageIndex or onRefresh resets
     * this to 0.
     */
    int mCurrentPage;

    private void getData() {
        if (isDestroy)
            return;
        if (mCurrentPage == mPageIndex)
            return;
        mCurrentPage = mPageIndex;
        // On page 1, the list is hidden while loading unless the pull-down header is already
        // showing.
        if (mPageIndex == 1 && !mListView.isLoading())
            mListView.setVisibility(View.GONE);
        // Device and user are read again on every request, so a reload after a car change uses the
        // new ids.
        imei = GlobalParams.instance.car.imei;
        userId = GlobalParams.instance.user.id;
        Request.getFileList(activity, imei, userId, 2, mPageIndex, PageSize, new ObjectHttpResponseHandler<BaseBean<MsgInfo<MediaBean>>>() {
            @Override
            public void onSuccess(BaseBean<MsgInfo<MediaBean>> bean) {
                // Page 1 replaces the whole list. Responses with a non-zero code, or for a page
                // other than the one now expected, are dropped.
                if (mPageIndex == 1) {
                    mChooseBtn.setEnabled(false);
                    mListView.setVisibility(View.VISIBLE);
                    if (mListView.isLoading())
                        mListView.onRefreshComplete();
                    if (bean.code != 0 || bean.data.currentPage != mPageIndex)
                        return;
                    // Old beans' download callbacks are unregistered before those beans are
                    // replaced, so that tasks stop notifying holders of discarded data.
                    clearCallback();
                    if (bean.data == null || bean.data.result == null || bean.data.result.size() <= 0) {
                        if (mAdapter.getCount() > 0)
                            mAdapter.getList().clear();
                        mAdapter.notifyDataSetChanged();
                        // The empty view is attached only if none is set and no record command was
                        // accepted in the last 2 minutes. While a recording is pending, the list
                        // stays blank rather than showing no data.
                        if (mListView.getEmptyView() == null)
                            if (System.currentTimeMillis() - startTime > TIMEOUT)
                                mListView.setEmptyView(findViewById(R.id.no_Data));
                        return;
                    }
                    mChooseBtn.setEnabled(true);
                    // Fewer than PageSize items means this was the last page, so getView stops
                    // asking for more.
                    if (bean.data.result.size() < PageSize) {
                        isLoadingDone = true;
                    }
                    try {
                        mPageIndex++;
                        mAdapter.setInitData(sort(bean.data.result));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (bean.data == null || bean.data.result == null || bean.data.result.size() <= 0)
                        return;
                    if (bean.data.result.size() < PageSize) {
                        toast(R.string.after_loaded);
                        isLoadingDone = true;
                    }
                    // Later pages may continue the day that ended the previous page. For example,
                    // if the last row is day D and the new page holds 3 beans of D followed by 7
                    // of the next day, the 3 are appended to the last row and the 7 become a new
                    // row.
                    List<MsgInfo<MediaBean>> vMsgs = mAdapter.getList();
                    MsgInfo<MediaBean> vLastMsg = vMsgs.get(vMsgs.size() - 1);
                    List<MediaBean> vMedias = bean.data.result;
                    String date = formatDate(vMedias.get(0).createAt);
                    if (formatDate(vLastMsg.result.get(0).createAt).equals(date)) {
                        List<MediaBean> vLastMedias = new ArrayList<>();
                        for (MediaBean mediaBean : vMedias) {
                            // Stops at the first bean of another day; only the leading run of the
                            // last row's day is merged.
                            if (!formatDate(mediaBean.createAt).equals(date)) break;
                            if (mediaBean.url != null && mediaBean.url.length() > 0) {
                                String vFileName = FileUtil.getCacheFileName(mediaBean.createAt, mediaBean.url);
                                // Same path and task linking as sort does for beans it groups.
                                mediaBean.path = downloadManager.getSaveFolder() + vFileName;
                                DownloadListenerImpl vDownloadListener = downloadManager.getDownloadInfo(mediaBean.url);
                                if (taskIsExists(vDownloadListener)) {
                                    mediaBean.downloadInfo = vDownloadListener;
                                }
                            }
                            vLastMedias.add(mediaBean);
                        }
                        vLastMsg.result.addAll(vLastMedias);
                        vMedias.removeAll(vLastMedias);
                        vMsgs.addAll(sort(vMedias));
                        try {
                            mPageIndex++;
                            // The whole list is set again so that the enlarged last row is rebound
                            // along with the new rows.
                            mAdapter.setInitData(vMsgs);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        mPageIndex++;
                        mAdapter.addData(sort(bean.data.result));
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, String rsp, Throwable throwable) {
                mListView.setVisibility(View.VISIBLE);
                if (mListView.isLoading())
                    mListView.onRefreshComplete();
            }
        });
    }

    /**
     * Unregisters each bean's callback from its task; beans with either reference missing are
     * skipped.
     */
    private void clearCallback() {
        List<MsgInfo<MediaBean>> vList = mAdapter.getList();
        if (vList == null || vList.size() <= 0) return;
        for (MsgInfo<MediaBean> vMsginfo : vList) {
            List<MediaBean> vResult = vMsginfo.result;
            if (vResult != null && vResult.size() > 0)
                for (MediaBean vMeDiaBean : vResult) {
                    if (vMeDiaBean.downloadInfo != null && vMeDiaBean.callBack != null)
                        downloadManager.unRegisterNotify(vMeDiaBean.downloadInfo, vMeDiaBean.callBack);
                }
        }
    }

    /**
     * 按日期将数据分组
     */
    private ArrayList<MsgInfo<MediaBean>> sort(List<MediaBean> pMediaBeans) {
        ArrayList<MsgInfo<MediaBean>> mMsgInfos = new ArrayList<>();
        List<MediaBean> vMediaBeans = null;
        for (int i = 0; i < pMediaBeans.size(); i++) {
            MediaBean vMediaBean = pMediaBeans.get(i);
            if (i == 0 || !(formatDate(vMediaBean.createAt).equals(formatDate(pMediaBeans.get(i - 1).createAt)))) {
                MsgInfo<MediaBean> vMsgInfo = new MsgInfo<>();
                vMediaBeans = new ArrayList<>();
                vMsgInfo.result = vMediaBeans;
                mMsgInfos.add(vMsgInfo);
            }
            if (vMediaBean.url != null && vMediaBean.url.length() > 0) {
                String vFileName = FileUtil.getCacheFileName(vMediaBean.createAt, vMediaBean.url);
                // Sets the expected local path from the save folder and cache file name, and
                // attaches the manager's existing task for this URL, if any.
                vMediaBean.path = downloadManager.getSaveFolder() + vFileName;
                DownloadListenerImpl vDownloadListener = downloadManager.getDownloadInfo(vMediaBean.url);
                if (taskIsExists(vDownloadListener)) {
                    vMediaBean.downloadInfo = vDownloadListener;
                }
            }
            vMediaBeans.add(vMediaBean);
        }
        return mMsgInfos;
    }

    /**
     * 判断下载信息是否正确
     *
     * @param pDownloadListener 下载信息
     * @return true/false
     */
    private boolean taskIsExists(DownloadListenerImpl pDownloadListener) {
        if (pDownloadListener != null && pDownloadListener.mState == IDownload.STATE_DONE && !new File(pDownloadListener.fileSavePath).exists()) {
            try {
                downloadManager.delTask(pDownloadListener);
            } catch (DbException e) {
                e.printStackTrace();
            }
            return false;
        }
        return true;
    }

    @Override
    public void onRefresh() {
        // Resets paging to page 1; mCurrentPage = 0 lets the getData guard pass.
        isLoadingDone = false;
        mPageIndex = 1;
        mCurrentPage = 0;
        mAdapter.setStartPosition(mPageIndex);
        getData();
    }

    /**
     * 选择模式控制，true：删除模式，false：浏览模式
     */
    private boolean isChooseModel = false;
    /**
     * 切换选择删除模式
     */
    @ViewInject(R.id.choose_btn)
    Button mChooseBtn;
    /**
     * 无数据时显示的提示语
     */
    @ViewInject(R.id.no_Data)
    TextView mNoData;
    /**
     * 删除多个文件时的删除按钮
     */
    @ViewInject(R.id.delet_btn)
    Button mDeletBtn;
    /**
     * 删除框中的删除按钮
     */
    @ViewInject(R.id.del)
    Button mDelBtn;
    private DownloadManager downloadManager;

    /**
     * Returned by every DownloadCallBack as its notify flags: FLAG_ALL while the screen is shown,
     * FLAG_NOT while it is hidden or destroyed.
     */
    private int mGlobalDownLoadState = IDownloadListener.FLAG_ALL;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads the list when both the request code and the result code are 100.
        if (requestCode == 100 && resultCode == 100) {
            mListView.onLoding();
            onRefresh();
        }
    }

    /**
     * 添加下载任务
     *
     * @param pFileName 文件名称
     * @param url       下载地址
     * @return 下载信息，添加失败时为null
     */
    public DownloadListenerImpl download(String pFileName, String url) {
        // Returns the manager's record for the URL only when addTask accepts the task; otherwise
        // it returns null.
        if (downloadManager.addTask(pFileName, url, 0, "downloaded")) {
            return downloadManager.getDownloadInfo(url);
        }
        return null;
    }

    /**
     * Listener attached to one download task. Every event redraws the cell it was created for; a
     * finished download is also checked for completeness and may start playback.
     */
    public class DownloadCallBack implements IDownloadListener {

        MediaBeanIBaseListAdapter.VideoViewHolder holder;

        public DownloadCallBack(MediaBeanIBaseListAdapter.VideoViewHolder holder) {
            this.holder = holder;
        }

        /**
         * Redraws the cell and notifies the grid adapter stored on the bean, so the cell reflects
         * the task's current state.
         */
        private void refreshListItem() {
            if (holder != null) {
                holder.refresh();
                if (holder.value != null && holder.value.adapter != null) {
                    holder.value.adapter.notifyDataSetChanged();
                }
                // Playback starts on its own only when the finished task (STATE_DONE) has the URL
                // from the latest recording result and this fragment is not hidden.
                if (holder.value.downloadInfo != null && holder.value.downloadInfo.mState == IDownload.STATE_DONE && holder.value.downloadInfo.url.equals(downloadUrl) && !isHidden()) {
                    toast(R.string.wrap);
                    Bundle vB = putTitle(getString(R.string.remote_video));
                    vB.putString("path", holder.value.path);
                    startActivity(VideoPlayActivity.class, vB);
                }
            }
        }

        @Override
        public void onFinish() {

            if (holder != null) {
                boolean isFull = false;

                if (holder.value.qiliuIs == 0) {
                    String vMd5 = holder.value.fileMd5;
                    if (vMd5 != null && vMd5.equals(FileUtil.getFileMD5(holder.value.path)))
                        isFull = true;
                    else
                        isFull = false;
                } else if (holder.value.qiliuIs == 1) {
                    File vFile = new File(holder.value.path);
                    if (vFile.exists() && vFile.length() == holder.value.fsize)
                        isFull = true;
                    else
                        isFull = false;
                }
                if (!isFull)
                    try {
                        downloadManager.delTask(downloadManager.getDownloadInfo(holder.value.url));
                        holder.value.downloadInfo = null;
                        holder.value.callBack = null;
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
            }
            refreshListItem();
        }

        @Override
        public void onProgress(long pValue) {
            refreshListItem();
        }

        @Override
        public void onStateChange(int pState) {
            refreshListItem();
        }

        @Override
        public void onError(int pErrorMsg) {
            refreshListItem();
        }

        @Override
        public int getNotifyFlags() {
            return mGlobalDownLoadState;
        }
    }

    @Override
    @OnClick({R.id.imgbtn_right, R.id.cancel, R.id.affirm, R.id.dialog, R.id.delet_btn, R.id.delet_cancel, R.id.del, R.id.choose_btn, R.id.delet_dialog,R.id.imgbtn_right_2})
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping either overlay background or a cancel button closes both dialogs.
            case R.id.dialog:
            case R.id.cancel:
            case R.id.delet_dialog:
            case R.id.delet_cancel:
                closeDailog();
                closeDeletDailog();
                break;
            // Deletes the selected files (all of them if none is selected), then closes the
            // confirm dialog.
            case R.id.del:
                deleteFiles();
                closeDeletDailog();
                break;
            case R.id.imgbtn_right:
                // While a recording is pending, the record dialog stays closed.
                if (isTranscribe)
                    toast(R.string.recording_a_video);
                else
                    showDailog();
                break;
            case R.id.imgbtn_right_2:
            {
                // Status 0 is treated as offline, and the live video screen is not opened.
                if (GlobalParams.instance.car.status == 0) {
                    toast(R.string.device_offline);
                    return;
                }
                Class<OnlineVideoActivity> c = OnlineVideoActivity.class;
                Bundle vB = putTitle(getString(R.string.online_video));
                startActivity(c, vB);
            }
            break;
            case R.id.affirm:
                // Sends the record command with the dialog's current choices, then closes the
                // dialog.
                sendCommand();
                closeDailog();
                break;
            case R.id.choose_btn:
                // Entering choose mode shows the delete button; leaving it clears the selection.
                // Either way the rows are rebound so cells switch between check marks and download
                // states.
                isChooseModel = !isChooseModel;
                if (isChooseModel) {
                    mDeletBtn.setVisibility(View.VISIBLE);
                    mChooseBtn.setText(R.string.cancel);
                    mDeletBtn.setText(R.string.delete_all);
                } else {
                    initDeletData();
                }
                mAdapter.notifyDataSetChanged();
                break;
            case R.id.delet_btn:
                showDeletDailog();
                break;
        }
    }

    /**
     * Resets the selection and the choose and delete buttons. It does not change isChooseModel;
     * every caller sets that itself.
     */
    private void initDeletData() {
        mDeletMediaBeans.clear();
        mChooseBtn.setText(R.string.choose);
        mDeletBtn.setVisibility(View.GONE);
    }

    /**
     * 删除文件
     */
    private void deleteFiles() {
        showProgressDialog(R.string.sending_request, true);
        String vIds = "";
        // Ids are joined with a trailing comma, so ids 7 and 9 give "7,9,". With nothing selected
        // the string stays empty.
        if (mDeletMediaBeans.size() > 0) {
            for (MediaBean vMediaBean :
                    mDeletMediaBeans) {
                vIds += vMediaBean.id + ",";
            }
            log(vIds);
        }
        Request.deleteFiles(activity, userId, imei, vIds, "2", "", new ObjectHttpResponseHandler<BaseBean>() {
            @Override
            public void onSuccess(BaseBean baseBean) {
                closeProgressDialog();
                // On success, the list reloads from page 1 and choose mode ends; a failure
                // response only shows its message.
                if (baseBean.code == 0) {
                    toast(R.string.delete_successful);
                    mListView.onLoding();
                    onRefresh();
                    isChooseModel = false;
                    initDeletData();
                } else toast(baseBean.msg);
            }

            @Override
            public void onFailure(int statusCode, String rsp, Throwable throwable) {
                closeProgressDialog();

            }
        });
    }
}
