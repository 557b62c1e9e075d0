/*
 * Lists the firmware files downloaded for the current car type and lets the user expand a row to
 * delete a file or push it to the device over a raw socket. getDirData lists the folder on a
 * worker thread and posts JUST_DO_NOTIFY_CHANGE or NO_LATEST_VERSION_FILE, and mHandler then gives
 * mResult to the adapter. An upload click stores the row's path in filePath and starts uploadFile
 * on a new thread. That thread exchanges packets built by pack with the server and posts
 * wait-hint, percent, finish or failure messages back to mHandler. mResult and filePath are shared
 * between the UI thread and these worker threads.
 */
package com.talrator.tujun2.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrator.tujun2.GlobalParams;
import com.talrator.tujun2.base.BaseActivity;
import com.talrator.tujun2.base.BaseListAdapter;
import com.talrator.tujun2.ftp.FTPManager2;
import com.talrator.tujun2.util.C;
import com.talrator.tujun2.util.AppUtil;
import com.talrator.tujun2.util.DateUtils;
import com.talrator.tujun2.util.FileUtil;
import com.talrator.tujun2.view.PullDownListView;
import com.fennovel.anbeisi.R;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.upgrade_firmware)
public class FirmwareUpgradeActivity extends BaseActivity implements
		View.OnClickListener,
		BaseListAdapter.IBaseListAdapter<FirmwareUpgradeActivity.FileBean> {

	@ViewInject(R.id.file_list_view)
	private PullDownListView mListView;
	@ViewInject(R.id.error_tips)
	private TextView mErrorTipsTv;
	@ViewInject(R.id.no_file)
	private TextView no_file;
	@ViewInject(R.id.pd_remote_file)
	private ProgressBar pd_remote_file;
	private Dialog delDialog;
	private BaseListAdapter<FileBean> mAdapter;
	/**
	 * Folder scanned by getFileList; it must end with '/' because getFileList builds each absPath
	 * by joining this folder and the file name directly.
	 */
	private static final String INDIR = C.invariant.DOWNLOAD_DIR
			+ "firmware/";
	/**
	 * Message codes for mHandler; worker threads post these so that dialog, toast and adapter
	 * changes run on the main thread.
	 */
	private final int FILE_LATEST_VERSION = 0x01;
	private final int FILE_UPLOAD_FINISH = 0x02;
	private final int FILE_UPDATA_PERCENT = 0x03;
	private final int SOCKET_CONNECT_INTRRUPT = 0x04;
	private final int JUST_DO_NOTIFY_CHANGE = 0x05;
	private final int NO_LATEST_VERSION_FILE = 0x06;
	private final int SHOW_WAIT_HINT = 0x07;
	private final int CLOSE_WAIT_HINT = 0x08;
	
	private String filename = "";
	private int filetype = -1;

	/**
	 * Path of the row whose delete or upload button was tapped last; the delete confirmation in
	 * onClick and uploadFile both read it.
	 */
	private String filePath = "";
	/**
	 * Horizontal upload dialog, set up in initView with a max of 100, so the percentages sent with
	 * FILE_UPDATA_PERCENT map directly onto it.
	 */
	private ProgressDialog mDialog;
	private List<FileBean> mResult = new ArrayList<FileBean>();
	/**
	 * Created on the main thread as an activity field, so handleMessage runs there and may touch
	 * views and dialogs.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case FILE_LATEST_VERSION:
				toast(R.string.latest_version);
				break;
			case FILE_UPLOAD_FINISH:
				mDialog.dismiss();
				toast(R.string.update_completed);
				break;
			case FILE_UPDATA_PERCENT:
				// The dialog is shown lazily on the first percent message, so a version check that
				// ends in FILE_LATEST_VERSION never shows it.
				if (!mDialog.isShowing()) {
					mDialog.show();
				}
				mDialog.setProgress(msg.arg1);
				break;
			case SOCKET_CONNECT_INTRRUPT:
				if (mDialog.isShowing()) {
					mDialog.dismiss();
				}
				toast(R.string.fail_connect);
				break;
			case JUST_DO_NOTIFY_CHANGE:
				try {
					// Hands the list filled by getDirData to the adapter; the notify below still
					// runs if setInitData throws.
					mAdapter.setInitData(mResult);
				} catch (Exception e) {
					e.printStackTrace();
				}
				mAdapter.notifyDataSetChanged();
				break;
			case NO_LATEST_VERSION_FILE:
				no_file.setVisibility(View.VISIBLE);
				no_file.setText("没有该设备的最新版本系统升级文件\n请前往车辆列表的系统更新项中查看是否有最新版本下载");
				break;
			case SHOW_WAIT_HINT:
				showProgressDialog(getString(R.string.connecting));
				break;
			case CLOSE_WAIT_HINT:
				closeProgressDialog();
				break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initTitle();
		init();

	}

	private void initView() {
		mDialog = new ProgressDialog(this);
		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);// 设置进度条风格为长条
		mDialog.setIcon(null);// 图标
		mDialog.setTitle(getString(R.string.upgradeing)); // 标题
		mDialog.setMessage(getString(R.string.wait_large_file)); // 提示消息
		mDialog.setMax(100);
		// Not cancelable, so the user cannot dismiss the progress while the worker thread is still
		// writing chunks.
		mDialog.setCancelable(false);
		mDialog.setIndeterminate(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		closeProgressDialog();
		mResult.clear();
		mAdapter = null;
	}

	private void init() {
		// Each call builds a new adapter and lists the folder again, which is how deletedFile
		// refreshes the list; the adapter is attached before the background listing ends and gets
		// its data later through JUST_DO_NOTIFY_CHANGE.
		mAdapter = new BaseListAdapter<FileBean>(getContext(), this, 10,
				R.layout.file_updata_apk_list_item, R.layout.list_loading);
		getDirData();
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				FileBean bean = (FileBean) parent.getItemAtPosition(position);
				// Toggles the row's expanded flag; getView reads it through filterFile to show or
				// hide the delete and upload buttons.
				if (bean.isopen) {
					bean.isopen = false;
				} else {
					bean.isopen = true;
				}
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	private void initTitle() {
		titleBarModle.setLeftText(R.string.back);
		titleBarModle.setLeftTextClickListener(this);
	}

	private void closeDelDialog() {
		if (delDialog != null) {
			delDialog.dismiss();
		}
	}

	private void deletedFile(String pFilePath) {
		FileUtil.deleteFile(new File(pFilePath));
		toast(R.string.delete_successful);
		// Clearing the list and calling init again rebuilds the adapter and rescans INDIR, so the
		// deleted file drops out of the list.
		mResult.clear();
		init();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// textView1 and rate_cancel_txt are the confirm and cancel texts of the delete dialog;
		// showDelDialog registers this activity as their listener.
		case R.id.textView1:
			closeDelDialog();
			deletedFile(filePath);
			break;
		case R.id.rate_cancel_txt:
			closeDelDialog();
			break;
		case R.id.tv_left:
			finish();
			break;
		}
	}

	public void getDirData() {
		mResult.clear();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Only the folder is listed on this worker thread; the adapter takes the list on
				// the UI thread.
				mResult = getFileList(INDIR);
				// An empty list, which also covers a missing folder, shows the no-file hint
				// instead of updating the adapter.
				if (mResult.size() > 0) {
					sendMessage(mHandler, JUST_DO_NOTIFY_CHANGE);
				} else {
					sendMessage(mHandler, NO_LATEST_VERSION_FILE);
				}
			};
		}).start();
	}

	private void filterFile(FileBean model, ViewHolder holder) {
		// Expanded rows show the operation layout with the open icon; collapsed rows use GONE, so
		// the row shrinks instead of keeping blank space.
		if (model.isopen) {
			holder.opration_layout.setVisibility(View.VISIBLE);
			holder.file_state.setImageResource(R.drawable.file_expand_open);
		} else {
			holder.opration_layout.setVisibility(View.GONE);
			holder.file_state.setImageResource(R.drawable.file_expand_close);
		}
	}

	private void showDelDialog() {
		View dialogView = LayoutInflater.from(this).inflate(
				R.layout.sync_del_file_dialog, null);
		TextView textView1 = (TextView) dialogView.findViewById(R.id.textView1);
		TextView rate_cancel_txt = (TextView) dialogView
				.findViewById(R.id.rate_cancel_txt);
		textView1.setOnClickListener(this);
		rate_cancel_txt.setOnClickListener(this);
		// Kept in delDialog so closeDelDialog can dismiss it from onClick.
		delDialog = deleteDialgo(this, dialogView);
		delDialog.show();
	}

	private Dialog deleteDialgo(Context ctx, View view) {
		Dialog dialog = new Dialog(ctx, R.style.Theme_Light_Dialog);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.dialogStyle);// 设置窗口弹出动画
		window.getDecorView().setPadding(0, 0, 0, 0);// 可以让弹出框撑满屏幕
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;// 设置宽度
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);
		dialog.setContentView(view);
		// Tapping outside closes the dialog without deleting anything.
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	@Override
	public void nextPage(int start, int size) {

	}

	class ViewHolder {
		public View opration_layout;
		public TextView file_sync_updata_btn;
		public TextView file_size;
		public TextView file_sync_del_btn;
		public TextView file_creation;
		public TextView file_name;
		public ImageView file_icon;
		public ImageView file_state;
	}

	class FileBean {
		public String absPath;
		public boolean isopen = false;
		public File file;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent,
			final FileBean value) {
		// Reuses the holder stored in the row's tag and creates it only for a new row view.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			holder.opration_layout = convertView
					.findViewById(R.id.opration_layout);
			holder.file_icon = (ImageView) convertView
					.findViewById(R.id.file_icon);
			holder.file_state = (ImageView) convertView
					.findViewById(R.id.file_state);
			holder.file_name = (TextView) convertView
					.findViewById(R.id.file_name);
			holder.file_creation = (TextView) convertView
					.findViewById(R.id.file_creation);
			holder.file_sync_del_btn = (TextView) convertView
					.findViewById(R.id.file_sync_del_btn);
			holder.file_size = (TextView) convertView
					.findViewById(R.id.file_size);
			holder.file_sync_updata_btn = (TextView) convertView
					.findViewById(R.id.file_sync_updata_btn);
			convertView.setTag(holder);
		}

		// Listeners are set again on every bind because rows are recycled and each click must
		// capture this row's FileBean.
		filterFile(value, holder);
		holder.file_name.setText(value.file.getName());
		holder.file_icon.setImageResource(R.drawable.default_file_icon);
		holder.file_size.setText(AppUtil.formateFileSize(value.file.length()));
		holder.file_creation.setText(DateUtils.longToDateFormat(
				value.file.lastModified(), "yyyy-MM-dd HH:mm")
				+ " 更新");
		holder.file_sync_del_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filePath = value.absPath;
				showDelDialog();
			}
		});
		final ViewHolder finalHolder = holder;
		holder.file_sync_updata_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filePath = value.absPath;
				// Disables the tapped button for 2000 ms to block repeated taps; the timer enables
				// it again whatever the upload's outcome.
				enableButton(finalHolder.file_sync_updata_btn, false);
				uploadFile();
			}
		});
		return convertView;
	}

	private void uploadFile() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Shown while connecting and waiting for the version reply; CLOSE_WAIT_HINT
					// follows once the reply is parsed, or on any exception.
					sendMessage(mHandler, SHOW_WAIT_HINT);
					Socket client = new Socket();
					client.connect(new InetSocketAddress(FTPManager2.SERVER,
							FTPManager2.FIRPORT));
					// Read once, so a later click that changes filePath does not affect this
					// upload. The version is the one in this file's name.
					String vFilePath = filePath;
					String vFileName = new File(vFilePath).getName();
					client.getOutputStream().write(
							requestCheckVersion(
									getDownloadFileSize(vFilePath), vFileName.substring(vFileName.indexOf("@") + 1)));
					long vAllLength = new File(vFilePath).length();
					byte[] buf = new byte[2048];
					// The whole reply is expected in this single read; responseCheckVersion needs
					// at least 10 bytes.
					int readLength = client.getInputStream().read(buf);
					int[] result = responseCheckVersion(buf, readLength);
					sendMessage(mHandler, CLOSE_WAIT_HINT);
					// A flag of 1 means the server wants the file; result[1] is the byte offset to
					// resume from, so sending continues from that offset instead of from the
					// start.
					if (result[0] == 1) {
						RandomAccessFile fis = new RandomAccessFile(vFilePath,
								"rw");
						fis.seek(result[1]);
						long vLength = result[1];
						while (-1 != (readLength = fis.read(buf))) {
							client.getOutputStream().write(
									requestUploadFileSection(buf, readLength));
							vLength += readLength;
							Message vMessage = mHandler.obtainMessage();
							vMessage.what = FILE_UPDATA_PERCENT;
							// Percent of the whole file sent so far, including the resume offset;
							// e.g. offset 0, a 10000-byte file and one 2048-byte chunk give
							// 2048*100/10000 = 20.
							vMessage.arg1 = (int) (vLength * 100 / vAllLength);
							mHandler.sendMessage(vMessage);
							Log.e("TAG", "..............."
									+ vMessage.arg1);
						}
						fis.close();
						// The type-3 packet marks the end of the file and is sent only after the
						// loop reaches end of file.
						client.getOutputStream().write(
								requestUploadFileDone());
						sendMessage(mHandler, FILE_UPLOAD_FINISH);
						Log.e("TAG", "---上传固件完成");
						client.close();
					} else {
						client.close();
						sendMessage(mHandler, FILE_LATEST_VERSION);
					}
				} catch (Exception e) {
					sendMessage(mHandler, CLOSE_WAIT_HINT);
					sendMessage(mHandler, SOCKET_CONNECT_INTRRUPT);
				}
			}
		}).start();

	}

	/**
	 * 获取文件列表
	 * 
	 * @param pPath
	 */
	private List<FileBean> getFileList(String pPath) {
		// Keeps only names that start with the current car's type and skips '.tmp' files; if
		// listFiles returns null for a missing folder, the list stays empty.
		List<FileBean> pList = new ArrayList<FileBean>();
		File vFile = new File(pPath);
		File[] vFiles = vFile.listFiles();
		if (vFiles != null && vFiles.length > 0) {
			for (int i = 0; i < vFiles.length; i++) {
				String vFileName = vFiles[i].getName();
				if (vFileName.startsWith(GlobalParams.instance.car.type)
						&& !vFileName.endsWith(".tmp")) {
					// 建立包含所有显示信息的节点
					FileBean vFileBean = new FileBean();
					// 文件路径
					vFileBean.absPath = pPath + vFiles[i].getName();
					// 以文件创建File
					vFileBean.file = vFiles[i];
					vFileBean.isopen = false;
					pList.add(vFileBean);
				}

			}
		}
		return pList;
	}

	/**
	 * Frames a packet as one byte 36, a 2-byte type, a 2-byte body length and the body, all
	 * big-endian by ByteBuffer's default, so the packet is length + 5 bytes; only the first length
	 * bytes of data are copied, so a partly filled buffer can be passed.
	 */
	public static byte[] pack(int pkgType, byte[] data, int length) {
		ByteBuffer buf = ByteBuffer.allocate(length + 5);
		buf.put((byte) 36);
		buf.putShort((short) pkgType);
		buf.putShort((short) length);
		buf.put(data, 0, length);
		System.out.println("pkgType:" + pkgType + " dataLength:" + length
				+ "  pkgLength:" + buf.position());
		return buf.array();
	}

	/**
	 * The body is the 4-byte file size followed by the UTF-8 version text; for a 4-byte version
	 * the body is 8 bytes and the packet 13.
	 */
	public static byte[] requestCheckVersion(int fileSize, String version)
			throws UnsupportedEncodingException {
		byte[] stringbuf = version.getBytes("utf-8");
		ByteBuffer buf = ByteBuffer.allocate(stringbuf.length + 4);
		buf.putInt(fileSize);
		buf.put(stringbuf);
		return pack(1, buf.array(), stringbuf.length + 4);
	}

	public static byte[] requestUploadFileSection(byte[] data, int length) {
		return pack(2, data, length);
	}

	/**
	 * A type-3 packet whose body is a single zero byte, 6 bytes in all.
	 */
	public static byte[] requestUploadFileDone() {
		byte[] buf1 = new byte[1];
		return pack(3, buf1, 1);

	}

	/**
	 * Reads the reply in the same frame layout as pack: after the 1-byte head, 2-byte type and
	 * 2-byte length it takes a 1-byte upgrade flag and a 4-byte offset; fewer than 10 bytes throw
	 * BufferUnderflowException.
	 */
	public static int[] responseCheckVersion(byte[] data, int length) {
		ByteBuffer buf = ByteBuffer.wrap(data, 0, length);
		char head = (char) buf.get();
		short c = buf.getShort();
		int dataLength = buf.getShort();
		int upgrade = buf.get();
		int fileOffset = buf.getInt();
		return new int[] { upgrade, fileOffset };
	}

	/**
	 * Returns the file length as an int, or 0 when the file is absent or opening it throws.
	 */
	public static int getDownloadFileSize(String path) {
		int length = 0;
		try {
			File file = new File(path);
			if (file.exists()) {
				RandomAccessFile raf = new RandomAccessFile(file, "r");
				length = (int) raf.length();
				raf.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return length;
	}

	private void enableButton(View pView, boolean bEnable) {
		pView.setEnabled(bEnable);
		delayEnableButton(pView);
	}

	/**
	 * Posted on a new Handler bound to the calling thread, which is the main thread when called
	 * from a click.
	 */
	private void delayEnableButton(final View pView) {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				pView.setEnabled(true);
			}
		}, 2000);
	}
}
