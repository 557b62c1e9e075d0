/*
 * Browses and manages the photo or video folders of a remote device over FTP, showing them as a
 * pull-to-refresh list with per-file download and delete actions. A root instance first asks the
 * shared `GlobalParams.instance.mSync` link to connect. When `notify` receives the first UDP
 * reply, it stores the FTP server address and port in `FTPManager2` and loads the folder. Each
 * load runs on a worker thread that logs in, changes directory, lists files and logs out, then
 * posts the UI update through `hRemote`. Loading the internal card's root folder also queues the
 * matching folder on the external card, and its entries are appended to the same list. Opening a
 * subfolder pushes a new instance onto the back stack, with that folder's path as both the
 * fragment tag and the back stack name.
 */
package com.talrator.tujun2.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrator.tujun2.AutoSyncFile;
import com.talrator.tujun2.GlobalParams;
import com.talrator.tujun2.MainActivity;
import com.talrator.tujun2.activity.DownloadListActivity;
import com.talrator.tujun2.adapter.BluetoothListAdapter;
import com.talrator.tujun2.base.BaseFragment;
import com.talrator.tujun2.ble.Bluetooth.OnScanDevice;
import com.talrator.tujun2.download.DownLoadFTPImpl;
import com.talrator.tujun2.download.DownloadManager;
import com.talrator.tujun2.ftp.FTPManager2;
import com.talrator.tujun2.modle.BluetoothDeviceModel;
import com.talrator.tujun2.util.AppUtil;
import com.talrator.tujun2.util.C;
import com.talrator.tujun2.util.DateUtils;
import com.talrator.tujun2.util.LogUtil;
import com.talrator.tujun2.view.PullDownListView;
import com.talrator.tujun2.view.PullDownListView.OnRefreshListener;
import com.talrator.tujun2.view.TitleBarView;
import com.fennovel.anbeisi.R;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPFile;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as the sync callback in `onActivityCreated`, so connection progress arrives through
 * `notify`. The title bar and delete dialog route their clicks through `onClick`.
 */
public class RemoteSyncFragment extends BaseFragment implements OnClickListener,AutoSyncFile.IAutoSyncFileCallback{

	View view;
	/**
	 * Message codes for `RemoteHandler`, which turns each one into a load of the same folder under
	 * `OUTDIR`.
	 */
	private static final int MSG_GET_OUTDIR_VIDEO = 0;
	private static final int MSG_GET_OUTDIR_PHOTO = 1;
	
	/**
	 * Device-side prefixes for the external (`OUTDIR`) and internal (`INDIR`) storage roots.
	 * Folder paths are built as a prefix plus `VIDEO` or `PHOTO`.
	 */
	private static final String OUTDIR="/mnt/sdcard2";
	private static final String INDIR="/mnt/sdcard";
	public static final String VIDEO_C5="/CarRecorder/GENERAL";
	public static final String PHOTO_C5="/CarRecorder/PHOTO";
	
	public static final String VIDEO_C2="/Remote/VIDEO";
	public static final String PHOTO_C2="/Remote/PHOTO";
	
	public static final String VIDEO_C6="/HDIT/Remote/VIDEO";
	public static final String PHOTO_C6="/HDIT/Remote/PHOTO";
	/**
	 * Root folder suffixes for the listing, used to prefix the incoming dir, to detect a root in
	 * `isRoot`, and to pick the title in `getRootName`.
	 */
	public static String PHOTO="/HDIT/Remote/PHOTO";
	public static String VIDEO="/HDIT/Remote/VIDEO";

	private ListAdapter mAdapter;
	private PullDownListView file_list_view;
	private TextView error_tips;
	private MainActivity mainActivity;
	
	/**
	 * Result codes from `login`. Callers treat any negative value as failure.
	 */
	final int FTP_CONN_FAILURE = -10011;
	final int FTP_LOGIN_FAILURE = -10012;
	final int FTP_LOGIN_SUCCESS=0;
	
	private Dialog bluetoothDialog;
	private Dialog delDialog;
	private TextView textView1=null;
	private TextView rate_cancel_txt=null;
	private FTPManager2 ftpManager=null;
	private BluetoothListAdapter blueApdater=null;
	private DownloadManager mDownloadManager = DownloadManager.getIntance();
	/**
	 * Set once the Bluetooth link reaches pairing or connection, so a later search-finished event
	 * does not report failure.
	 */
	boolean isFinishDiscovery=false;
	
	private String getRootName()
	{
		// Any path containing the photo suffix gets the photo title, and every other path gets the
		// video title, including subfolders and "/".
		return dir.contains(PHOTO)?getString(R.string.photo):getString(R.string.video);
	}
	//接收删除命令广播
	private MyBroadcast receiver=null;
	/**
	 * Local broadcast action whose `fileName` and `fileType` extras ask this fragment to delete a
	 * remote file.
	 */
	final static public String ftpAction="com.talrator.tujun2.FTP_CONN_ACTION";
	StringBuffer shn=new StringBuffer();
	/**
	 * Called from `onActivityCreated` and paired with `unregisterBroad` in `onDestroy`, so the
	 * receiver lives from view creation to fragment destruction.
	 */
	private void registerBroad(){
		receiver =new MyBroadcast();
		IntentFilter filter=new IntentFilter();
		filter.addAction(ftpAction);
		LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter);
	}
	
	private void unregisterBroad(){
		if(receiver!=null)
		{
			LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ftpManager=FTPManager2.getInstance();
		// `mainActivity` is already set here because `onAttach` runs before `onCreate`.
		mainActivity.isClickMenu=false;
	}
	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// If the host is not a `MainActivity`, `mainActivity` stays null, and the later title,
		// dialog and fragment-manager calls depend on it.
		if (activity instanceof MainActivity) {
			mainActivity = (MainActivity) activity;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState){
	    
		return inflater.inflate(R.layout.remote_file_sync_frg, container, false);
	}
	   
	    @Override
	    @SuppressLint("NewApi") 
	    public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);	    
	        // Takes over the shared sync callback, so only the fragment that last ran this step
	        // receives link events.
	        GlobalParams.instance.mSync.setCallback(this);
	        registerBroad();
	        // The "dir" argument defaults to "/". A bare root suffix is made absolute on the
	        // internal card, for example "/HDIT/Remote/PHOTO" becomes
	        // "/mnt/sdcard/HDIT/Remote/PHOTO". Subfolder paths from item clicks are already
	        // absolute.
	        dir = getArguments().getString("dir","/");
	        
	        if(dir.equals(PHOTO)||dir.equals(VIDEO)){
	        	dir=INDIR+dir;
	        	log("dir:"+dir);
	        }  
	        
	        log("onActivityCreated: "+dir);
	       
	        // View setup must come before `initFtp`, because load callbacks write to
	        // `file_list_view` and `error_tips`.
	        initView();
	        initialTitle();
	        initFtp();
	    }
	    
	
	    private void initialTitle() {
	        // The title bar belongs to the activity and is shared by every stacked instance, so it
	        // is reconfigured each time this fragment becomes visible.
	        titleBarModle=(TitleBarView)mainActivity.findViewById(R.id.titlebar);
	        titleBarModle.setTitleText(getRootName());
	        titleBarModle.setRightText(R.string.transmit_list);
	    	titleBarModle.setLeftText(R.string.back);
	    	titleBarModle.setLeftTextClickListener(this);
	    	titleBarModle.setRightTextClickListener(this);
		}
	
	private void initView(){
		blueApdater=new BluetoothListAdapter(mainActivity);
		mAdapter = new ListAdapter(getActivity());
		file_list_view = (PullDownListView) getView().findViewById(R.id.file_list_view);
		file_list_view.setAdapter(mAdapter);
		file_list_view.setonRefreshListener(new OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// A pull-down reloads the current folder without reconnecting the sync link.
				changeDirDown(dir);
			}
		});
		
		file_list_view.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A folder opens a new instance on top of this one. Its path is used as both the
				// tag and the back stack name, which `backPress` relies on to find the fragment
				// underneath.
				FileBean bean = (FileBean)parent.getItemAtPosition(position);
				if(bean.fileInfo.getType()==FTPFile.TYPE_DIRECTORY)
				{
					FragmentTransaction ft = mainActivity.getFmgr().beginTransaction();
					RemoteSyncFragment sycn = new RemoteSyncFragment();
					Bundle b = new Bundle();
					b.putString("dir", bean.absPath);
					sycn.setArguments(b);
					ft.add(R.id.fragmentRoot,sycn,bean.absPath);
					ft.addToBackStack(bean.absPath);
					ft.commit();
				}else
				{
					// Tapping a file toggles its action row (download and delete); `filterFile`
					// reads `isopen` during the redraw.
					if(bean.isopen)
					{
						bean.isopen=false;
					}else
					{
						bean.isopen=true;
					}
					mAdapter.notifyDataSetChanged();
				}
			}
		});
		
		error_tips=(TextView) getView().findViewById(R.id.error_tips);
		error_tips.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Tapping the error text restarts the whole connection sequence, not just the
				// folder load.
				error_tips.setVisibility(View.GONE);
				startSync();
			} 
		});
	}

	private  boolean isRoot(){
		// Root instances end with a folder suffix, for example "/mnt/sdcard/HDIT/Remote/VIDEO".
		// Subfolders such as ".../VIDEO/2020" do not match.
		return dir.endsWith(PHOTO)||dir.endsWith(VIDEO);
	}
	private void initFtp(){
		// Only a root instance needs the sync link, which supplies the server address. Subfolder
		// instances reuse the address already stored in `FTPManager2` and list directly.
		if(isRoot()){
			startSync();
		}else{
			changeDirDown(dir);
		}
	}

	private void backPress()
	{
		// After popping, the fragment whose tag equals the new top back stack name is told it is
		// visible again, so it can restore the shared title bar.
		mainActivity.getFmgr().popBackStackImmediate();
		mainActivity.getFmgr().findFragmentByTag(mainActivity.getFmgr().getBackStackEntryAt(mainActivity.getFmgr().getBackStackEntryCount()-1).getName()).onHiddenChanged(false);
	}

	/**
	 * Target of the pending delete, recorded by a row's delete button and consumed when the
	 * confirm button reaches `onClick`.
	 */
	private String filename="";
	private int filetype=-1;
	
	private void startSync(){
		// Re-arms the first-UDP-reply handling in `notify` and stops any running `timer` loop
		// before a new attempt.
		isFinishDiscovery=false;
		mainActivity.firstSucc=true;
		isTimeOut = false;
		// If the sync cannot start, the user is asked to turn on Wi-Fi and no progress dialog is
		// shown.
		if (GlobalParams.instance.mSync.startSyncForAp(GlobalParams.instance.getDefCarIMEI()))
			showProgressDialog(getString(R.string.connecting));
		else
			toast(R.string.open_wifi);
	}
	
	/**
	 * Returns the connected state of the Wi-Fi network info reported by `ConnectivityManager`.
	 */
	public static boolean isWifiConnected(Context context){
	    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    if (wifiNetworkInfo.isConnected()) {
	        return true;
	    }
	    return false;
	}
	
	private void stopSync() {
		GlobalParams.instance.mSync.cancel();
	}
	
	private String startToSync()	{
		// An empty MAC means no default device is stored. In that case the device picker is shown
		// and filled with bonded and discovered devices through the scan listener; otherwise the
		// stored device is connected directly.
		String mac = GlobalParams.instance.mSync.checkDefDev();
		if (mac.equals("")) {
			showBlueOptDialog();
			LogUtil.log("mac is null");
			GlobalParams.instance.mSync.setDiscoveryListener(new OnScanDevice() {						
				@Override
				public void onScan(BluetoothDevice device, Object... obj) {
					if(blueApdater != null) {
						BluetoothDeviceModel blueDev = new BluetoothDeviceModel();
						blueDev.bluetoothMac = device.getAddress();
						blueDev.bluetoothName = device.getName();
						LogUtil.log("name="+blueDev.bluetoothName);
						blueApdater.addItem(blueDev);
					}
				}
			});
			GlobalParams.instance.mSync.getBondDev();
			GlobalParams.instance.mSync.startDiscovery();
		} else {
			LogUtil.log("mac is ok");
			GlobalParams.instance.mSync.connect(mac);
		}
		// Always returns null; the result comes back through `notify`.
		return null;
	}
	
	private void hideView(){
		// Hides both the list and the error text while a connection attempt is in progress.
		file_list_view.setVisibility(View.GONE);
		error_tips.setVisibility(View.GONE);
		error_tips.setText("");
	}
	
	
	private void closeDialog(){
		closeProgressDialog();
	}
	private void showDialog(){
		showProgressDialog(R.string.loading_data, true);
	}


	private void loaderCompleted(){
		// Ends the pull-to-refresh animation only if a refresh gesture started this load.
		if(file_list_view!=null){
			LogUtil.log("loaderCompleted");
			if(file_list_view.isLoading())
			file_list_view.onRefreshComplete();
		}

	}

	private String dir="";
	private String path="";
	// set by the load that found its folder missing on the device; showTips reads it on the main thread
	private boolean dirMissing=false;
	/**
	 * Used after a delete: it always replaces the adapter contents with one folder's listing. A
	 * null `files` array shows the error text and an empty list.
	 */
	private void handlerData(final FTPFile[] files,String currentPath){
		final List<FileBean> list=new ArrayList<FileBean>();
		boolean isOk=true;
		if(files!=null){
			for (int i = 0; i < files.length; i++) {
				FileBean bean=new FileBean();
				bean.fileInfo=files[i];
				// The FTP root "/" becomes "" so children are "/name" rather than "//name".
				if(currentPath.equals("/"))
					currentPath="";
				bean.absPath=currentPath+"/"+bean.fileInfo.getName();
				list.add(bean);
			}	
		}else{
			isOk=false;
		}
		final boolean success=isOk;
		hRemote.post(new Runnable() {
			
			@Override
			public void run() {
				
				closeDialog();
				loaderCompleted();
				
				if(success){
					file_list_view.setVisibility(View.VISIBLE);
					error_tips.setVisibility(View.GONE);
				}else{
					toast(R.string.ftp_get_file_list_failure);
					file_list_view.setVisibility(View.GONE);
					error_tips.setVisibility(View.VISIBLE);
				}
				mAdapter.setInitData(list,true);
			}
		});
		
	}
	
	/**
	 * Connects, then logs in, and logs out after either failure. It returns 0, `FTP_CONN_FAILURE`
	 * or `FTP_LOGIN_FAILURE`.
	 */
	private int login(FTPClient client){
		int res=FTP_LOGIN_SUCCESS;
		 
		if(!FTPManager2.connectFtp(client)){
			ftpLogOut(client);
			return FTP_CONN_FAILURE;
		}
		if(!ftpManager.loginFtp(client)){
			ftpLogOut(client);
			return FTP_LOGIN_FAILURE;
		}
		return res;
	}
	
	private void ftpLogOut(FTPClient client){
		try {
			ftpManager.logout(client);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(!hidden){
			// `isClickMenu` is cleared in `onCreate` and consumed here, so a root instance
			// reconnects at most once for each time the flag is set.
			if(isRoot()&&mainActivity.isClickMenu){
				 mainActivity.isClickMenu=false;
				 initFtp();
			}
			initialTitle();
		}
		
	} 
	/**
	 * The no-argument `Handler` binds to the looper of the thread that constructs the fragment.
	 * Worker threads use it to run all UI updates there.
	 */
	private RemoteHandler hRemote=new RemoteHandler();	
	/**
	 * Runs the FTP session on a new thread. Every failure branch posts a UI update that closes the
	 * dialog and shows tips. On success it hands the listing to `handlerChangeFile`.
	 */
	private void changeDirDown(final String filePath){
		final String path=filePath;
		// Cleared before each load, so a missing-folder message only comes from the latest
		// attempt.
		dirMissing=false;
		showDialog();
		log("---> "+filePath);
		new Thread(){
			@Override
			public void run() {
				
				FTPClient client = ftpManager.getFtpClient();
				//客户端无法连接FTP服务器
				final int res=login(client);
				// Login failed; `login` has already logged out, so only the UI needs to be
				// updated.
				if(res<0){
					
					hRemote.post(new Runnable() {
						
						@Override
						public void run() {
							closeDialog();
							loaderCompleted();
							showTips();
							toast(R.string.ftp_open_file_failure);
						}
					});
				}else{
					// A missing folder is reported through `dirMissing`, so `showTips` can show
					// "not exist" instead of a connection error.
					if(!ftpManager.isDirExist(client, path)){
						dirMissing=true;
						ftpLogOut(client);
						hRemote.post(new Runnable() {
							
							@Override
							public void run() {
								closeDialog();
								loaderCompleted();
								showTips();//文件夹不存在
							}
						});
					}else{
						if(!ftpManager.changeDirectory(client,path)){
							ftpLogOut(client);
							hRemote.post(new Runnable() {
								
								@Override
								public void run() {
									closeDialog();
									loaderCompleted();
									showTips();
									toast(R.string.ftp_open_file_failure);
								}
							});
						}else{//指定文件路径访问成功
							String currentPath=ftpManager.currentDir(client);
							log("currentPath ="+currentPath);
							FTPFile[] files=ftpManager.listFiles(client);
							// The listing is posted to the UI before logout, so a failed logout
							// does not block the display.
							handlerChangeFile(files, currentPath);
							try {
								ftpManager.logout(client);
							} catch (Exception e) {
								e.printStackTrace();
							}
						// after the internal card's root, also load the same folder on the external card
						if(currentPath.equals(INDIR+VIDEO)){
	    					log("-----------");
	    					// For example, after "/mnt/sdcard/HDIT/Remote/VIDEO" is listed, this
	    					// queues "/mnt/sdcard2/HDIT/Remote/VIDEO". That second load does not
	    					// match either check, so the chain stops after one step.
	    					hRemote.obtainMessage(MSG_GET_OUTDIR_VIDEO).sendToTarget();
	    				}else if(currentPath.equals(INDIR+PHOTO)){
	    					hRemote.obtainMessage(MSG_GET_OUTDIR_PHOTO).sendToTarget();
	    				} 
	    			}
				}
				}
			}
		}.start();
	}
	
	/**
	 * Builds the list entries like `handlerData`, but it clears the adapter only for the
	 * internal-card root. Every other listing, including the external-card follow-up, is appended.
	 */
	private void handlerChangeFile(final FTPFile[] files,String currentPath){
		final List<FileBean> list=new ArrayList<FileBean>();
		boolean isOk=true;
		final String path=currentPath;
		if(files!=null){
			for (int i = 0; i < files.length; i++) {
				FileBean bean=new FileBean();
				if(currentPath.equals("/"))
					currentPath="";
				bean.fileInfo=files[i];
				bean.absPath=currentPath+"/"+bean.fileInfo.getName();
				log("bean.absPath ="+bean.absPath); 
				list.add(bean);
			}
		}else{
			isOk=false;
		}
		final boolean success=isOk;
		// For example, "/mnt/sdcard/HDIT/Remote/PHOTO" clears the list, while
		// "/mnt/sdcard2/HDIT/Remote/PHOTO" appends, so both cards show together.
		final boolean bclear=(path.equals(INDIR+PHOTO)|| (path.equals(INDIR+VIDEO)));
		hRemote.post(new Runnable() {
			
			@Override
			public void run() {
				closeDialog();
				loaderCompleted();
				if(!success){
					toast(R.string.ftp_changed_file_failure);
					showTips();
				} else {
					
					// Only shows the list if it is hidden; an appended load leaves the current
					// visibility alone.
					if(!file_list_view.isShown()){
						file_list_view.setVisibility(View.VISIBLE);
						error_tips.setVisibility(View.GONE);
					}
				}
				mAdapter.setInitData(list,bclear);
			}
		});
	}

	/**
	 * Deletes one remote path on a worker thread. On success it relists the parent folder and
	 * replaces the adapter contents through `handlerData`.
	 */
	private void deleteFile(String filename,int filetype){
		
		showDialog();
		final String path=filename;
		final int type=filetype;
		new Thread(){
			@Override
			public void run() {
				FTPClient client = ftpManager.getFtpClient();
				//客户端无法连接FTP服务器
				int code=login(client);
				if(code<0){
					hRemote.post(new Runnable() {
						
						@Override
						public void run() {
							closeDialog();
							toast(R.string.ftp_delete_failure);
						}
					});
				}else{
					// `type` is passed through so `FTPManager2` can tell a folder from a file when
					// deleting.
					if(!ftpManager.deleteDirOrFile(client, path, type)){
						hRemote.post(new Runnable() {
							
							@Override
							public void run() {
								closeDialog();
								toast(R.string.ftp_delete_failure);
								
							}
						});
						ftpLogOut(client);
					}else{
						
						hRemote.post(new Runnable() {
							
							@Override
							public void run() {
								closeDialog();
								toast(R.string.ftp_delete_success);
								
							}
						});
						// For example, deleting "/mnt/sdcard/HDIT/Remote/PHOTO/a.jpg" relists
						// "/mnt/sdcard/HDIT/Remote/PHOTO", assuming `getParentDir` strips the last
						// segment.
						String dirPath=ftpManager.getParentDir(path);
						ftpManager.changeDirectory(client,dirPath);
						String currentPath=ftpManager.currentDir(client);
						FTPFile[] files=ftpManager.listFiles(client);
						handlerData(files, currentPath);
						ftpLogOut(client);
						
					}
				}
			}
		}.start();
	}
	
	/**
	 * Handles only the two external-folder codes. Each one starts a new `changeDirDown` on the
	 * handler's thread, which is the thread `showDialog` needs.
	 */
	private class RemoteHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_GET_OUTDIR_VIDEO:
				changeDirDown(OUTDIR+VIDEO );
				break;
			case MSG_GET_OUTDIR_PHOTO:
				changeDirDown(OUTDIR+PHOTO );
				break;
			}
			
		}
	}
	/**
	 * Holds the rows of the current listing. It persists across loads and is cleared only when a
	 * caller passes `bClear`.
	 */
	private class ListAdapter extends BaseAdapter{
		private List<FileBean> list;
		private Context context;
		
		
		public ListAdapter(Context ctx){
			this.context=ctx;
			list=new ArrayList<FileBean>();
		}
		
		/**
		 * With `bClear` false the new entries follow the old ones; no duplicate check is made.
		 */
		public void setInitData(List<FileBean> mlist,boolean bClear){
			
			if(bClear)
				list.clear();
			list.addAll(mlist);
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return list==null?0:list.size();
		}
		@Override
		public FileBean getItem(int position) {
			return list.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		
		/**
		 * Rows are recycled through `ViewHolder`. Click listeners are re-bound on every call so
		 * they capture the row's current `FileBean`.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder=null;
			if(convertView==null){
				holder=new ViewHolder();
				convertView=LayoutInflater.from(context).inflate(R.layout.file_sync_list_group_item, null);
				
				holder.opration_layout=convertView.findViewById(R.id.opration_layout);
				holder.file_icon=(ImageView) convertView.findViewById(R.id.file_icon);
				holder.file_state=(ImageView) convertView.findViewById(R.id.file_state);
				holder.file_name=(TextView) convertView.findViewById(R.id.file_name);
				holder.file_creation=(TextView) convertView.findViewById(R.id.file_creation);
				
				holder.file_sync_del_btn=(TextView) convertView.findViewById(R.id.file_sync_del_btn);
				holder.file_sync_download_btn=(TextView) convertView.findViewById(R.id.file_sync_download_btn);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
			
			final FileBean model=getItem(position);
			filterFile(model, holder);
			holder.file_name.setText(model.fileInfo.getName());
			
			holder.file_creation.setText(DateUtils.Date2Str(model.fileInfo.getModifiedDate(),"yyyy-MM-dd HH:mm"));
		 				
			holder.file_sync_del_btn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Stores the target in fragment fields, because the confirm click arrives
					// later in `onClick` with no reference to this row.
					filename=model.absPath;
					filetype=model.fileInfo.getType();
					showDelDialog();
						
				}
			});
			
			holder.file_sync_download_btn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Queues an FTP download of the remote path into the app's FTP folder, with
					// the file size and an initial "undownload" state.
					mDownloadManager.setDownloader(DownLoadFTPImpl.class);
					mDownloadManager.setSaveFolder(C.invariant.FTP_DIR);
					// The confirmation dialog appears only when `addTask` returns true, and it is
					// dismissed 500 ms later through `hRemote`.
					if (mDownloadManager.addTask(model.fileInfo.getName(), model.absPath, model.fileInfo.getSize(),"undownload")) {
						final Dialog mydialog = AppUtil.createAddTransimDialog(context, getString(R.string.has_added_to_transmit));
						mydialog.show();
						hRemote.postDelayed(new Runnable() {
							@Override
							public void run() {
								mydialog.dismiss();
							}
						}, 500);
					}
				}
			});
			return convertView;
		}

		/**
		 * Chooses the icon by entry type and, for files, by case-sensitive extension. It then
		 * applies the expand state.
		 */
		private void filterFile(FileBean model,ViewHolder holder) {

			if(model.fileInfo.getType()==FTPFile.TYPE_DIRECTORY){
				// Folders whose path starts with `OUTDIR` get `remote_file_icon`, and all others
				// get `remote_file_icon_out`.
				if(model.absPath.startsWith(OUTDIR))
				holder.file_icon.setImageResource(R.drawable.remote_file_icon);
				else
					holder.file_icon.setImageResource(R.drawable.remote_file_icon_out);
				holder.opration_layout.setVisibility(View.GONE);
			}else  if(model.fileInfo.getType()==FTPFile.TYPE_FILE){
				if(model.isopen){
					holder.opration_layout.setVisibility(View.VISIBLE);
					holder.file_state.setImageResource(R.drawable.file_expand_open);
				}else{
					holder.opration_layout.setVisibility(View.GONE);
					holder.file_state.setImageResource(R.drawable.file_expand_close);
				}
				// Only ".png", ".PNG", ".jpg" and ".JPG" get the photo icon. Only lowercase
				// ".3gp", ".mp4" and ".mp3" get the video icon, so "CLIP.MP4" falls to the default
				// icon.
				if (model.fileInfo.getName().endsWith(".png")||
			   	         model.fileInfo.getName().endsWith(".PNG")||
			   	         model.fileInfo.getName().endsWith(".jpg")||
			   	         model.fileInfo.getName().endsWith(".JPG")){
					 holder.file_icon.setImageResource(R.drawable.default_photo_icon);
				} else if ((model.fileInfo.getName().endsWith(".3gp"))
		   	         	|| (model.fileInfo.getName().endsWith(".mp4")) || model.fileInfo.getName().endsWith(".mp3")) {
					holder.file_icon.setImageResource(R.drawable.default_video_icon);
				} else {
					holder.file_icon.setImageResource(R.drawable.default_file_icon);
				}
			}else{
				holder.file_icon.setImageResource(R.drawable.default_file_icon);
			}
			// Applied to every type after the type checks. Folders never set `isopen`, because a
			// click opens them instead, so their action row stays hidden.
			if(model.isopen){
				holder.opration_layout.setVisibility(View.VISIBLE);
				holder.file_state.setImageResource(R.drawable.file_expand_open);
			}else{
				holder.opration_layout.setVisibility(View.GONE);
				holder.file_state.setImageResource(R.drawable.file_expand_close);
			}
		}
		
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_left:
			backPress();
			break;
		case R.id.tv_right:
			startActivity(DownloadListActivity.class,putTitle(getString(R.string.transmit_list)));
			break;
		case R.id.textView1:
			closeDelDialog();
			// Uses the `filename` and `filetype` last recorded by a row's delete button.
			deleteFile(filename, filetype);
			break;

		case R.id.rate_cancel_txt:
			closeDelDialog();
			break;
		default:
			break;
		}
	}

	@Override
	public void notify(Message msg) {
		// Skips link events once the fragment is detached, because the handlers touch views and
		// the activity.
		if (!isDetached()) {
			switch (msg.what) {
			case AutoSyncFile.AUTO_SYNC_ERROR: //链接错误
				// Setting `isTimeOut` ends any running `timer` loop before the sync is cancelled.
				isTimeOut =true;
				showTips();
				stopSync();
				String tips = (String)msg.obj;
				log("tips ="+tips );
				if(tips!=null) toast(app.getString(R.string.syn_file_error)+tips);
				log("链接错误");
				break;

			case AutoSyncFile.UDP_COMM_READ: //UDP通信成功
				LogUtil.log("UDP success");
				// `firstSucc` is set by `startSync`, so repeated UDP replies load the folder only
				// once per connection attempt.
				if(mainActivity.firstSucc){
					closeProgressDialog();
					mainActivity.firstSucc=false;
					isTimeOut =true;
					Bundle bu=(Bundle)msg.obj;
					FTPManager2.SERVER=bu.getString("ip");
					// The port arrives as text, and `Integer.parseInt` throws
					// `NumberFormatException` if it is not numeric. Server and port are static, so
					// every later FTP session, including those of subfolder instances, uses them.
					FTPManager2.PORT=Integer.parseInt(bu.getString("port"));
					LogUtil.log("UDP_COMM_READ dir="+dir);
					changeDirDown(dir);
				}
				break;

			case AutoSyncFile.BLE_CONNECT_START: //开始连接
				hideView();
				log("开始连接");
				break;
			case AutoSyncFile.AUTO_SYNC_START: //开始同步
				log("开始同步");
				hideView();
				showProgressDialog(R.string.handling, true);
				break;
			case AutoSyncFile.BLE_BOND_START://蓝牙正在配对
				hideView();
				// Reaching pairing counts as discovery success for the `BLE_SEARCH_FINISHED`
				// check.
				isFinishDiscovery=true;
				log("正在配对");
				break;
			case AutoSyncFile.BLE_CONNECT_SUCC://蓝牙配对成功
				log("蓝牙配对成功");
				isFinishDiscovery=true;
				isTimeOut=false;
				// Starts the 50-second wait for the UDP reply, which `UDP_COMM_READ` or an error
				// ends by setting `isTimeOut`.
				timer();
				break;
			case AutoSyncFile.BLE_SEARCH_FINISHED://搜索结束
				// Reports failure only if the search ended without reaching pairing or connection.
				if(!isFinishDiscovery){
					toast(R.string.bluetooth_search_fail);
					log("搜索结束,未匹配到蓝牙");
					isTimeOut=true;
					showTips();
				}
				
				// Removes the scanning footer from the device picker. `listView` is only set once
				// `blueToothListDialog` has run.
				listView.removeFooterView(bar);
				isTimeOut=true;
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Posted so it can be called from worker threads. The error text appears only when the list is
	 * empty, so an already shown listing is kept after a later failure.
	 */
	private void showTips(){
		hRemote.post(new Runnable() {
			
			@Override
			public void run() {
				closeProgressDialog();
				mainActivity.firstSucc=false;
				if(mAdapter.getCount()==0){
					file_list_view.setVisibility(View.GONE);
					error_tips.setVisibility(View.VISIBLE);
					// `dirMissing` chooses between the "folder does not exist" text and the
					// connection-failure text.
					if(dirMissing){
						error_tips.setText(R.string.ftp_file_not_exist);
					}else{
						error_tips.setText(R.string.ftp_conn_failure_tips);
					}
				}
			}
		});
		
	}
	
	ListView listView;
	View bar;
	
	private Dialog blueToothListDialog() {
		// Builds the device picker. The progress footer stays at the bottom until a device is
		// chosen or the search ends, and the adapter is emptied so each search starts fresh.
		view = LayoutInflater.from(mainActivity).inflate(R.layout.bluetooth_list, null);
		listView = (ListView)view.findViewById(R.id.bluetooth_list);
		bar = LayoutInflater.from(mainActivity).inflate(R.layout.bluetooth_progress, null);
		listView.addFooterView(bar);
		blueApdater.clearList();
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BluetoothDeviceModel model = (BluetoothDeviceModel) parent.getItemAtPosition(position);
				// Choosing a device connects to it and closes the picker; progress then arrives
				// through `notify`.
				GlobalParams.instance.mSync.connect(model.bluetoothMac);
				listView.removeFooterView(bar);
				closeBlueOptDialog();
			}
		});
		listView.setAdapter(blueApdater);
		return blueToothDialgo(mainActivity, view);
	}
	
	private void showBlueOptDialog() {
		bluetoothDialog = blueToothListDialog();
		bluetoothDialog.setCanceledOnTouchOutside(false);
		// Back-button cancel is allowed, but an outside touch is not. Cancelling shows the error
		// tips so the user can tap to retry.
		bluetoothDialog.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				showTips();
			}
		});
		bluetoothDialog.show();
	}

	private void closeBlueOptDialog() {
		if(bluetoothDialog != null)
			bluetoothDialog.dismiss();
	}
	
	private Dialog blueToothDialgo(Context ctx,View view) {
		// Full-screen dialog with fixed decor padding in pixels (30, 156, 30, 80), cancelable only
		// by back.
		Dialog dialog =new Dialog(ctx, R.style.Theme_Light_Dialog);
		Window window=dialog.getWindow();
		window.setGravity(Gravity.CENTER);
		window.setWindowAnimations(R.style.dialogStyle);
		window.getDecorView().setPadding(30, 156, 30, 80);
		WindowManager.LayoutParams lp=window.getAttributes();
		lp.width=LayoutParams.MATCH_PARENT;
		lp.height=LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);
		dialog.setContentView(view);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
	/**
	 * Shared between the UI thread and the `timer` thread. Any writer setting it true stops the
	 * polling loop within about one second.
	 */
	boolean isTimeOut = false;
	int timeCounter = 0;
	private void timer() {
		new Thread() {
			@Override
			public void run() {
				// Polls once per second. Once `timeCounter` exceeds 50, about 51 seconds after the
				// start, it cancels the sync and shows the timeout tips.
				timeCounter = 0;
				while (!isTimeOut) {
					timeCounter++;
					if (timeCounter > 50) {
						isTimeOut = true;
						hRemote.post(new Runnable() {
							@Override
							public void run() {
								stopSync();
								closeProgressDialog();
								loaderCompleted();
								file_list_view.setVisibility(View.GONE);
								error_tips.setVisibility(View.VISIBLE);
								
								error_tips.setText(R.string.ftp_conn_failure_tips);
								toast(R.string.ftp_conn_timeout_tips);
							}
						});
						break;
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// An interrupt ends the wait quietly without showing the timeout message.
						isTimeOut = true;
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
	//弹出删除对话框
	private void showDelDialog() {
		// Inflates a new dialog on each call. Both buttons route to this fragment's `onClick` by
		// id.
		View dialogView = LayoutInflater.from(mainActivity).inflate(R.layout.sync_del_file_dialog, null);
		textView1=(TextView) dialogView.findViewById(R.id.textView1);
		rate_cancel_txt=(TextView) dialogView.findViewById(R.id.rate_cancel_txt);
		textView1.setOnClickListener(this);
		rate_cancel_txt.setOnClickListener(this);
		delDialog= deleteDialgo(mainActivity, dialogView);
		delDialog.show();
	}

	private void closeDelDialog() {
		if(delDialog != null)
			delDialog.dismiss();
	}
	//创建删除对话框
	private Dialog deleteDialgo(Context ctx,View view){
		// Bottom-anchored, full-width dialog with wrap-content height that closes on an outside
		// touch.
		Dialog dialog =new Dialog(ctx, R.style.Theme_Light_Dialog);
		Window window=dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.dialogStyle);
		window.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams lp=window.getAttributes();
		lp.width=LayoutParams.MATCH_PARENT;
		lp.height=LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Caches the row's subviews so recycled rows skip `findViewById`.
	 */
	class ViewHolder{
		public View opration_layout;
		public ImageView file_state;
		public ImageView file_icon;
		public TextView file_name;
		public TextView file_creation;
		public TextView file_sync_del_btn;
		public TextView file_sync_download_btn;
	}
	
	
	/**
	 * One listing entry. It holds the FTP metadata, the absolute remote path built by the loaders,
	 * and the row's expand state.
	 */
	class FileBean{
		public FTPFile fileInfo;
		public String absPath;
		/**
		 * Kept only in memory, so a reload that rebuilds the beans collapses every row.
		 */
		public boolean isopen=false;
	}
		
	@Override
	public void onDestroyView() {
		// Hides the root view before the framework tears it down.
		getView().setVisibility(View.GONE); 
		super.onDestroyView();
	}
	@Override
	public void onDestroy() {
		// Runs in `onDestroy`, not `onDestroyView`, so delete broadcasts are still handled while
		// this instance sits on the back stack.
		unregisterBroad();
		super.onDestroy();
	}
	
	//接收删除命令广播
	private class MyBroadcast extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Other actions are ignored even if a filter is later widened.
			if (intent.getAction().equals(ftpAction)) {
				String filename = intent.getStringExtra("fileName");
				int type = intent.getIntExtra("fileType", -1);
				// A missing `fileType` extra defaults to -1, and the request is then ignored.
				if(type!=-1){
					log("MyBroadcast", "path=======?"+filename);
					deleteFile(filename, type);
				}
			}
		}

	}
	
}
