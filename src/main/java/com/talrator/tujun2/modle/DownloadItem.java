/*
 * Holds per-row state for a download list: the manager's listener, the screen's callback, and
 * whether the delete button shows.
 */
package com.talrator.tujun2.modle;

import com.talrator.tujun2.activity.DownloadListActivity;
import com.talrator.tujun2.download.DownloadManager;

public class DownloadItem {
	public DownloadManager.DownloadListenerImpl downloadListenerImpl;
	public DownloadListActivity.DownloadCallBack callBack;
	public boolean isShowDele = false;// 是否显示删除按钮
}
