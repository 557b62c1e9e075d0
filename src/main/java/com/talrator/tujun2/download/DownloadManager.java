/*
 * Keeps one shared list of download tasks, stores them in a SQLite database through DbUtils, and
 * runs their transfers with an IDownload implementation while capping how many play at once. The
 * constructor reloads unfinished tasks, drops those that fail a file check, and pauses the rest.
 * addTask, play, pause, startAll, interrupt and delTask change a task and save it, mostly under
 * mLock. Each task is a DownloadListenerImpl that its downloader calls back. Those callbacks save
 * the task, notify listeners filtered by flags, and call stateChangePlay so that waiting tasks are
 * tried again.
 */
package com.talrator.tujun2.download;

import com.talrator.tujun2.GlobalParams;
import com.talrator.tujun2.TujunApp;
import com.talrator.tujun2.util.C;
import com.talrator.tujun2.util.FileUtil;
import com.talrator.tujun2.util.LogUtil;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class DownloadManager {
	/** 允许同时下载的最大任务数 */
	public static int MAX_TASKS_NUM = 3;
	/**
	 * Raising DB_VERSION triggers the upgrade listener below, which drops the whole database and
	 * so loses every stored task.
	 */
	public static String DB_NAME = "hdit.db";
	public static int DB_VERSION = 1;
	/** 下载完成时间的格式 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/** 单例对象 */
	private static DownloadManager INSTANCE = new DownloadManager();
	/**
	 * 下载文件的保存目录
	 */
	private String mSaveFolder;
	/**
	 * 互斥锁
	 */
	private Object mLock;
	
	/**
	 * Assigned by the singleton's constructor when the class is initialised; tasks use it from
	 * their callbacks to save themselves.
	 */
	private static DbUtils db;
	/**
	 * 下载任务列表
	 */
	private List<DownloadListenerImpl> mDownloadData;
	
	/**
	 * 下载器对象
	 */
	private Class<? extends IDownload> mDownloader = DownLoadFTPImpl.class;

	/**
	 * private constructor
	 */
	private DownloadManager() {
		// addTask joins this folder directly to the file name, so a path separator must already
		// end it.
		mSaveFolder = C.invariant.VIDEO_DIR;
		mLock = new Object();
		mDownloadData = new ArrayList<DownloadListenerImpl>();
		
		db = DbUtils.create(TujunApp.instance, DB_NAME, DB_VERSION, new DbUtils.DbUpgradeListener() {
			
			@Override
			public void onUpgrade(DbUtils pDbUtils, int pOldVersion, int pNewVersion) {
				try {
					// Dropping the database rather than migrating it discards all saved tasks on
					// any version change.
					pDbUtils.dropDb();
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
		});
		
		try {
			// Only rows whose download column equals "undownload" are restored; a null result is
			// replaced by an empty list.
			mDownloadData = db.findAll(Selector.from(DownloadListenerImpl.class).where("download","=","undownload"));
			if (mDownloadData == null) {
				mDownloadData = new ArrayList<DownloadListenerImpl>();
			} else {
				List<DownloadListenerImpl> vDelDownloads = new ArrayList<DownloadListenerImpl>();
				for (DownloadListenerImpl downloadListenerImpl : mDownloadData) {
					// Tasks to drop are collected first because removing from mDownloadData inside
					// this for-each loop would throw ConcurrentModificationException.
					if(new File(downloadListenerImpl.fileSavePath).isFile()&&!FileUtil.isExist(downloadListenerImpl.fileSavePath)){
						vDelDownloads.add(downloadListenerImpl);
						db.delete(downloadListenerImpl);
					}
				}
				if(vDelDownloads.size()>0)
					mDownloadData.removeAll(vDelDownloads);
				
				// Restored tasks have no downloader yet, so every task that is not done is marked
				// PAUSE and saved until something resumes it.
				pauseAll();
			}
			
		} catch (DbException e) {
			LogUtils.e(e.getMessage(), e);
		}
		
	}

	public int getDownloadInfoListCount() {
		return mDownloadData.size();
	}

	public DownloadListenerImpl getDownloadInfo(int pIndex) {
		return mDownloadData.get(pIndex);
	}

	/**
	 * Linear search that returns the first task with an equal url, or null.
	 */
	public DownloadListenerImpl getDownloadInfo(String pUrl) {
		for (DownloadListenerImpl vInfo : mDownloadData) {
			if (vInfo.url.equals(pUrl)) {
				return vInfo;
			}
		}
		return null;
	}

	/**
	 * Returns the live list, so callers see later changes, and anything they modify skips mLock
	 * and the database.
	 */
	public List<DownloadListenerImpl> getDownloadInfoList() {
		return mDownloadData;
	}

	/**
	 * Called from task callbacks and retries play for each waiting task; play starts it or leaves
	 * it waiting while the limit is still reached.
	 */
	private void stateChangePlay() throws DbException {
		for (DownloadListenerImpl vInfoSupporter : mDownloadData) {
			if (IDownload.STATE_WAIT == vInfoSupporter.mState) {
				this.play(vInfoSupporter);
			}
		}
	}

	public static DownloadManager getIntance() {
		return INSTANCE;
	}

	/**
	 * Stops each downloader and detaches all listeners, then empties the list; database rows and
	 * files are kept.
	 */
	public void clear() {
		synchronized (mLock) {
			for (DownloadListenerImpl vInfo : mDownloadData) {
				if (null != vInfo.mDown)
					vInfo.mDown.setState(IDownload.STATE_INTERRUPT);
				vInfo.mList.clear();
			}
			mDownloadData.clear();
		}
	}

	/**
	 * 设置任务的下载器
	 * <p><b>NOTE:</b></p>
	 * <li> 只影响之后新创建的下载器对象，已创建下载器的任务不受影响;</li>
	 * 
	 * @param pClass 实现类对象{@link IDownload}
	 */
	public void setDownloader(final Class<? extends IDownload> pClass) {
		mDownloader = pClass;
	}

	/**
	 * Returns true when the task is started or queued, and false for null or for a task already in
	 * PLAY.
	 */
	public boolean play(final DownloadListenerImpl pInfo) throws DbException {
		boolean vRes = false;
		
		if (null != pInfo) {
			int vSetTaskNum = MAX_TASKS_NUM;
			int vTaskNum = mDownloadData.size();
			// Example: with MAX_TASKS_NUM 3 and five tasks of which three play, the count hits 3
			// during the scan and a normal, paused or interrupted task becomes WAIT, is saved and
			// notified. With three tasks or fewer this check is skipped.
			if (vTaskNum > vSetTaskNum) {
				int vPlayTask = 0;
				for (DownloadListenerImpl vInfoSupporter : mDownloadData) {
					if (vInfoSupporter.mState == IDownload.STATE_PLAY) {
						vPlayTask++;
					}
					if (vPlayTask == vSetTaskNum) {
						synchronized (mLock) {
							if ((pInfo.mState == IDownload.STATE_NORMAL || pInfo.mState == IDownload.STATE_PAUSE || pInfo.mState == IDownload.STATE_INTERRUPT)
									&& pInfo.mState != IDownload.STATE_WAIT) {
								pInfo.mState = IDownload.STATE_WAIT;
								db.saveOrUpdate(pInfo);
								pInfo.onStateChange(IDownload.STATE_WAIT);
							}
							return true;
						}
					}
				}
			}

			// PLAY is set before the transfer starts, so a second call for the same task does
			// nothing.
			if (pInfo.mState != IDownload.STATE_PLAY) {

				pInfo.mState = IDownload.STATE_PLAY;
				synchronized (mLock) {
					if (null == pInfo.mDown) {
                        try {
                            pInfo.mDown = mDownloader.newInstance();
                        } catch (InstantiationException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                    }
					// The task is its own downloader listener, so progress, finish and error
					// callbacks arrive in DownloadListenerImpl.
					pInfo.mDown.setOnDownloadListener(pInfo);
					// The path still ends in .tmp here; onFinish removes that suffix after a
					// complete download.
					pInfo.mDown.download(pInfo.url,pInfo.fileSavePath);
					db.saveOrUpdate(pInfo);
				}
				vRes = true;
			}

		}
		return vRes;
	}

	public boolean pause(final DownloadListenerImpl pInfo) throws DbException {
		boolean vRes = false;
		if (null != pInfo) {
			synchronized (mLock) {
				if (pInfo.mDown != null) {
					pInfo.mDown.setState(IDownload.STATE_PAUSE);
				}
				// A waiting task has no running transfer, so the pause is announced here;
				// onStateChange also saves it and retries waiting tasks, and since mLock is
				// reentrant the nested play calls do not block.
				if (pInfo.mState == IDownload.STATE_WAIT) {
					pInfo.onStateChange(IDownload.STATE_PAUSE);
				}
				pInfo.mState = IDownload.STATE_PAUSE;
				db.saveOrUpdate(pInfo);
				vRes = true;
			}
		}
		return vRes;
	}

	/**
	 * Done and already paused tasks are skipped; all others, waiting ones included, become PAUSE
	 * without listener notice, and the list is saved in one call.
	 */
	public void pauseAll() throws DbException {
		synchronized (mLock) {
			for (DownloadListenerImpl vInfo : mDownloadData) {
				if (null != vInfo
						&& vInfo.mState != IDownload.STATE_PAUSE
						&& vInfo.mState != IDownload.STATE_DONE) {
					if (null != vInfo.mDown)
						vInfo.mDown.setState(IDownload.STATE_PAUSE);
					vInfo.mState = IDownload.STATE_PAUSE;
				}
			}
			db.saveOrUpdateAll(mDownloadData);
		}
	}

	/**
	 * Resumes every paused task at once without play's limit check, and leaves each task's mState
	 * unchanged.
	 */
	public void startAll() throws DbException {
		synchronized (mLock) {
			for (DownloadListenerImpl vInfo : mDownloadData) {
				if (null != vInfo
						&& vInfo.mState == IDownload.STATE_PAUSE) {
					// A task restored from the database has no downloader yet.
					if (null == vInfo.mDown) {
						try {
							vInfo.mDown = mDownloader.newInstance();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					vInfo.mDown.setState(IDownload.STATE_PLAY);
					vInfo.mDown.setOnDownloadListener(vInfo);
					vInfo.mDown.download(vInfo.url,vInfo.fileSavePath);
				}
			}
			db.saveOrUpdateAll(mDownloadData);
		}
	}

	/**
	 * Signals INTERRUPT to the downloader but leaves mState as it is; only the record is saved.
	 */
	public boolean interrupt(final DownloadListenerImpl pInfo) throws DbException {
		boolean vRes = false;
		if (null != pInfo) {
			synchronized (mLock) {
				if (pInfo.mDown != null)
					pInfo.mDown.setState(IDownload.STATE_INTERRUPT);
				db.saveOrUpdate(pInfo);
				vRes = true;
			}
		}
		return vRes;
	}

	/**
	 * Refused when an unfinished task with this url is listed or no folder is set. saveBindingId
	 * stores the task and fills its id before play starts or queues it; an exception from any step
	 * returns false.
	 */
	public boolean addTask(final String pFileName,final String pUrl,final long fileLength,final String download) {
		boolean vRes = false;
		if (!isExist(pUrl)&&null != mSaveFolder) {
				try {
					DownloadListenerImpl vInfo = new DownloadListenerImpl();
					vInfo.username = GlobalParams.instance.user.account;
					vInfo.url = pUrl;
					vInfo.fileSavePath=mSaveFolder + pFileName +".tmp";
					vInfo.fileName=pFileName;
					vInfo.fileLength = fileLength;
					
					vInfo.mDown = mDownloader.newInstance();
					vInfo.mState = IDownload.STATE_NORMAL;
					vInfo.download = download;
					synchronized (mLock) {
						mDownloadData.add(vInfo);
						db.saveBindingId(vInfo);
					}
					play(vInfo);
					vRes = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		return vRes;
	}
	
	/**
	 * 检查该链接是否已有未下载完成的任务
	 */
	public boolean isExist(String pUrl){
		boolean found = false;
		for (DownloadListenerImpl ds : mDownloadData) {
			if( ds.url.equals(pUrl) && ds.download.equalsIgnoreCase("undownload") ){
				found = true;
				break;
			}
		}
		return found;
	}

	public boolean delTask(final DownloadListenerImpl pInfo) throws DbException {
		boolean vRes = false;
				synchronized (mLock) {
					// The file and record are deleted only if the task was in the list. A running
					// transfer is stopped first, so the deleted task is neither finished nor saved again.
					if (mDownloadData.remove(pInfo)) {
						vRes = true;
						if (pInfo.mDown != null && pInfo.mState != IDownload.STATE_PAUSE
								&& pInfo.mState != IDownload.STATE_DONE)
							pInfo.mDown.setState(IDownload.STATE_PAUSE);
						FileUtil.deleteFile(new File(pInfo.fileSavePath));
						db.delete(pInfo);
					}
				}
		return vRes;
	}
	
	/**
	 * Applies delTask's steps to every task, then empties the list once, since the iterator is
	 * only read inside the loop.
	 */
	public void delAll() throws DbException {
		synchronized (mLock) {
			DownloadListenerImpl vDownloadListener;
			for (Iterator<DownloadListenerImpl> iterator = mDownloadData
					.iterator(); iterator.hasNext();) {
				vDownloadListener = iterator.next();
				if (null != vDownloadListener.mDown && vDownloadListener.mState != IDownload.STATE_PAUSE
						&& vDownloadListener.mState != IDownload.STATE_DONE)
					vDownloadListener.mDown.setState(IDownload.STATE_PAUSE);
				FileUtil.deleteFile(new File(vDownloadListener.fileSavePath));
				db.delete(vDownloadListener);
			}
			mDownloadData.clear();
		}
	}

	/**
	 * A listener is added only to an unfinished task and only once; returns whether it was added.
	 */
	public boolean registerNotify(final DownloadListenerImpl pInfo, final IDownloadListener pListener) {
		boolean vState = false;
		if (pInfo != null) {
			if (pInfo.mState != IDownload.STATE_DONE
					&& !pInfo.mList.contains(pListener)) {
				vState = pInfo.mList.add(pListener);
			}
		}
		return vState;
	}

	public boolean unRegisterNotify(final DownloadListenerImpl pInfo, final IDownloadListener pListener) {
		boolean vState = false;
		if (pInfo != null) {
			// False for a null task or a listener that was never registered.
			vState = pInfo.mList.remove(pListener);
		}
		return vState;
	}

	/**
	 * Only tasks added afterwards use the new folder; existing tasks keep their fileSavePath.
	 */
	public void setSaveFolder(String pSaveFolder) {
		mSaveFolder = pSaveFolder;
	}
	
	public String getSaveFolder(){
		return mSaveFolder;
	}

	/**
	 * One download task: stored through DbUtils, it also holds its running downloader in mDown and
	 * its listeners in mList, and it forwards callbacks from mDown to them.
	 */
	public static class DownloadListenerImpl implements IDownloadListener {
		
		/**
		 * Filled by saveBindingId in addTask.
		 */
		public long id;
		public String url;
		public String fileName;
		public String fileSavePath;
		public Integer mState = IDownload.STATE_NORMAL;
		public long fileLength;
		public long progress;
		public String username;
		public String doneTime;
		/**
		 * Set from addTask's argument and compared with "undownload" on load and in isExist;
		 * nothing here changes it.
		 */
		public String download;
		public IDownload mDown = null;

		/**
		 * Vector gives synchronized add and remove for listeners registered from other threads.
		 */
		public List<IDownloadListener> mList = new Vector<IDownloadListener>(3);

		public void onFinish() {
			LogUtil.log("onFinish()");
			File vF = new File(fileSavePath);
			// Counts as complete only if the file exists, its length equals fileLength and its
			// path still ends in .tmp. Example: fileLength 1000 with a 999-byte file goes to
			// downloadFail.
			if (vF.length()==fileLength&&vF.exists()&&vF.getAbsolutePath().endsWith(".tmp")) {
				mState = IDownload.STATE_DONE;
				doneTime=DownloadManager.sdf.format(new Date(System.currentTimeMillis()));
				vF.renameTo(new File(vF.getAbsolutePath().replace(".tmp", "")));
				fileSavePath=vF.getAbsolutePath().replace(".tmp", "");
				try {
					db.saveOrUpdate(this);
				} catch (DbException e) {
					e.printStackTrace();
				}
				try {
					// Waiting tasks are retried before listeners hear onFinish.
					DownloadManager.getIntance().stateChangePlay();
				} catch (DbException e) {
					e.printStackTrace();
				}
				for (IDownloadListener vListener : mList) {
					if (check(IDownloadListener.FLAG_FINISH, vListener.getNotifyFlags())) {
						vListener.onFinish();
					}
				}
			}else{
				downloadFail();
			}
		}

		public void onProgress(long pValue) {
			if (fileLength>0) {
				// Progress is stored and reported only when the integer percentage changes.
				// Example: fileLength 1000, progress 120 (12%), pValue 125 (12%) returns, while
				// 130 (13%) is stored. With fileLength 0 or less, every value is forwarded and
				// nothing is stored.
				if (pValue*100/fileLength==progress*100/fileLength) {
					return ;
				}
				progress = pValue;
				LogUtil.log(fileName+" onProgress()" +fileLength+"    "+ pValue * 100 / fileLength);
				if (fileLength>0&&pValue>fileLength) {
					LogUtil.log("超过100   length" +fileLength+"    "+ pValue * 100 / fileLength);
					downloadFail();
					return ;
				}
			}
			for (IDownloadListener vListener : mList) {
				if (check(IDownloadListener.FLAG_PROGRESS, vListener.getNotifyFlags())) {
					vListener.onProgress(pValue);
				}
			}
		}

		/**
		 * Stops the transfer, reports an IO error through onError, deletes the partial file and
		 * resets progress.
		 */
		private void downloadFail() {
			if (mDown != null) {
				mDown.setState(IDownload.STATE_PAUSE);
			}
			onError(IDownload.STATE_ERROR_IO);
			File vTmp=new File(fileSavePath);
			if (vTmp.exists()) {
				vTmp.delete();
			}
			progress=0;
		}

		public void onStateChange(int pState) {
			LogUtil.log("onStateChange()"+pState);
			mState = pState;
			try {
				db.saveOrUpdate(this);
			} catch (DbException e) {
				e.printStackTrace();
			}
			for (IDownloadListener vListener : mList) {
				if (check(IDownloadListener.FLAG_STATE_CHANGE, vListener.getNotifyFlags())) {
					vListener.onStateChange(pState);
				}
			}
			// States above WAIT (PAUSE, INTERRUPT, DONE and the error codes) also trigger a retry
			// of waiting tasks.
			if (pState > IDownload.STATE_WAIT) {
				try {
					DownloadManager.getIntance().stateChangePlay();
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
		}

		public void onError(int pErrorMsg) {
			LogUtil.log("onError()"+pErrorMsg);
			// Any error code leaves the task in INTERRUPT; the code itself only goes to listeners.
			mState = IDownload.STATE_INTERRUPT;
			try {
				db.saveOrUpdate(this);
			} catch (DbException e) {
				e.printStackTrace();
			}
			for (IDownloadListener vListener : mList) {
				if (check(IDownloadListener.FLAG_ERROR, vListener.getNotifyFlags())) {
					vListener.onError(pErrorMsg);
				}
			}
			try {
				DownloadManager.getIntance().stateChangePlay();
			} catch (DbException e) {
				e.printStackTrace();
			}
		}

		/**
		 * FLAG_NOT mutes a listener, any flags containing FLAG_ALL get every event, and otherwise
		 * the event bit must be set. Example: 0x0A passes an error (0x08) but not a finish (0x01).
		 */
		private boolean check(final int pCurFlag, final int pFlags) {
			boolean wanted = false;
			if (pFlags == IDownloadListener.FLAG_NOT) {
				wanted = false;
			} else if ((pFlags & IDownloadListener.FLAG_ALL) != 0) {
				wanted = true;
			} else if ((pCurFlag & pFlags) != 0) {
				wanted = true;
			} else {
				wanted = false;
			}

			return wanted;
		}

		public int getNotifyFlags() {
			return IDownloadListener.FLAG_ALL;
		}
	}//@end public static class DownloadListenerImpl implements IDownloadListener

}
