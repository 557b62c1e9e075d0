/*
 * Shows the signed-in user's stored downloads that are not HTTP links and are marked "undownload",
 * sorted by state, in a pull-down list whose rows show progress, pause or resume a task, or open a
 * finished file. onCreate fills mDownloadData from DownloadManager, sorts it and builds the
 * adapter. Each row's DownloadItemViewHolder reads one DownloadListenerImpl, and a
 * DownloadCallBack registered with the manager points at whichever holder shows that item, so
 * progress events redraw just that row. Deletion goes through an in-layout confirm panel: the row
 * stores its item in deleteDownloadInfo and the activity's click handler removes it. Lifecycle
 * methods set the flag value every callback reports.
 */
package com.talrator.tujun2.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrator.tujun2.GlobalParams;
import com.talrator.tujun2.base.BaseActivity;
import com.talrator.tujun2.download.DownLoadFTPImpl;
import com.talrator.tujun2.download.DownloadManager;
import com.talrator.tujun2.download.IDownloadListener;
import com.talrator.tujun2.modle.DownloadItem;
import com.talrator.tujun2.util.AppUtil;
import com.talrator.tujun2.view.AlertDialog;
import com.talrator.tujun2.view.DownloadProgressView;
import com.talrator.tujun2.view.PullDownListView;
import com.fennovel.anbeisi.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The layout is injected from the annotation, and the ViewInject fields are bound before
 * onCreate's body uses them.
 */
@ContentView(R.layout.download_list_activity)
public class DownloadListActivity extends BaseActivity implements PullDownListView.OnRefreshListener,
        View.OnClickListener {

    @ViewInject(R.id.list)
    PullDownListView mListView;
    DownloadListAdapter mAdapter;
    private DownloadManager downloadManager;

    @ViewInject(R.id.delet_dialog)
    ViewGroup mDialog;
    Animation animationIn;
    Animation animationOut;

    AlertDialog mDeleteDialog;

    DownloadItem deleteDownloadInfo;

    /**
     * Shared by every DownloadCallBack through getNotifyFlags; onResume sets it to 16, onStop to 1
     * and onDestroy to 0.
     */
    private int mGlobalDownLoadState = 16;

    /**
     * The single backing list for the adapter, sort, delete and row click handlers; rows index
     * into it by adapter position.
     */
    private List<DownloadItem> mDownloadData = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The FTP downloader class is set before the task list is read, so later play and pause
        // calls in this screen use it.
        downloadManager = DownloadManager.getIntance();
        downloadManager.setDownloader(DownLoadFTPImpl.class);
        List<DownloadManager.DownloadListenerImpl> temp = downloadManager.getDownloadInfoList();
        for (DownloadManager.DownloadListenerImpl downloadListenerImpl : temp) {
            if (downloadListenerImpl.username.equals(GlobalParams.instance.user.account)
                    &&downloadListenerImpl.download.equalsIgnoreCase("undownload")&&!downloadListenerImpl.url.startsWith("http://")) {
                DownloadItem downloadItem = new DownloadItem();
                downloadItem.downloadListenerImpl = downloadListenerImpl;
                mDownloadData.add(downloadItem);
            }

        }

        // Sorting must happen before the adapter exists, because getView relies on unfinished
        // items coming before finished ones.
        sort();

        initView();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the delete panel is showing, Back only closes it; otherwise the key is handled as
        // usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && mDialog.getVisibility() == View.VISIBLE) {
            closeDailog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showDailog() {
        mDialog.setVisibility(View.VISIBLE);
        // Only child 1 of the panel is animated in; the panel itself turns visible at once.
        mDialog.getChildAt(1).startAnimation(animationIn);
    }

    private void closeDailog() {
        // The panel is not hidden here; the animationOut listener set in initView hides it when
        // the animation ends.
        mDialog.getChildAt(1).startAnimation(animationOut);
    }

    private void initView() {
        animationIn = AnimationUtils.loadAnimation(this, R.anim.in);
        animationOut = AnimationUtils.loadAnimation(this, R.anim.out);
        animationOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding at the end of the out-animation lets the slide-out play before the panel
                // vanishes.
                mDialog.setVisibility(View.GONE);
            }
        });
        titleBarModle.setLeftText(R.string.back);
        mAdapter = new DownloadListAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
    }

    private void sort() {
       // An empty list only shows a toast; there is nothing to sort.
       if(mDownloadData.size()==0){
          toast(R.string.no_data);
       }else {
           SortComparator comp = new SortComparator();
           // Collections.sort is stable, so items with equal state keep the order the manager
           // returned.
           Collections.sort(mDownloadData, comp);
       }
    }

    class SortComparator implements Comparator<DownloadItem> {

        public int compare( DownloadItem o1, DownloadItem o2) {
            // Ascending by the Integer mState, so states 0 to 4 sort ahead of state 5, the
            // finished state this screen tests for; e.g. states 5, 1, 3 become 1, 3, 5.
            return o1.downloadListenerImpl.mState.compareTo(o2.downloadListenerImpl.mState);
        }

    }

    private class DownloadListAdapter extends BaseAdapter {

        private final Context mContext;

        private DownloadListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return mDownloadData.size();
        }

        @Override
        public Object getItem(int i) {
            return mDownloadData.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * A new row view gets a fresh holder bound to this item; a recycled view's holder is
         * rebound with update. Then the section header type is chosen and, for unfinished items, a
         * callback is registered once.
         */
        public View getView(int i, View view, ViewGroup viewGroup) {
            DownloadItem downloadItem = (DownloadItem) getItem(i);
            final DownloadManager.DownloadListenerImpl downloadInfo = downloadItem.downloadListenerImpl;
            DownloadItemViewHolder holder;
            if (view == null) {
                view = getLayout(R.layout.download_item);
                holder = new DownloadItemViewHolder(downloadItem);
                ViewUtils.inject(holder, view);
                view.setTag(holder);
                // If the item already has a callback from an earlier row view, it is pointed at
                // this new holder so progress refreshes the visible row.
                if (holder.mDownloadItem.callBack != null) {
                    holder.mDownloadItem.callBack.holder = holder;
                }

                holder.refresh();
            } else {
                holder = (DownloadItemViewHolder) view.getTag();
                holder.update(downloadItem);
            }
            // Header types follow from the sort: type 1 opens the unfinished section at row 0, and
            // type 2 marks the first finished row. For states 1, 3, 5, 5 the rows get types 1, 0,
            // 2, 0; an all-finished list gets 2, 0, 0.
            if (i == 0) {
                if (downloadInfo.mState.intValue() != 5) {
                    holder.setType(1);
                } else {
                    holder.setType(2);
                }
            } else {

                if (downloadInfo.mState.intValue() == 5 && mDownloadData.get(i - 1).downloadListenerImpl.mState.intValue() != 5) {
                    holder.setType(2);
                } else {
                    holder.setType(0);
                }
            }
            // Registration happens at most once per item, since the callback is stored on the item
            // and checked here; finished items never get one.
            if (holder.mDownloadItem.callBack == null && downloadInfo.mState.intValue() != 5) {
                DownloadCallBack callBack = new DownloadCallBack(holder);
                downloadManager.registerNotify(downloadInfo, callBack);
                holder.mDownloadItem.callBack = callBack;
            }


            // Runs after refresh, so for non-video files the loaded image replaces the placeholder
            // icon refresh set.
            showListIamage(downloadInfo.fileSavePath, holder.img);


            return view;
        }

        private void showListIamage(String fileSavePath, ImageView img) {
            String uri = "file://" + fileSavePath;
            // Videos are matched with contains, not endsWith, and always show the fixed video icon
            // instead of a loaded image.
            if (fileSavePath.contains(".3gp") || fileSavePath.contains(".mp4")) {
                img.setImageResource(R.drawable.default_video_icon);
            } else {
                imageLoader.displayImage(uri, img, options);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the request code and the result code must be 100; the list then shows its loading
        // state and refreshes.
        if (requestCode == 100 && resultCode == 100) {
            mListView.onLoding();
            onRefresh();
        }
    }

    @OnClick({2131558773, 2131558775, 2131558607, 2131558608, 2131558595, 2131558594, 2131558593})
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok:
                closeDailog();
                break;
            case R.id.del:
                closeDailog();
                try {
                    // The item leaves the list only when delTask returns true, but the adapter is
                    // notified either way; a DbException is logged and the list is left as it was.
                    if (downloadManager.delTask(deleteDownloadInfo.downloadListenerImpl)) {
                        mDownloadData.remove(deleteDownloadInfo);
                    }
                    mAdapter.notifyDataSetChanged();
                } catch (DbException e) {
                    log(e.getMessage(), e.toString());
                }
                break;
            case R.id.delet_dialog:
            case R.id.delet_cancel:
                closeDailog();
                break;
            // The title bar's left text, set to Back in initView, closes the screen.
            case R.id.tv_left:
                doFinish();
                break;
        }
    }


    @Override
    public void onRefresh() {

    }

    /**
     * Holds one row's views and the item it currently shows; rows are recycled, so update swaps
     * mDownloadItem and downloadInfo in place.
     */
    public class DownloadItemViewHolder {
        @ViewInject(R.id.img)
        ImageView img;
        @ViewInject(R.id.download_label)
        TextView label;
        @ViewInject(R.id.download_state)
        TextView state;
        @ViewInject(R.id.progress_btn)
        DownloadProgressView progressBar;
        @ViewInject(R.id.hint)
        TextView hint;
        @ViewInject(R.id.all)
        TextView all;
        @ViewInject(R.id.delet)
        View delet;
        @ViewInject(R.id.up_down_btn)
        CheckBox updownBtn;

        public DownloadManager.DownloadListenerImpl downloadInfo;
        public DownloadItem mDownloadItem;

        public DownloadItemViewHolder(DownloadItem downloadItem) {
            mDownloadItem = downloadItem;
            downloadInfo = mDownloadItem.downloadListenerImpl;
        }

        /**
         * Any type other than 1 or 2 hides both the section hint and the pause-all button.
         */
        public void setType(int type) {
            switch (type) {
                default:
                    hint.setVisibility(View.GONE);
                    all.setVisibility(View.GONE);
                    break;
                case 1:
                    hint.setText(getString(R.string.downloading));
                    hint.setVisibility(View.VISIBLE);
                    all.setText(R.string.pause_all);
                    all.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    hint.setText(R.string.download_done);
                    hint.setVisibility(View.VISIBLE);
                    all.setVisibility(View.GONE);
                    break;

            }
        }

        @OnClick(2131558617)
        // 正在下载的状态按钮和已经下载完了的按钮
        public void stop(View view) {
            // The switch unboxes the Integer mState: states 0 to 2 are paused and 3 or 4 resumed,
            // and only a resume redraws the whole list. Any other value does nothing.
            switch (downloadInfo.mState) {
                case 0:
                case 1:
                case 2:
                    try {
                        downloadManager.pause(downloadInfo);
                    } catch (DbException e) {
                        LogUtils.e(e.getMessage(), e);
                    }
                    break;
                case 3:
                case 4:
                    try {
                        downloadManager.play(downloadInfo);
                    } catch (DbException e) {
                        LogUtils.e(e.getMessage(), e);
                    }
                    mAdapter.notifyDataSetChanged();
                    break;
                case 5: // 已经下载完成
                    break;
            }
        }
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @OnClick({ R.id.all, R.id.up_down_btn, R.id.delet,R.id.item })
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.all:
                    try {
                        // Pauses every task in the manager, not just this row, then redraws all
                        // rows.
                        downloadManager.pauseAll();
                        mAdapter.notifyDataSetChanged();
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.item:
                    // Tapping an unfinished row toggles its delete button. Tapping a finished row
                    // opens a video player for .3gp or .mp4 paths, a photo viewer for .jpg or
                    // .png, and nothing for other endings.
                    if(downloadInfo.mState.intValue()!=5){
                        if(delet.getVisibility()==View.VISIBLE){
                            delet.setVisibility(View.GONE);
                            mDownloadItem.isShowDele=false;
                            updownBtn.setChecked(false);
                        }else {
                            delet.setVisibility(View.VISIBLE);
                            // isShowDele is kept on the item, not the view, so refresh can restore
                            // the open delete button after the row is recycled.
                            mDownloadItem.isShowDele=true;
                            updownBtn.setChecked(true);
                            for (int i = 0; i < mDownloadData.size(); i++) {
                                DownloadItem downloadItem = mDownloadData.get(i);
                                DownloadManager.DownloadListenerImpl temp = downloadItem.downloadListenerImpl;
                                // The row's index is found by matching url. If it equals the last
                                // visible position minus one, setSelection scrolls it to the top,
                                // e.g. last visible 6 and i 5 gives setSelection(5), so the opened
                                // delete button is not cut off.
                                if (temp.url.equals(downloadInfo.url)) {
                                    if(mListView.getCount()>1){
                                        if(mListView.getLastVisiblePosition()-1==i){
                                            mListView.setSelection(i);
                                        }
                                    }

                                    break;
                                }
                            }
                        }
                    }else {
                        if(downloadInfo.fileSavePath.endsWith(".3gp") || downloadInfo.fileSavePath.endsWith(".mp4")){
                            Bundle bundle = putTitle(getString(R.string.video_play));
                            bundle.putString("path",downloadInfo.fileSavePath);
                            startActivity(VideoPlayActivity.class,bundle);
                        }else if(downloadInfo.fileSavePath.endsWith(".jpg")||downloadInfo.fileSavePath.endsWith(".png")){
                            Bundle bundle = putTitle("");
                            bundle.putString("url","file://"+downloadInfo.fileSavePath);
                            startActivity(PhotoShowActivity.class,bundle);
                        }
                    }
                    break;
                case R.id.up_down_btn:
                    // Does the same toggle and scroll as tapping an unfinished row; refresh shows
                    // this button only for finished items.
                    if(delet.getVisibility()==View.VISIBLE){
                        delet.setVisibility(View.GONE);
                        mDownloadItem.isShowDele=false;
                        updownBtn.setChecked(false);
                    }else {
                        delet.setVisibility(View.VISIBLE);
                        mDownloadItem.isShowDele=true;
                        updownBtn.setChecked(true);
                        for (int i = 0; i < mDownloadData.size(); i++) {
                            DownloadItem downloadItem = mDownloadData.get(i);
                            DownloadManager.DownloadListenerImpl temp = downloadItem.downloadListenerImpl;
                            if (temp.url.equals(downloadInfo.url)) {
                                if(mListView.getCount()>1){
                                    if(mListView.getLastVisiblePosition()-1==i){
                                        mListView.setSelection(i);
                                    }
                                }
                                break;
                            }
                        }
                    }
                    break;
                case R.id.delet:
                    // 删除
                   deleteDownloadInfo = mDownloadItem;
                    showDailog();
                    break;
            }
        }


        public void update(DownloadItem downloadItem) {
            mDownloadItem = downloadItem;
            downloadInfo = downloadItem.downloadListenerImpl;
            if (mDownloadItem.callBack != null) {
                // Repoints the item's callback to this holder, so events for the newly bound item
                // refresh this view.
                mDownloadItem.callBack.holder = this;
            }

            refresh();
        }

        /**
         * Redraws the row from downloadInfo alone, so it can be called from getView, update or any
         * callback event.
         */
        public void refresh() {
            if(mDownloadItem.isShowDele){
                delet.setVisibility(View.VISIBLE);
            }else {
                delet.setVisibility(View.GONE);
            }
            updownBtn.setChecked(mDownloadItem.isShowDele);

            label.setText(downloadInfo.fileName);
            state.setText(AppUtil.formateFileSize(downloadInfo.progress)+"/"+AppUtil.formateFileSize(downloadInfo.fileLength));
            if(downloadInfo.fileSavePath.contains(".3gp")||downloadInfo.fileSavePath.contains(".mp4")){
                img.setImageResource(R.drawable.default_video_icon);
            }else if(downloadInfo.fileSavePath.contains(".jpg")||downloadInfo.fileSavePath.contains(".png")){
                img.setImageResource(R.drawable.default_photo_icon);
            }else {
                img.setImageResource(R.drawable.default_file_icon);
            }
            progressBar.setState(downloadInfo.mState);
            // Unfinished rows show the progress bar and byte counts; finished rows show the
            // up/down button and doneTime instead.
            if (downloadInfo.mState.intValue() != 5) {
                progressBar.setVisibility(View.VISIBLE);
                if (downloadInfo.fileLength > 0) {
                    if(downloadInfo.fileLength>0 && downloadInfo.progress <= downloadInfo.fileLength){
                        // Percent uses long arithmetic before the int cast, e.g. 512 of 2048 bytes
                        // gives 25. Progress beyond the length shows 0, and a length of 0 or less
                        // leaves the bar as it was.
                        progressBar.setProgress((int) (downloadInfo.progress * 100 / downloadInfo.fileLength));
                    }else {
                        progressBar.setProgress(0);
                    }
                }
                updownBtn.setVisibility(View.GONE);
                state.setText(AppUtil.formateFileSize(downloadInfo.progress)+"/"+AppUtil.formateFileSize(downloadInfo.fileLength));
            } else {
                updownBtn.setVisibility(View.VISIBLE);
                state.setText(downloadInfo.doneTime);
            }

        }
    }

    /**
     * The manager calls into this object; holder is moved to whichever row currently shows the
     * item, and a null holder skips redraws.
     */
    public class DownloadCallBack implements IDownloadListener {

        public DownloadItemViewHolder holder;

        public DownloadCallBack(DownloadItemViewHolder holder) {
            this.holder = holder;
        }

        private void refreshListItem() {
            if (holder != null) {
                holder.refresh();
            }
        }

        @Override
        public void onFinish() {
            // 下载完成
            sort();
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onProgress(long value) {
            // Progress redraws only the bound row, avoiding a full adapter refresh on every
            // update.
            refreshListItem();
        }

        @Override
        public void onStateChange(int state) {
            refreshListItem();
        }

        @Override
        public void onError(int errorMsg) {
            refreshListItem();
            toast(R.string.download_fail);
        }

        @Override
        public int getNotifyFlags() {
            // Returns the activity's live flag, so every callback reports the same value and
            // changes with the lifecycle.
            return mGlobalDownLoadState;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws all rows when the screen returns, then restores the flag value 16.
        mAdapter.notifyDataSetChanged();
        mGlobalDownLoadState = 16;

    }

    @Override
    public void onStop() {
        super.onStop();
        mGlobalDownLoadState = 1;
    }

    @Override
    public void onDestroy() {

        // The flag is set to 0 first, then each shown download's mList is cleared before the base
        // teardown runs.
        mGlobalDownLoadState = 0;
        for (DownloadItem downloadItem : mDownloadData) {
            DownloadManager.DownloadListenerImpl downloadListenerImpl = downloadItem.downloadListenerImpl;
            downloadListenerImpl.mList.clear();
        }
        super.onDestroy();
    }


}
