/*
 * Lists firmware updates for the vehicles whose IMEIs arrive in the launching intent, downloads
 * each image on request and then opens the remote update screen. onCreate binds the views and
 * requests the list. The response handler keeps only entries that need an update, then init
 * configures the shared DownloadManager, prunes stale firmware files, attaches car names and saved
 * download records, and sorts the rows by download state. getView builds DownloadItemViewHolder
 * rows and registers a DownloadCallBack for each unfinished download; callbacks redraw their row,
 * and on finish they rerun the prune and sort and redraw the list. mDownloadData is the one list
 * shared by the adapter, the sorter and the callbacks, and mGlobalDownLoadState is the notify flag
 * every callback returns, changed on resume, stop and destroy.
 */
package com.talrator.tujun2.activity;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrator.tujun2.GlobalParams;
import com.talrator.tujun2.MainActivity;
import com.talrator.tujun2.action.ATParams;
import com.talrator.tujun2.action.Request;
import com.talrator.tujun2.base.BaseActivity;
import com.talrator.tujun2.download.DownLoadXUtilImpl;
import com.talrator.tujun2.download.DownloadManager;
import com.talrator.tujun2.download.IDownloadListener;
import com.talrator.tujun2.modle.FirmwareDownloadItem;
import com.talrator.tujun2.protocol.ObjectHttpResponseHandler;
import com.talrator.tujun2.util.AppUtil;
import com.talrator.tujun2.util.C;
import com.talrator.tujun2.util.FileUtil;
import com.talrator.tujun2.util.NetUtil;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@ContentView(R.layout.download_list_activity)
public class DownloadFirmwareListActivity extends BaseActivity implements
		PullDownListView.OnRefreshListener, View.OnClickListener {
	@ViewInject(R.id.list)
	PullDownListView mListView;
	DownloadListAdapter mAdapter;
	/**
	 * Returned by every DownloadCallBack from getNotifyFlags. onResume sets it to 16, onStop to 1
	 * and onDestroy to 0, so the value given to the download manager follows the activity
	 * lifecycle.
	 */
	private int mGlobalDownLoadState = 16;
	/**
	 * Filled only by the list response and then reordered in place by sort. The adapter reads it
	 * directly, so any change needs notifyDataSetChanged before it shows.
	 */
	private List<FirmwareDownloadItem> mDownloadData = new ArrayList<FirmwareDownloadItem>();
	private DownloadManager downloadManager;

	Animation animationIn;
	Animation animationOut;
	@ViewInject(R.id.delet_dialog)
	ViewGroup mDialog;
	AlertDialog mDeleteDialog;
	/**
	 * Set when a row's delete button is pressed, and read when the confirm button in the delete
	 * overlay is clicked.
	 */
	FirmwareDownloadItem deleteDownloadInfo;
	private ATParams.Car mSelectCar;

	/**
	 * Shared by the mobile-network warning and the download-finished prompt. Each new row holder
	 * replaces it.
	 */
	private AlertDialog mDownloadDialog;

	private String imeis = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getExtras() must be non-null, so the caller has to pass an "imeis" extra; the value is
		// sent unchanged in the list request.
		imeis = getIntent().getExtras().getString("imeis");
		// Views must be bound before getData runs, because getData hides the list and its response
		// fills the adapter created here.
		initView();
		getData();
	}

	private ObjectHttpResponseHandler myObjectHttpResponseHandler = new ObjectHttpResponseHandler<ATParams.BaseBean<List<FirmwareDownloadItem>>>() {
		@Override
		public void onSuccess(ATParams.BaseBean<List<FirmwareDownloadItem>> listBaseBean) {
			mListView.setVisibility(View.VISIBLE);
			// Only a code of 0 replaces the data. Any other code keeps the previous rows, and the
			// list becomes visible either way.
			if(listBaseBean.code == 0){
				mDownloadData.clear();
				mDownloadData.addAll(listBaseBean.data);
				// Iterates the response's own list while removing from mDownloadData, so the copy
				// can shrink without disturbing the loop. For example, three items where only the
				// second needs an update leave one row.
				for(FirmwareDownloadItem vItem : listBaseBean.data){
					if(!vItem.needUpdateVersion){
						mDownloadData.remove(vItem);
					}
				}
				// init runs even when no items remain; sort then shows a toast and closes the
				// activity.
				init();
			}
		}

		@Override
		public void onFailure(int statusCode, String rsp, Throwable throwable) {
			mListView.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Hides the list until the handler answers. It is also called after a delete, to reload the
	 * list from the server.
	 */
	private void getData(){
		mListView.setVisibility(View.GONE);
		Request.getFirwareList(this, imeis, myObjectHttpResponseHandler);
	}

	private void init() {
		   // The manager is a shared instance, so the downloader class and save folder are set on
		   // every load, before any record lookup.
		   downloadManager = DownloadManager.getIntance();
	        downloadManager.setDownloader(DownLoadXUtilImpl.class);
	        downloadManager.setSaveFolder(C.invariant.DOWNLOAD_DIR + "firmware/");
	        iniFirDownload();
	        sort();
	}

	/**
	 * Also called from DownloadCallBack.onFinish, so it must tolerate running again on items
	 * already prepared; it recomputes names and reloads records each time.
	 */
	private void iniFirDownload(){
		 for (FirmwareDownloadItem item : mDownloadData) {
	        	item.fileName = item.mcType + "@" + item.lastVersion;
	        	//防止同一辆车升级过多个版本下载的文件，只保留新文件
				File vFile=new File(C.invariant.DOWNLOAD_DIR + "firmware/");
	    		// Creates the folder when it is missing, so listFiles below has a directory to
	    		// read.
	    		if (!vFile.exists()&&!vFile.isDirectory()) {  
	    			vFile.mkdir();  
	    		}
				File[] files = vFile.listFiles();

	    		if(files.length>0){
	    			for(File file:files){
	    				if (file!=null) {
	    					String filename = file.getName();
	    					if(filename.split("@")[0].equals(item.mcType)&&!filename.split("@")[1].startsWith(item.lastVersion)){
	    						FileUtil.deleteFile(file);
	    					}
	    				}
	    			}
	    		}
	        	// Scans every known car; the last car with a matching IMEI supplies the plate
	        	// shown as the row label.
	        	for (ATParams.Car car : GlobalParams.instance.mAllCarList) {
					if(item.imei.equals(car.imei)){
						item.carName =  car.plateNum;
					}
				}
	            // Looks up any saved download record by URL, so a row shows progress made earlier.
	            item.downloadListenerImpl = downloadManager.getDownloadInfo(item.filePath);
	            if(item.downloadListenerImpl != null){
	            	  File vFileSave = new File(item.downloadListenerImpl.fileSavePath);
	            	  // A record whose saved file is gone is deleted and cleared, so the row
	            	  // returns to its not-downloaded look. If the delete throws, the record is
	            	  // kept.
	            	  if(!vFileSave.exists()){
	            		  try {
	            			  downloadManager.delTask(item.downloadListenerImpl);
	            			  item.downloadListenerImpl = null;
						} catch (DbException e) {
							e.printStackTrace();
						}
	            	  }
	              }
	        }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first dismisses the delete overlay when it is visible, and only otherwise falls
		// through to normal back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && mDialog.getVisibility() == View.VISIBLE) {
			closeDailog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showDailog() {
		mDialog.setVisibility(View.VISIBLE);
		// Child 1 of the overlay is the animated panel. The overlay itself is hidden only when
		// animationOut ends.
		mDialog.getChildAt(1).startAnimation(animationIn);
	}

	private void closeDailog() {
		// Leaves the overlay visible for now; the listener set in initView hides it when the out
		// animation ends.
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
				mDialog.setVisibility(View.GONE);
			}
		});

		titleBarModle.setLeftText(R.string.back);
		mAdapter = new DownloadListAdapter(this);
		mListView.setAdapter(mAdapter);
		// Clicks inside a row are handled by DownloadItemViewHolder's own bindings, so this
		// listener does nothing.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
			}
		});
	}

	private void sort(){
		// An empty list means no vehicle needs an update, so the user is told and the screen
		// closes.
		if(mDownloadData.size() == 0){
			toast(R.string.not_update);
			finish();
		}else{
			// Sorts rows by download state in ascending order, with a missing record counted as 3.
			// Collections.sort is stable, so rows with equal states keep server order; states 1,
			// none and 5 stay in that order.
			SortComparator comp=new SortComparator(); 
			Collections.sort(mDownloadData, comp);
		}	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
										Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a result whose request and response codes are both 100 triggers the reload path.
		if (requestCode == 100 && resultCode == 100) {
			mListView.onLoding();
			onRefresh();
		}
	}

	/**
	 * 下载集合的适配器
	 */
	private class DownloadListAdapter extends BaseAdapter {
		private final Context mContext;

		private DownloadListAdapter(Context context) {
			this.mContext = context;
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

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			FirmwareDownloadItem vDownloadItem = (FirmwareDownloadItem) getItem(i);
			DownloadManager.DownloadListenerImpl downloadInfo = vDownloadItem.downloadListenerImpl;
			DownloadItemViewHolder holder;
			// A fresh row gets a new holder bound to this item. A recycled row re-points its
			// existing holder at the item through update.
			if (view == null) {
				view = getLayout(R.layout.update_firmware_item);
				holder = new DownloadItemViewHolder(vDownloadItem);
				ViewUtils.inject(holder, view);
				view.setTag(holder);
				  // Points the item's existing callback at the new holder, so progress events
				  // redraw the visible row.
				  if (holder.mDownloadItem.callBack != null) {
		                holder.mDownloadItem.callBack.holder = holder;
		            }
				  holder.refresh();
			} else {
				holder = (DownloadItemViewHolder) view.getTag();
				holder.update(vDownloadItem);
			}
			// The first row always shows a hint. A later row shows the done hint only when it is
			// the first state-5 row after a row that is not in state 5. For example, states 1, 3,
			// 5, 5 give types 1, 0, 2, 0.
			if (i == 0) {
				if(downloadInfo != null && downloadInfo.mState == 5){
					holder.setType(2);
				}else{
					holder.setType(1);
				}
			} else {
				if(downloadInfo != null && downloadInfo.mState == 5 && (mDownloadData.get(i - 1).downloadListenerImpl == null || mDownloadData.get(i -1).downloadListenerImpl.mState != 5)){
					holder.setType(2);
				}else{
					holder.setType(0);
				}
			}
			// Registers one callback per item, and only while its download is unfinished. The
			// callback is stored on the item, so later getView calls skip registering it again.
			if(downloadInfo != null && holder.mDownloadItem.callBack == null &&
					downloadInfo.mState != 5){
				DownloadCallBack callBack = new DownloadCallBack(holder);
				downloadManager.registerNotify(downloadInfo, callBack);
				holder.mDownloadItem.callBack = callBack;
			}

			holder.img.setImageResource(R.drawable.default_file_icon);
			return view;
		}
	}

	public class DownloadCallBack implements IDownloadListener {
		public DownloadItemViewHolder holder;
		// The item this callback was registered for; a recycled holder may show another one.
		private FirmwareDownloadItem mDownloadItem;

		public DownloadCallBack(DownloadItemViewHolder holder) {
			this.holder = holder;
			this.mDownloadItem = holder.mDownloadItem;
		}

		@Override
		public int getNotifyFlags() {
			return mGlobalDownLoadState;
		}

		private void refreshListItem() {
			if (holder != null) {
				holder.refresh();
			}
		}

		@Override
		public void onFinish() {
			// When the finished length matches the item's expected size, the user is prompted to
			// go to remote sync. A mismatch deletes the download record instead.
			if(mDownloadItem.fileSize == mDownloadItem.downloadListenerImpl.fileLength){
				// The check keeps a single prompt on screen when the dialog is already showing.
				if(!mDownloadDialog.isShowing()){
					mDownloadDialog.setDIYMsg(getString(R.string.firmwarelist_finish_doalig));
					mDownloadDialog.setOkOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mDownloadDialog.dismiss();
							goToRemoteSync(GlobalParams.instance.getCarforimei(mDownloadItem.imei));
						}
					});
					mDownloadDialog.show();
				}
			}else{
				try {
					DownloadManager.getIntance().delTask(mDownloadItem.downloadListenerImpl);
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
			// Rebuilds records and order after completion, then redraws. If the record was
			// deleted, the row shows as not downloaded again.
			iniFirDownload();
			sort();
			mAdapter.notifyDataSetChanged();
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
			toast(R.string.download_fail);
		}
	}

	public class DownloadItemViewHolder {
		/**
		 * Reassigned through update when a recycled row is bound to another item.
		 */
		public FirmwareDownloadItem mDownloadItem;
		public DownloadManager.DownloadListenerImpl downloadInfo;

		@ViewInject(R.id.hint)
		TextView hint;
		@ViewInject(R.id.all)
		TextView all;
		@ViewInject(R.id.img)
		ImageView img;
		@ViewInject(R.id.up_down_btn)
		CheckBox updownBtn;
		@ViewInject(R.id.download_label)
		TextView label;
		@ViewInject(R.id.download_state)
		TextView state;
		@ViewInject(R.id.progress_btn)
		DownloadProgressView progressBar;
		@ViewInject(R.id.delet)
		View delet;
		@ViewInject(R.id.update)
		View update;
		@ViewInject(R.id.ll_update_detail)
		LinearLayout updateDetail;

		public DownloadItemViewHolder(
				FirmwareDownloadItem pDownloadItem) {
			mDownloadItem = pDownloadItem;
			// A snapshot of the item's record. It changes only through update, which getView calls
			// for recycled rows.
			downloadInfo = pDownloadItem.downloadListenerImpl;
			// mDownloadDialog is one activity-wide field, replaced each time a holder is created.
			// The most recently created holder's dialog is the one shown.
			mDownloadDialog = new AlertDialog(DownloadFirmwareListActivity.this)
					.createAlert();
		}

		/**
		 * 设置item上的提示
		 *
		 * @param type
		 *            0: 不显示内容 1 :正在下载 2
		 *            :下载完成
		 */
		public void setType(int type) {
			switch (type) {
				case 1:
					hint.setText(getString(R.string.downloading));
					hint.setVisibility(View.VISIBLE);
					break;
				case 2:
					hint.setText(R.string.download_done);
					hint.setVisibility(View.VISIBLE);
					break;
				default:
					hint.setVisibility(View.GONE);
					break;
			}
		}

		@OnClick(R.id.progress_btn)
		public void stop(View view) {
			// A missing record is treated as state 3, so the first tap starts a download. States 0
			// to 2 pause, 3 and 4 start or resume, and any other state is ignored.
			int state = downloadInfo == null ? 3
					: downloadInfo.mState;
			switch (state) {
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
						// On Wi-Fi the download starts at once. On any other network the shared
						// dialog asks first and starts the download on OK.
						if (NetUtil.getNetworkState(DownloadFirmwareListActivity.this) == NetUtil.NETWORK_WIFI) {
							firmwareDownload();
						} else {
							mDownloadDialog.setDIYMsg(getString(R.string.firmwarelist_net_doalig));
							mDownloadDialog.setOkOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									try {
										mDownloadDialog.dismiss();
										firmwareDownload();
									} catch (DbException e) {
										e.printStackTrace();
									}
								}
							});
							mDownloadDialog.show();
						}
					} catch (DbException e) {
						LogUtils.e(e.getMessage(), e);
					}
					// Runs immediately, before the confirm dialog is answered.
					mAdapter.notifyDataSetChanged();
					break;
			}
		}

		/**
		 * 添加下载任务 并开始下载
		 * @throws DbException
		 */
		private void firmwareDownload() throws DbException {
			// With no record yet, a new task is added only if free space exceeds the expected
			// size; otherwise a task the manager already has for this URL is resumed.
			if(downloadInfo == null){
				if (!downloadManager.isExist(mDownloadItem.filePath)) {
					if ( AppUtil.getSDFreeSize() > mDownloadItem.fileSize) {
						downloadManager.addTask(mDownloadItem.fileName, mDownloadItem.filePath, mDownloadItem.fileSize, "undownload");
					}else{
						toast(R.string.sdcard_not_enough_space);
					}
				} else {
					downloadManager.play(downloadManager.getDownloadInfo(mDownloadItem.filePath));
				}
				// Fetched after either branch, including a failed space check, so the item holds
				// whatever record the manager has for the URL.
				mDownloadItem.downloadListenerImpl = downloadManager.getDownloadInfo(mDownloadItem.filePath);
				mAdapter.notifyDataSetChanged();
			}else{
				downloadManager.play(downloadInfo);
			}
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@OnClick({ R.id.all, R.id.item, R.id.up_down_btn,R.id.delet, R.id.update })
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.all:
					try {
						// Pauses every task in the manager, not just this row's.
						downloadManager.pauseAll();
						mAdapter.notifyDataSetChanged();
					} catch (DbException e) {
						e.printStackTrace();
					}
					break;
				case R.id.item:
					// The row body toggles details only once a record exists, while the arrow
					// button below toggles in every case.
					if(downloadInfo != null){
						if(updateDetail.getVisibility() == View.VISIBLE){
							updateDetail.setVisibility(View.GONE);
							// isShowDele keeps the expanded state on the item, so refresh restores
							// it when the row is redrawn.
							mDownloadItem.isShowDele = false;
							updownBtn.setChecked(false);
						}else{
							updateDetail.setVisibility(View.VISIBLE);
							mDownloadItem.isShowDele = true;
							updownBtn.setChecked(true);
						}
					}
					break;
				case R.id.up_down_btn:
					if(updateDetail.getVisibility() == View.VISIBLE){
						updateDetail.setVisibility(View.GONE);
						mDownloadItem.isShowDele = false;
						updownBtn.setChecked(false);
					}else{
						updateDetail.setVisibility(View.VISIBLE);
						mDownloadItem.isShowDele = true;
						updownBtn.setChecked(true);
					}
					break;
				case R.id.delet:
					// Remembers this item, so the delete overlay's confirm button knows what to
					// remove.
					deleteDownloadInfo = mDownloadItem;
					showDailog();
					break;
				case R.id.update:
					// Only a record in state 5 opens remote sync. A record in state 3 gets one
					// toast, and every other case gets another.
					if(mDownloadItem.downloadListenerImpl != null && mDownloadItem.downloadListenerImpl.mState == 5){
						goToRemoteSync(GlobalParams.instance.getCarforimei(mDownloadItem.imei));
					}else if(mDownloadItem.downloadListenerImpl != null && mDownloadItem.downloadListenerImpl.mState == 3){
						toast(R.string.firmwarelist_not_download_finish);
					}else{
						toast(R.string.download_not_done);
					}
					break;
			}
		}

		/**
		 * Rebinds a recycled holder: it swaps the item and record, points the item's callback at
		 * this holder, and redraws.
		 */
		public void update(FirmwareDownloadItem pDownloadInfo) {
			mDownloadItem = pDownloadInfo;
			downloadInfo = pDownloadInfo.downloadListenerImpl;
			if (mDownloadItem.callBack != null) {
				mDownloadItem.callBack.holder = this;
			}
			refresh();
		}

		public void refresh() {

			if(mDownloadItem.isShowDele){
				updateDetail.setVisibility(View.VISIBLE);
			}else{
				updateDetail.setVisibility(View.GONE);
			}
			updownBtn.setChecked(mDownloadItem.isShowDele);
			label.setText(mDownloadItem.carName);
			img.setImageResource(R.drawable.default_file_icon);
			// Rows with a record show progress and sizes. Rows without one show the not-downloaded
			// text and an empty bar in state 3, matching the state stop() assumes.
			if (downloadInfo != null) {
				state.setText(AppUtil
						.formateFileSize(downloadInfo.progress)
						+ "/"
						+ AppUtil.formateFileSize(downloadInfo.fileLength));
				progressBar.setState(downloadInfo.mState);
				if (downloadInfo.mState != 5) {
					progressBar.setVisibility(View.VISIBLE);
					// A percentage is shown only when the length is known and progress does not
					// exceed it; for example, 512 of 2048 bytes gives 25, computed in long before
					// the int cast. Otherwise the bar shows 0.
					if (downloadInfo.fileLength > 0
							&& downloadInfo.progress <= downloadInfo.fileLength) {
						progressBar
								.setProgress((int) (100 * downloadInfo.progress / downloadInfo.fileLength));
					} else {
						progressBar.setProgress(0);
					}
					updownBtn.setVisibility(View.GONE);
					state.setText(AppUtil.formateFileSize(downloadInfo.progress) + "/" + AppUtil.formateFileSize(downloadInfo.fileLength));

				} else {
					// Rows in state 5 show the expand button and the completion time in place of
					// the sizes.
					updownBtn.setVisibility(View.VISIBLE);
					state.setText(downloadInfo.doneTime);
				}
			} else {
				state.setText(getString(R.string.firmwarelist_not_download));
				updownBtn.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(0);
				progressBar.setState(3);
			}
		}
	}

	class SortComparator implements Comparator<FirmwareDownloadItem> {
		public int compare(FirmwareDownloadItem o1, FirmwareDownloadItem o2) {
			Integer value1 = 0;
			Integer value2 = 0;
			value1 = o1.downloadListenerImpl == null ? 3 : o1.downloadListenerImpl.mState;
			value2 = o2.downloadListenerImpl == null ? 3 : o2.downloadListenerImpl.mState;
			return value1.compareTo(value2);
		}
	}


	/**
	 * The annotation lists raw resource ids. The switch below matches named ids and ignores any
	 * others.
	 */
	@OnClick({2131558773, 2131558775, 2131558607, 2131558608, 2131558595, 2131558594, 2131558593})
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.del:
				closeDailog();
				try {
					// Deletes the selected item's task, drops the row locally, then reloads from
					// the server. If the delete throws, it is logged and the row stays.
					downloadManager.delTask(deleteDownloadInfo.downloadListenerImpl);
					mDownloadData.remove(deleteDownloadInfo);
					getData();
					mAdapter.notifyDataSetChanged();
				} catch (DbException e) {
					log(e.getMessage(), e.toString());
				}
				break;
			case R.id.delet_dialog:
			case R.id.delet_cancel:
				closeDailog();
				break;
			case R.id.tv_left:
				// The left title text, set to the back label in initView, closes the screen.
				doFinish();
				break;
			case R.id.ok:
				closeDailog();
				break;
			default:
				break;
		}
	}

	/**
	 * 跳转到远程更新界面
	 */
	public void goToRemoteSync(ATParams.Car mSelectCar) {
		// mSelectCar must be non-null, since its imei is read. The method resets the video
		// screen's login flag and makes the car current and default before opening MainActivity
		// with type 2.
		OnlineVideoActivity.isLogin = false;
		GlobalParams.instance.car = mSelectCar;
		GlobalParams.instance.setDefCar(mSelectCar.imei);
		GlobalParams.instance.has_support_fir_port = false;
		Intent vIntent = new Intent(this,MainActivity.class);
		vIntent.putExtra("type",2);
		startActivity(vIntent);
	}
	
	   private boolean isForeground(Context context, String className) {  
	        // Compares the top activity of the most recent task with the given class name. A null
	        // context, an empty name or no task gives false.
	        if (context == null || TextUtils.isEmpty(className))  
	            return false;  
	        ActivityManager am = (ActivityManager) context  
	                .getSystemService(Context.ACTIVITY_SERVICE);  
	        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);  
	        if (list != null && list.size() > 0) {  
	            ComponentName cpn = list.get(0).topActivity;  
	            if (className.equals(cpn.getClassName()))  
	                return true;  
	        }  
	  
	        return false;  
	    }  
	


	@Override
	public void onRefresh() {
	}

	@Override
	public void onResume() {
		super.onResume();
		// The adapter exists only after onCreate. Redrawing here shows any progress made while the
		// screen was stopped.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
			mGlobalDownLoadState = 16;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		mGlobalDownLoadState = 1;
	}

	@Override
	public void onDestroy() {
		// Zeroes the notify flag, then empties each record's mList before the activity goes away.
		mGlobalDownLoadState = 0;
		if(mDownloadData != null && mDownloadData.size() > 0){
			for(FirmwareDownloadItem vDownloadItem : mDownloadData){
				if(vDownloadItem.downloadListenerImpl != null){
					vDownloadItem.downloadListenerImpl.mList.clear();
				}
			}
		}
		super.onDestroy();
	}
}
