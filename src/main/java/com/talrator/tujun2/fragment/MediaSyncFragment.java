/*
 * Lists media files and folders held on a remote FTP server, and lets each file row be deleted,
 * downloaded or previewed. onCreate reads "type" from the arguments: 1 (photos) and 2 (videos)
 * build dirs by joining each fixed subpath to both storage roots, and any other value browses the
 * single path passed as "dir". getDirData and getDirDataToThread each run on a worker thread that
 * logs in through FTPManager2 and fills the shared mResult list. They then post message codes to
 * mHandler, which closes dialogs and hands results to the adapter on the main thread. For media
 * types, the first pass posts FTP_ADD_FILE, which starts a recursive scan of /mnt/sdcard for
 * further media folders. Tapping a folder pushes a new instance of this fragment for that path,
 * and tapping a file toggles its action row.
 */
package com.talrator.tujun2.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talrator.tujun2.GlobalParams;
import com.talrator.tujun2.MainActivity;
import com.talrator.tujun2.TujunApp;
import com.talrator.tujun2.activity.DownloadListActivity;
import com.talrator.tujun2.activity.PhotoShowActivity;
import com.talrator.tujun2.activity.VideoPlayActivity;
import com.talrator.tujun2.base.BaseFragment;
import com.talrator.tujun2.base.BaseListAdapter;
import com.talrator.tujun2.base.BaseListAdapter.IBaseListAdapter;
import com.talrator.tujun2.download.DownLoadFTPImpl;
import com.talrator.tujun2.download.DownloadManager;
import com.talrator.tujun2.download.DownloadManager.DownloadListenerImpl;
import com.talrator.tujun2.download.IDownload;
import com.talrator.tujun2.download.IDownloadListener;
import com.talrator.tujun2.ftp.FTPManager2;
import com.talrator.tujun2.util.AppUtil;
import com.talrator.tujun2.util.Base64Util;
import com.talrator.tujun2.util.C;
import com.talrator.tujun2.util.DateUtils;
import com.talrator.tujun2.util.LogUtil;
import com.talrator.tujun2.view.DragLayout;
import com.talrator.tujun2.view.PullDownListView;
import com.talrator.tujun2.view.TitleBarView;
import com.fennovel.anbeisi.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Passes itself to BaseListAdapter as the row binder through IBaseListAdapter, and serves as the
 * click listener for the title bar and the delete dialog.
 */
public class MediaSyncFragment extends BaseFragment implements OnClickListener,IBaseListAdapter<MediaSyncFragment.FileBean>
{
	@ViewInject(R.id.file_list_view)
	private PullDownListView mListView;
	private BaseListAdapter<FileBean> mAdapter;
	
	@ViewInject(R.id.error_tips)
	private TextView mErrorTipsTv;
	
	private Dialog delDialog;

	/**
	 * Set in onAttach only when the host is a MainActivity; onCreateView, init and initTitle all
	 * dereference it.
	 */
	private MainActivity mainActivity;
	/**
	 * Read in onCreate: 1 means photos, 2 means videos, and anything else browses dir. Fragments
	 * pushed from onItemClick carry no "type", so Bundle.getInt yields 0 for them.
	 */
	private int type;
	private static final String INDIR  = "/mnt/sdcard";
	private static final String OUTDIR = "/mnt/sdcard2";
	/**
	 * Each subpath is joined to both INDIR and OUTDIR in onCreate, giving ten directories per
	 * media type.
	 */
	final String[] PHOTO_PATHS = {
			         "/DVRMEDIA/CarRecorder/PHOTO",
			         "/DVRMEDIA/Remote/PHOTO",
					 "/HDIT/Remote/PHOTO",
					 "/Remote/PHOTO",
					 "/CarRecorder/PHOTO"
			         };
	final String[] VIDEO_PATHS = {
			         "/DVRMEDIA/CarRecorder/GENERAL",
			         "/DVRMEDIA/Remote/GENERAL",
					 "/HDIT/Remote/VIDEO",
					 "/Remote/VIDEO",
					 "/CarRecorder/GENERAL"
	                 };
	 

	/**
	 * Interleaved by root, e.g. dirs[0] is "/mnt/sdcard/DVRMEDIA/CarRecorder/PHOTO" and dirs[1] is
	 * "/mnt/sdcard2/DVRMEDIA/CarRecorder/PHOTO"; it stays null when type is neither 1 nor 2.
	 */
	private String[] dirs;
	private LinearLayout ll_listview_footer;
	@ViewInject(R.id.pd_remote_file)
	private ProgressBar pd_remote_file;
	private FTPManager2 mFtpManager = FTPManager2.getInstance();
	private DownloadManager mDownloadManager = DownloadManager.getIntance();
	
	/**
	 * Filled from the "dir" argument only when type is 0 or less; getTitleName also tests it for
	 * "PHOTO", so it must not be null.
	 */
	private String dir = "";
	// filled by the loading threads while the main thread hands it to the adapter
	private List<FileBean> mResult = Collections.synchronizedList(new ArrayList<FileBean>());
	
	/**
	 * Paths that findFilePathList must skip, which are the fixed directories getDirData already
	 * lists.
	 */
	private List<String> listedDirs = new ArrayList<String>();
	private int i=1;
	/**
	 * Values of Message.what sent by the worker threads through sendMessage and dispatched in
	 * mHandler.
	 */
	private final int FTP_LOG_FAIL = 0x01;
	private final int FTP_FILE_NOT_EXIST = 0x02;
	private final int FTP_GET_RESULT_DONE = 0x03;
	private final int FTP_DELETE_FAILURE = 0x04;
	private final int FTP_DELETE_SUCCESS = 0x05;
	private final int FTP_ADD_FILE = 0x06;
	private final int FTP_THREAD_SUCCESS = 0x07;
	/**
	 * Parent folders of matching photo files collected by findFilePathList; mvList holds the same
	 * for videos, and mList is the working copy that getDirDataToThread filters and lists.
	 */
	private List<String> mpList = new ArrayList<String>();
	private List<String> mvList = new ArrayList<String>();
	private List<String> mList = new ArrayList<String>();
	/**
	 * The Handler binds to the looper of the thread that constructs the fragment. Messages from
	 * the loading and delete threads therefore run there, where views and the adapter can be
	 * touched.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			switch (msg.what) 
			{
			case FTP_ADD_FILE:
                pd_remote_file.setVisibility(View.VISIBLE);
                // Starts the second, recursive pass. The progress bar stays visible until that
                // pass posts FTP_THREAD_SUCCESS.
                getDirDataToThread();
				break;
			case FTP_THREAD_SUCCESS:
				pd_remote_file.setVisibility(View.GONE);
				mAdapter.notifyDataSetChanged();
				break;
			case FTP_LOG_FAIL:
				closeProgressDialog();
				toast(R.string.ftp_login_failure);
				break;
			case FTP_FILE_NOT_EXIST:
				try 
				{
					closeProgressDialog();
					LogUtil.log("lun", "^^^^^^ result ^^^^^^^: " + mResult.size());
					// An empty result only toasts for media types. For a single browsed directory,
					// the empty list is still handed to the adapter.
					if(type>0)
					{
						toast(R.string.ftp_file_not_exist);
					}
					else
					{
						mAdapter.setInitData(mResult);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case FTP_DELETE_FAILURE:
				closeProgressDialog();
				toast(R.string.ftp_delete_failure);
				break;
			case FTP_DELETE_SUCCESS:
				closeProgressDialog();
				toast(R.string.ftp_delete_success);
				// Reloads the listing so the deleted entry disappears.
				getDirData();
				break;
			case FTP_GET_RESULT_DONE:
				closeProgressDialog();
				try 
				{
					mAdapter.setInitData(mResult);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	};
	
	public static final String DOWNLOADED = "downloaded";
	public static final String UNDOWNLOAD = "undownload";
	/**
	 * onCreate has already set type, so dir is read only when browsing one directory. The loading
	 * then starts with init and getDirData.
	 */
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		if(type<=0)
		{
			dir = getArguments().getString("dir");
		}
		init();
		getDirData();
	}
	
	public void onResume()
	{
		super.onResume();
		initTitle();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
		if(!hidden)
		{
			initTitle();
		}
		
	}
	
	/**
	 * Pairs with addIgnoredView in onCreateView so DragLayout stops treating this fragment's root
	 * as ignored.
	 */
	public void onDestroyView()
	{
		dl.removeIgnoredView(getView());
		super.onDestroyView();
	}
	
	public void onDestroy()
	{
		super.onDestroy();
		closeProgressDialog();
	}
	
	/**
	 * Builds the adapter and the item click handling. mListView must already be injected by
	 * onCreateView.
	 */
	private void init()
	{
		initTitle();
		
		mAdapter = new BaseListAdapter<FileBean>(mainActivity, this, 100000, R.layout.file_sync_list_group_item, R.layout.list_loading); 
		mListView.setAdapter(mAdapter);
		
		mListView.setOnItemClickListener(new OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
			{
				final FileBean bean = (FileBean) parent.getItemAtPosition(position);
				// A folder is opened by adding a new fragment whose tag and back-stack name are
				// both its absPath. backPress relies on that match to find the fragment left on
				// top. The new fragment gets only "dir", so its type is 0.
				if(bean.fileInfo.getType() == FTPFile.TYPE_DIRECTORY)
				{
					FragmentTransaction ft = mainActivity.getFmgr().beginTransaction();//开启Fragment事务，准备切换Fragment
					MediaSyncFragment sycn = new MediaSyncFragment();
					Bundle b = new Bundle();
					b.putString("dir", bean.absPath);
					sycn.setArguments(b);
					ft.add(R.id.fragmentRoot,sycn,bean.absPath);
					ft.addToBackStack(bean.absPath);
					ft.commit();
				}
				else
				{
					// Files only toggle isopen and redraw; filterFile turns that flag into the
					// visible action row and the arrow icon.
					if(bean.isopen)
					{
						bean.isopen = false;
					}
					else
					{
						bean.isopen = true;
					}
					mAdapter.notifyDataSetChanged();
				}
			}
		});
	}

    /**
     * The title bar belongs to the activity and is shared by every stacked fragment. The visible
     * fragment must re-claim its texts and click listeners, so this runs from init, onResume and
     * onHiddenChanged(false).
     */
    private void initTitle()
    {
    	titleBarModle = (TitleBarView) mainActivity.findViewById(R.id.titlebar);
		titleBarModle.setTitleText(getTitleName());
		titleBarModle.setRightText(R.string.transmit_list);
		titleBarModle.setLeftText(R.string.back);
		titleBarModle.setLeftTextClickListener(this);
		titleBarModle.setRightTextClickListener(this);
    }
    
    private String getTitleName()
    {
    	// e.g. dir "/mnt/sdcard/DVRMEDIA/Remote/PHOTO" gives the photo title, while type 2 with
    	// the empty default dir gives the video title.
    	return type == 1 || dir.contains("PHOTO") ? getString(R.string.photo) : getString(R.string.video);
    }
	
	DragLayout dl;
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		dl = mainActivity.dl;
		View vView = inflater.inflate(R.layout.remote_file_sync_frg, container, false);
		ViewUtils.inject(this, vView);
		if(dl!=null) dl.addIgnoredView(vView);
		return vView;
	}
	
	/**
	 * Requires arguments to be set, since getArguments() is dereferenced directly.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		type = getArguments().getInt("type");
		switch(type)
		{
		case 1:
		     // Five subpaths times two roots give ten entries: even indices under INDIR, odd ones
		     // under OUTDIR.
		     dirs = new String[PHOTO_PATHS.length*2];
		     for(int i=0;i<PHOTO_PATHS.length;i++)
			 {
		    	 dirs[i*2]   = INDIR + PHOTO_PATHS[i];
			 	 dirs[i*2+1] = OUTDIR + PHOTO_PATHS[i];
			 }
		           	break;
		case 2:
			 dirs = new String[VIDEO_PATHS.length*2];
		     for(int i=0;i<VIDEO_PATHS.length;i++)
			 {
		    	 dirs[i*2]   = INDIR + VIDEO_PATHS[i];
			 	 dirs[i*2+1] = OUTDIR + VIDEO_PATHS[i];
			 }
		         		  break;
		
		}
		
	}

	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		if(activity instanceof MainActivity)
		{
			this.mainActivity = (MainActivity)activity;
		}
	}
	
	private void closeDelDialog()
	{
		if(null != delDialog)
    	{
    		delDialog.dismiss();
    	}
	}
	
	/**
	 * Pops the top fragment, then calls onHiddenChanged(false) on the fragment whose tag equals
	 * the new top entry's name, so that fragment redraws the title bar. It expects at least one
	 * back-stack entry to remain after the pop, because getBackStackEntryAt is called with count
	 * minus one.
	 */
	private void backPress()
	{
		mainActivity.getFmgr().popBackStackImmediate();
		mainActivity.getFmgr().findFragmentByTag(mainActivity.getFmgr().getBackStackEntryAt(mainActivity.getFmgr().getBackStackEntryCount()-1).getName()).onHiddenChanged(false);   
	}
	
	/**
	 * Runs on its own thread with a fresh client from getFtpClient and logs out after the delete
	 * attempt. The outcome is reported to mHandler, which reloads the listing on success.
	 */
	private void deleteFile(final String filename,final int filetype)
	{
		showProgressDialog(R.string.loading_data, true);
		new Thread()
		{
			public void run() 
			{
				FTPClient vFTPClient = mFtpManager.getFtpClient();
				if(ftpLogin(vFTPClient))
				{
					if(!mFtpManager.deleteDirOrFile(vFTPClient, filename, filetype))
					{
						sendMessage(mHandler, FTP_DELETE_FAILURE);
					}
					else
				    {
					    sendMessage(mHandler, FTP_DELETE_SUCCESS);
				    }
				  ftpLogOut(vFTPClient);
			 }
			else
			{
				sendMessage(mHandler, FTP_LOG_FAIL);
			}
				
		}
		}.start();
		
	}
	
	/**
	 * Remote path and FTPFile type of the last row whose delete button was tapped. The dialog's
	 * confirm button in onClick consumes them.
	 */
	private String filename = "";
	private int filetype = -1;
	/**
	 * Returned as the notify flags by every DownloadCallBack.
	 */
	private int mGlobalDownLoadState = IDownloadListener.FLAG_FINISH;
	@Override
	public void onClick(View v)
	{
		// Routes the delete dialog's confirm and cancel buttons and the title bar's back and
		// transfer-list texts.
		switch(v.getId())
		{
		case R.id.textView1:
			closeDelDialog();
			deleteFile(filename,filetype);
			break;
		case R.id.rate_cancel_txt:
			closeDelDialog();
			break;
		case R.id.tv_left:
			backPress();
			break;
		case R.id.tv_right:
			startActivity(DownloadListActivity.class, putTitle(getString(R.string.transmit_list)));
			break;
		}
	}
	
	/**
	 * Does nothing; each load fetches the full listing in one pass.
	 */
	@Override
	public void nextPage(int start, int size)
	{
	}

	/**
	 * Both dialog buttons route back to this fragment's onClick. The dialog is kept in delDialog
	 * so closeDelDialog can dismiss it.
	 */
	private void showDelDialog()
	{
		View dialogView = LayoutInflater.from(mainActivity).inflate(R.layout.sync_del_file_dialog, null);
		TextView textView1   = (TextView)dialogView.findViewById(R.id.textView1);
		TextView rate_cancel_txt = (TextView)dialogView.findViewById(R.id.rate_cancel_txt);
        textView1.setOnClickListener(this);
        rate_cancel_txt.setOnClickListener(this);
        delDialog = deleteDialgo(mainActivity, dialogView);
        delDialog.show();
	}
	
	/**
	 * Shows the view as a full-width sheet anchored to the bottom of the screen, with no decor
	 * padding, that closes on an outside touch.
	 */
	private Dialog deleteDialgo(Context ctx, View view)
	{
	  	Dialog dialog = new Dialog(ctx, R.style.Theme_Light_Dialog);
	   	Window window = dialog.getWindow();
	   	window.setGravity(Gravity.BOTTOM);
	   	window.setWindowAnimations(R.style.dialogStyle);
	   	window.getDecorView().setPadding(0,0,0, 0);
	   	WindowManager.LayoutParams lp = window.getAttributes();
	   	lp.width = WindowManager.LayoutParams.MATCH_PARENT;
	   	lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
	   	window.setAttributes(lp); 
	   	dialog.setContentView (view);
	    dialog.setCanceledOnTouchOutside(true);
	   		
	   	return dialog;
    }	
    
	/**
	 * Chooses the row icon from the entry type and extension, then applies isopen. The closing
	 * isopen block runs for every type. Folders keep their action row hidden only because
	 * onItemClick never toggles isopen for them.
	 */
	private void filterFile(FileBean model, ViewHolder holder)
	{
		if(model.fileInfo.getType() == FTPFile.TYPE_DIRECTORY)
		{
			// INDIR is a prefix of OUTDIR, so testing OUTDIR is what tells the roots apart. A
			// folder under "/mnt/sdcard2" gets remote_file_icon, and every other folder gets the
			// _out icon.
			if(model.absPath.startsWith(OUTDIR))
			{
				holder.file_icon.setImageResource(R.drawable.remote_file_icon);
			}else
			{
				holder.file_icon.setImageResource(R.drawable.remote_file_icon_out);
			}
			holder.opration_layout.setVisibility(View.GONE);
		}
		else if(model.fileInfo.getType() == FTPFile.TYPE_FILE)
		{
			if(model.isopen)
			{
				holder.opration_layout.setVisibility(View.VISIBLE);
				holder.file_state.setImageResource(R.drawable.file_expand_open);
			}
			else
			{
				holder.opration_layout.setVisibility(View.GONE);
				holder.file_state.setImageResource(R.drawable.file_expand_close);
			}
			
			
			// Matching is case-sensitive against the listed spellings only; e.g. "a.Jpg" falls
			// through to the default file icon.
			if(model.fileInfo.getName().endsWith(".png") || 
					model.fileInfo.getName().endsWith(".PNG") || model.fileInfo.getName().endsWith(".jpg")
					|| model.fileInfo.getName().endsWith(".JPG"))
			{
				holder.file_icon.setImageResource(R.drawable.default_photo_icon);
			}
			else if(model.fileInfo.getName().endsWith(".3gp") || 
					model.fileInfo.getName().endsWith(".mp4") ||
					model.fileInfo.getName().endsWith(".mp3"))
			{
				holder.file_icon.setImageResource(R.drawable.default_video_icon);
			}
			else
			{
				holder.file_icon.setImageResource(R.drawable.default_file_icon);
			}
		}
		else
		{
			holder.file_icon.setImageResource(R.drawable.default_file_icon);
		}
		
		if(model.isopen)
		{
			holder.opration_layout.setVisibility(View.VISIBLE);
			holder.file_state.setImageResource(R.drawable.file_expand_open);
		}
		else
		{
			holder.opration_layout.setVisibility(View.GONE);
			holder.file_state.setImageResource(R.drawable.file_expand_close);
		}
	}
	
	/**
	 * The ViewHolder is built once per row view and cached in its tag. Listeners and images are
	 * reassigned on every bind because a recycled view may now show a different bean.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent,final FileBean value)
	{
		ViewHolder holder = (ViewHolder) convertView.getTag();
		if(holder == null)
		{
			holder = new ViewHolder();
			holder.opration_layout = convertView.findViewById(R.id.opration_layout);
			holder.file_icon       = (ImageView) convertView.findViewById(R.id.file_icon);
			holder.file_state      = (ImageView) convertView.findViewById(R.id.file_state);
			holder.file_name       = (TextView) convertView.findViewById(R.id.file_name);
			holder.file_creation   = (TextView) convertView.findViewById(R.id.file_creation);
			holder.file_sync_del_btn      = (TextView) convertView.findViewById(R.id.file_sync_del_btn);
			holder.file_sync_preview_btn  = (TextView) convertView.findViewById(R.id.file_sync_preview_btn);
			holder.file_sync_download_btn = (TextView) convertView.findViewById(R.id.file_sync_download_btn);
			convertView.setTag(holder);
		}
		
		filterFile(value, holder);
		holder.file_name.setText(value.fileInfo.getName());
		holder.file_creation.setText(DateUtils.Date2Str(value.fileInfo.getModifiedDate(), "yyyy-MM-dd HH:mm"));
		
		// Recreated on each bind so the captured value is the bean this row now shows.
		holder.file_sync_del_btn.setOnClickListener(new OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				filename = value.absPath;
				filetype = value.fileInfo.getType();
				showDelDialog();
			}
		});
		// Pictures with no local copy are queued as an UNDOWNLOAD task so a thumbnail can be shown.
		// isExist is keyed by the remote absPath, so each file gets at most one task. Matching is
		// case-sensitive, so ".JPG" files are never fetched here.
		File vFile = new File(C.invariant.FTP_DIR + value.fileInfo.getName()); 
		if(isPicture(value.fileInfo.getName()) && !vFile.exists())
		{
			// The download manager is shared, so the FTP downloader and save folder are set again
			// before each addTask.
			mDownloadManager.setDownloader(DownLoadFTPImpl.class);
			mDownloadManager.setSaveFolder(C.invariant.FTP_DIR);
			if(!this.mDownloadManager.isExist(value.absPath))
			{
				if(this.mDownloadManager.addTask(value.fileInfo.getName(), value.absPath,value.fileInfo.getSize(),MediaSyncFragment.UNDOWNLOAD))
				{
					// Hooks a callback onto the new task so that, when it finishes, the row's icon
					// and preview button are redrawn from the local copy.
					DownloadListenerImpl vDownloadListener = mDownloadManager.getDownloadInfo(value.absPath);
					DownloadCallBack vDownloadCallBack = new DownloadCallBack(holder,vDownloadListener,value);
					vDownloadListener.mList.add(vDownloadCallBack);
				}
			}
			else
			{
				Toast.makeText(TujunApp.instance, R.string.task_exist, Toast.LENGTH_SHORT).show();
				// A task already exists for this path; if it was interrupted, play resumes it, and
				// a DbException is only printed.
				if(this.mDownloadManager.getDownloadInfo(value.absPath).mState == IDownload.STATE_INTERRUPT)
				{
					try 
					{
						this.mDownloadManager.play(this.mDownloadManager.getDownloadInfo(value.absPath));
					} catch (DbException e) {
						e.printStackTrace();
					}
				}
			}
		}
		else
		{
			// Reached when the local copy exists or the file is not a lowercase .jpg or .png
			// picture.
			showListIamage(value,holder.file_icon,holder.file_sync_preview_btn);
		}
		
		// addTask returning false means a task for this path already exists, which is reported
		// with a toast. On success, the confirmation dialog is dismissed 500 ms later through
		// mHandler.
		holder.file_sync_download_btn.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				mDownloadManager.setDownloader(DownLoadFTPImpl.class);
				mDownloadManager.setSaveFolder(C.invariant.FTP_DIR);
				if(mDownloadManager.addTask(value.fileInfo.getName(), value.absPath,value.fileInfo.getSize(),MediaSyncFragment.UNDOWNLOAD))
				{
					final Dialog mydialog = AppUtil.createAddTransimDialog(mainActivity, getString(R.string.has_added_to_transmit));
					mydialog.show();
									 
					mHandler.postDelayed(new Runnable() {
										  
					@Override
					public void run(){
					   mydialog.dismiss();
					 }
				     }, 500);
				}
				else
				{
					Toast.makeText(TujunApp.instance, R.string.task_exist, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		return convertView;
	}
	/**
	 * Only lowercase extensions count, matching the checks in showListIamage and
	 * getFileListTheard.
	 */
	private boolean isPicture(String pName) 
	{
		return pName.endsWith(".jpg") || pName.endsWith(".png");
	}
	
	private void showListIamage(final FileBean pFileBean, ImageView pImg,TextView pPreview)
	{
		final String vFilePath = "file://" + C.invariant.FTP_DIR + pFileBean.fileInfo.getName();
		if(vFilePath.endsWith(".3gp") || vFilePath.endsWith(".mp4"))
		{
			pImg.setImageResource(R.drawable.default_video_icon);
			if(GlobalParams.instance.has_support_rtsp_port)
			{
				pPreview.setVisibility(View.VISIBLE);
				pPreview.setEnabled(true);
			}
			else
			{
				pPreview.setVisibility(View.GONE);
				pPreview.setEnabled(false);
			}
			pPreview.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// The stream URL is the manager's RTSP prefix followed by the Base64 form of
					// the remote path. The later putString to "path" replaces the earlier one, so
					// VideoPlayActivity receives this full URL.
					String vVideoRemotFilePath = mFtpManager.getRtspUrlPrefix()+Base64Util.getBase64(pFileBean.absPath);
					Bundle vB = putTitle(getString(R.string.remote_video));
					vB.putString("path", "rtsp://");
					vB.putString("path",vVideoRemotFilePath);
					startActivity(VideoPlayActivity.class, vB);
				}
			});
		}
		else if(vFilePath.endsWith(".jpg") || vFilePath.endsWith(".png"))
		{
			imageLoader.displayImage(vFilePath, pImg, options);
			pPreview.setVisibility(View.VISIBLE);
			pPreview.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					Bundle vB = putTitle("");
					vB.putString("url", vFilePath);
					startActivity(PhotoShowActivity.class, vB);
				}
			});
		}
	}

	/**
	 * Links one thumbnail download to the row holder and bean it was started for. Finishing
	 * redraws the icon from the local file; progress, state and error events go to
	 * refreshListItem.
	 */
	public class DownloadCallBack implements IDownloadListener
	{
		ViewHolder holder;
		DownloadManager.DownloadListenerImpl mDownloadListener;
		FileBean mFileBean;
		
		public DownloadCallBack(ViewHolder holder, DownloadManager.DownloadListenerImpl pDownloadListener,FileBean pFileBean) 
		{
			this.holder = holder;
			mDownloadListener = pDownloadListener;
			mFileBean = pFileBean;
		}

		@Override
		public void onFinish()
		{
			showListIamage(mFileBean,holder.file_icon,holder.file_sync_preview_btn);
			
		}

		@Override
		public void onProgress(long pValue)
		{
			refreshListItem();
		}

		@Override
		public void onStateChange(int pState)
		{
			refreshListItem();
		}

		@Override
		public void onError(int pErrorMsg)
		{
			refreshListItem();
		}

		/**
		 * Every callback returns the fragment's shared flag, which starts as FLAG_FINISH.
		 */
		@Override
		public int getNotifyFlags()
		{
			return mGlobalDownLoadState;
		}

		private void refreshListItem()
		{
		}
		
	}
	

	/**
	 * Clears the result and scan lists on the calling thread before the worker starts. For media
	 * types, each entry of dirs is listed, keeping only non-empty subfolders, and FTP_ADD_FILE is
	 * posted. A plain directory keeps every entry. A result message follows either way, chosen by
	 * whether mResult is empty.
	 */
	private void getDirData()
	{
		showProgressDialog(R.string.loading_data, true);
		mResult.clear();
		mpList.clear();
		mvList.clear();
		if(dirs!= null)
		{
			for(int i = 0; i < dirs.length; i ++)
			{
				// Marks the fixed dirs as already handled for findFilePathList. listedDirs is
				// never cleared, so repeated loads add duplicates, which contains() ignores.
				listedDirs.add(dirs[i]);
			}
		}
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				FTPClient vFTPClient = mFtpManager.getFtpClient();
				// If the connection or login fails, FTP_LOG_FAIL closes the progress dialog and
				// shows a toast.
				if(ftpLogin(vFTPClient))
				{
					if(type>0)
					{
						for(String vPath : dirs)
						{
							mResult.addAll(getFileList(vFTPClient, vPath));
						}
						sendMessage(mHandler, FTP_ADD_FILE);
					}
					else
					{
						mResult.addAll(getFileList(vFTPClient,dir));
					}
					ftpLogOut(vFTPClient);
					if(mResult.size() == 0)
					{
						sendMessage(mHandler, FTP_FILE_NOT_EXIST);
					}
					else
					{
						sendMessage(mHandler, FTP_GET_RESULT_DONE);
					}
				}
				else
				{
					sendMessage(mHandler, FTP_LOG_FAIL);
				}
			}
		}).start();
	}

	/**
	 * Does not clear mResult, so the files found here are appended to the first pass's folders.
	 * The recursive search starts only from "/mnt/sdcard".
	 */
	private void getDirDataToThread()
	{
		showProgressDialog(R.string.loading_data, true);
		mpList.clear();
		mvList.clear();
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				FTPClient vFTPClient = mFtpManager.getFtpClient();
				String[] vPaths = {"/mnt/sdcard"};
				if(ftpLogin(vFTPClient))
				{
					if(type>0)
					{
						for(String vPath : vPaths)
						{
							findFilePathList(vFTPClient, vPath);
							if(type == 1)
							{
								// Works on a copy so the filter below does not disturb mpList or
								// mvList.
								mList.clear();
								mList.addAll(mpList);
							}
							else
							{
								mList.clear();
								mList.addAll(mvList);
							}
							
							// drop neighbouring entries where one path contains the other
							for (int i = 0; i < mList.size() - 1; i++) 
							{  
								String curItem = mList.get(i);  
			                    String nextItem = mList.get(i + 1);
			                    
			                   
			                    String[] list1 = curItem.split("/");
			                    String[] list2 = nextItem.split("/");
			                    // Adjacent pairs only. e.g. "/mnt/sdcard/a/b" splits into 5 parts
			                    // and "/mnt/sdcard/a" into 4; since 5 > 4, 4 > 3 and the first
			                    // contains the second, the deeper path is removed.
			                    if((list1.length > list2.length) & (list2.length > 3))
								{
			                    	if(curItem.contains(nextItem))  
			                    	{  
			                    		mList.remove(i);
			                    	}
								}
			                    else if((list1.length < list2.length) & (list1.length > 3))
								{
			                    	if(nextItem.contains(curItem))  
			                    	{  
			                    		mList.remove(i+1);
			                    	}
								}
							}
							for(String path:mList)
							{
								// Adds only the matching media files directly inside each
								// surviving folder.
								mResult.addAll(getFileListTheard(vFTPClient, path));
							}
							
						}
						
						// Posted before logout and before the size-based result message, so the
						// adapter is refreshed twice.
						sendMessage(mHandler, FTP_THREAD_SUCCESS);
					}
					else
					{
						mResult.addAll(getFileList(vFTPClient,dir));
					}
					ftpLogOut(vFTPClient);
					if(mResult.size() == 0)
					{
						sendMessage(mHandler, FTP_FILE_NOT_EXIST);
					}
					else
					{
						sendMessage(mHandler, FTP_GET_RESULT_DONE);
					}
				}
				else
				{
					sendMessage(mHandler, FTP_LOG_FAIL);
				}
			}
		}).start();
	}
	
	/**
	 * Changes the server's working directory as it goes, so the client is left in the last folder
	 * probed. For media types, each entry is kept only if it can be entered as a folder and lists
	 * at least one item. Plain files at this level are dropped.
	 */
	private List<FileBean> getFileList(FTPClient pFTPClient,String pPath)
	{
		List<FileBean> pList = new ArrayList<MediaSyncFragment.FileBean>();
		if(mFtpManager.isDirExist(pFTPClient,pPath) && mFtpManager.changeDirectory(pFTPClient, pPath))
		{
			FTPFile[] vFTPFiles = mFtpManager.listFiles(pFTPClient);
			if(vFTPFiles != null && vFTPFiles.length > 0)
			{
				String vcurrentPath = mFtpManager.currentDir(pFTPClient);
				for(FTPFile vFTPFile : vFTPFiles)
				{
					FileBean vbean = new FileBean();
					vbean.fileInfo = vFTPFile;
					// At the server root, currentDir is "/", which is blanked so the entry path
					// becomes "/name" rather than "//name"; e.g. "/mnt/sdcard" plus "x" gives
					// "/mnt/sdcard/x".
					if(vcurrentPath.equals("/")) vcurrentPath = "";
					vbean.absPath = vcurrentPath+"/"+vbean.fileInfo.getName();
					
					// for a media type, keep only non-empty directories
					if(type>0)
					{
						if(mFtpManager.isDirExist(pFTPClient,vbean.absPath) && mFtpManager.changeDirectory(pFTPClient, vbean.absPath))
						{
							FTPFile[] vFTPFiles2 = mFtpManager.listFiles(pFTPClient);
							if(vFTPFiles2 != null && vFTPFiles2.length>0)
							{
								pList.add(vbean);
							}
						}
					}
					else
					{
						pList.add(vbean);
					}
				}
			}
		}
		return pList;
	}
	
	/**
	 * Keeps only files with lowercase media extensions: .png or .jpg for photos, and .3gp, .mp4 or
	 * .ogg for videos. absPath is set only on the beans that are kept.
	 */
	private List<FileBean> getFileListTheard(FTPClient pFTPClient,String pPath)
	{
		List<FileBean> pList = new ArrayList<MediaSyncFragment.FileBean>();
		if(mFtpManager.isDirExist(pFTPClient,pPath) && mFtpManager.changeDirectory(pFTPClient, pPath))
		{
			FTPFile[] vFTPFiles = mFtpManager.listFiles(pFTPClient);
			if(vFTPFiles != null && vFTPFiles.length > 0)
			{
				String vcurrentPath = mFtpManager.currentDir(pFTPClient);
				for(FTPFile vFTPFile : vFTPFiles)
				{
					FileBean vbean = new FileBean();
					vbean.fileInfo = vFTPFile;
					if(vcurrentPath.equals("/")) vcurrentPath = "";
					String vpath = vcurrentPath+"/"+vbean.fileInfo.getName();
					if(type == 1)
					{
						if(vpath.endsWith(".png") || vpath.endsWith(".jpg"))
						{
							vbean.absPath = vpath;
							pList.add(vbean);
						}
					}
					else if(type == 2)
					{
						if(vpath.endsWith(".3gp") || vpath.endsWith(".mp4") || vpath.endsWith(".ogg"))
						{
							vbean.absPath = vpath;
							pList.add(vbean);
						}
					}
					
				}
			}
		}
		return pList;
	}
	/**
	 * Recursive scan that records the parent directory of every matching media file into mpList
	 * (photos) or mvList (videos). It skips any path already in listedDirs, so directories that
	 * getDirData listed are not scanned again.
	 */
	private void findFilePathList(FTPClient pFTPClient,String pPath)
	{
		if(!listedDirs.contains(pPath))
		{
			   if(mFtpManager.isDirExist(pFTPClient,pPath) && mFtpManager.changeDirectory(pFTPClient, pPath))
			   {
					FTPFile[] vFTPFiles = mFtpManager.listFiles(pFTPClient);
					if(vFTPFiles != null && vFTPFiles.length > 0)
					{
						String vcurrentPath = mFtpManager.currentDirToLun(pFTPClient,pPath);
						
						for(FTPFile vFTPFile : vFTPFiles)
						{
							FileBean vbean = new FileBean();
							vbean.fileInfo = vFTPFile;
							if(vcurrentPath.equals("/")) vcurrentPath = "";
							String vp = vcurrentPath+"/"+vbean.fileInfo.getName();
							if(vbean.fileInfo.getType() == FTPFile.TYPE_DIRECTORY)
							{
								// Recursion is bounded by segment count: "/mnt/sdcard/a/b/c"
								// splits into 6 parts and is scanned, but "/mnt/sdcard/a/b/c/d"
								// splits into 7 and is not.
								if(vp.split("/").length<7)
								{
									findFilePathList(pFTPClient, vp);
								}
							}
							else
							{
								
								if(type == 2)
								{
									if(vbean.fileInfo.getName().endsWith(".3gp") || vbean.fileInfo.getName().endsWith(".mp4"))
									{
										// Records the folder holding the file rather than the file
										// itself, once per folder.
										vbean.absPath = mFtpManager.getParentDir(vp);
										if(!mvList.contains(vbean.absPath)) 
										{
											mvList.add(vbean.absPath);
										}
									}
								}
								else if(type == 1)
								{
									if(vbean.fileInfo.getName().endsWith(".jpg") || vbean.fileInfo.getName().endsWith(".png"))
									{
										vbean.absPath = mFtpManager.getParentDir(vp);
										LogUtil.log("lun", "=============  vbean.absPath ==============" + vbean.absPath);
										if(!mpList.contains(vbean.absPath))
										{
											mpList.add(vbean.absPath);
										}
									}
								}
							}
						}
					}
			   }
		}
		
		}
	
	
	/**
	 * Connects and then logs in; a failure at either step logs out and returns false so the caller
	 * can post FTP_LOG_FAIL.
	 */
	private boolean ftpLogin(FTPClient client)
	{
		if(!FTPManager2.connectFtp(client))
		{
			ftpLogOut(client);
		}
		else if(!mFtpManager.loginFtp(client))
		{
			ftpLogOut(client);
		}
		else
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Exceptions are printed and swallowed so the worker threads still go on to post their result
	 * messages.
	 */
	private void ftpLogOut(FTPClient client)
	{
		try
		{
			mFtpManager.logout(client);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Caches the row's subviews in the convert view's tag.
	 */
	class ViewHolder
	{
		public View opration_layout;
		public ImageView file_icon;
		public ImageView file_state;
		public TextView file_name;
		public TextView file_creation;
		public TextView file_sync_del_btn;
		public TextView file_sync_preview_btn;
		public TextView file_sync_download_btn;
	}
	
	/**
	 * One listed entry. isopen is the row's expanded state, and absPath is the remote path built
	 * from the listing directory and the entry name.
	 */
	class FileBean
	{
		public boolean isopen = false;
		public FTPFile fileInfo;
		public String absPath;
	}
}
