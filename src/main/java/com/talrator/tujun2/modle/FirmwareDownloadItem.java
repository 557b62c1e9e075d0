/*
 * Describes one device's firmware download: the communication module's version and file size,
 * whether an upgrade is needed, the target device and where the file is saved. The callback is
 * transient, so serialization skips it.
 */
package com.talrator.tujun2.modle;

import com.talrator.tujun2.activity.DownloadFirmwareListActivity;
import com.talrator.tujun2.download.DownloadManager;

public class FirmwareDownloadItem {
	public DownloadManager.DownloadListenerImpl downloadListenerImpl;
	public transient DownloadFirmwareListActivity.DownloadCallBack callBack;
	public boolean isShowDele = false;// 是否显示删除按钮
	//通信模块版本号
	public String sfVersion;
	//通信模块文件大小
	public long fileSize;
	//是否需要升级
	public boolean needUpdateVersion =false;
	//终端IMEI号
	public String imei;
	//最新固件版本
	public String lastVersion;
	//硬件型号
	public String mcType;
	//下载保存的文件名
	public String fileName;
	//下载保存的文件路径
	public String filePath;
	//车牌名称
	public String carName;

}
