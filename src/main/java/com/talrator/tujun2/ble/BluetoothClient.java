package com.talrator.tujun2.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.talrator.tujun2.AutoSyncFile;
import com.talrator.tujun2.SharedPref;

import java.lang.reflect.Method;
import java.util.Set;

/**
 * Reports progress to the handler as AutoSyncFile message codes. AUTO_SYNC_START means connecting,
 * BLE_BOND_START means pairing, and AUTO_SYNC_ERROR means failure, with the exception message as obj
 * when there is one.
 */
public class BluetoothClient extends Bluetooth {
    private static final String TAG = "BLE";
    private BluetoothCommThread mComm;
    // the device connect() asked to pair with; bond changes of other devices are not ours
    private String mBondMac;

    public BluetoothClient(Context context, Handler handler) {
        super(context);
        mHandler = handler;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        // 注册BroadcastReceive
        context.registerReceiver(mReceiver, filter);
    }

    // BroadcastReceiver for discovery and bond state events.
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)){
                //蓝牙搜索开始
            }else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Discovery has found a device. Get the BluetoothDevice
                // object and its info from the Intent.
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if(mCallback != null){
                    mCallback.onScan(device);
                }
            } else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
                //搜索结束
                log("ACTION_DISCOVERY_FINISHED");
            } else if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)){
                //绑定状态改变
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The device extra is used without a null check.
                final String mac = device.getAddress();
                log("ACTION_BOND_STATE_CHANGED " + device.getBondState());
                if (!mac.equals(mBondMac)) {
                    return;
                }
                switch (device.getBondState()) {
                    case BluetoothDevice.BOND_BONDING:
                        // 正在配对
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        // 配对结束
                        // Posted with this client as token, so destroy() can drop it.
                        mHandler.postAtTime(new Runnable() {
                            @Override
                            public void run() {
                                log("BOND_BONDED runnable");
                                connect(mac);
                            }
                        }, BluetoothClient.this, SystemClock.uptimeMillis() + 10000);
                        // Runs at once, before the delayed connect. It stops discovery and drops
                        // any current comm thread.
                        cancel();
                        break;
                    // Bond removed or pairing failed is reported as AUTO_SYNC_ERROR.
                    case BluetoothDevice.BOND_NONE:
                        //取消配对/未配对
                        mHandler.obtainMessage(AutoSyncFile.AUTO_SYNC_ERROR).sendToTarget();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * 获取当前设备默认绑定蓝牙设备.
     *
     */
    public String checkDefDev(){
        //检查蓝牙可用性
        if(!mAdapter.isEnabled()){
            // enable() returns before the adapter is on, so the loop below waits for it.
            mAdapter.enable();
        }
        //等待蓝牙状态改变 (at most 10 s, so a refused enable does not hang the caller)
        int waits = 0;
        while (mAdapter.getState() != mAdapter.STATE_ON && waits++ < 100){
            try {
                Thread.currentThread().sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        //返回保存的默认蓝牙设备
        return SharedPref.instance.getBleDefDev();
    }

    /**
     * 获取本机已绑定蓝牙设备.
     *
     */
    public void getBondDev(){
        // 获取手机本地已经配对的蓝牙设备列表。
        Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();
        // An empty bonded set reports nothing to the listener.
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                if(mCallback != null){
                    mCallback.onScan(device);
                }
            }
        }
    }

    /**
     * 开始搜索远程蓝牙设备.
     *
     */
    public void startDiscovery(){
        // Skips the start while discovery is running, so discovery is never restarted.
        if(!mAdapter.isDiscovering()){
            mAdapter.startDiscovery();
        }
    }

    /**
     * 连接远程bluetooth设备.
     *
     * @param mac bluetooth address
     */
    public void connect(String mac) {
        // 开始连接
        mHandler.obtainMessage(AutoSyncFile.AUTO_SYNC_START).sendToTarget();
        // An invalid address throws here, outside the try, so it reaches the caller instead of
        // becoming message AUTO_SYNC_ERROR.
        BluetoothDevice dev = mAdapter.getRemoteDevice(mac);

        if (mAdapter.isDiscovering()) {
            // Discovery is stopped before pairing or connecting, because an ongoing discovery
            // slows a connection.
            mAdapter.cancelDiscovery();
        }
        try {
            if (dev.getBondState() == BluetoothDevice.BOND_NONE) {
                log("connect BOND_NONE");
                // 开始配对
                mHandler.obtainMessage(AutoSyncFile.BLE_BOND_START).sendToTarget();
                //创建配对；配对结束后BOND_STATE状态改变，由mReceiver的回调发起连接
                mBondMac = dev.getAddress();
                Method creMethod = BluetoothDevice.class.getMethod("createBond");
                creMethod.invoke(dev);
            } else if (dev.getBondState() == BluetoothDevice.BOND_BONDED) {
                log("connect BOND_BONDED");
                // The connection runs on its own thread. Its result comes back as a handler
                // message; startComm is not called from here.
                new BluetoothClientConnThread(mHandler, dev).start();
            }
        } catch (Exception e) {
            mHandler.obtainMessage(AutoSyncFile.AUTO_SYNC_ERROR, e.getMessage()).sendToTarget();
        }
    }

    /**
     * 处理连接成功后的数据收发.
     *
     * @param socket 远程连接端
     */
    public void startComm(BluetoothSocket socket) {
        mComm = new BluetoothCommThread(mHandler, socket);
        mComm.start();
    }

    /**
     * 停止搜索并释放通信线程.
     */
    public void cancel() {
        if (mAdapter != null) {
            if (mAdapter.isDiscovering()) {
                mAdapter.cancelDiscovery();
            }
        }
        if (mComm != null) {
            mComm.cancel();
        }
        // Cleared so a second cancel() does not cancel the same thread again.
        mComm = null;
        log("ble disconnect");
    }

    @Override
    public void destroy() {
        // Unregisters first. A second destroy() makes unregisterReceiver throw
        // IllegalArgumentException.
        mContext.unregisterReceiver(mReceiver);
        mHandler.removeCallbacksAndMessages(this);
        cancel();
    }

    private void log(String msg) {
        Log.d(TAG, toString() + "=>" + msg);
    }

    private void logE(String msg) {
        Log.e(TAG, toString() + "=>" + msg);
    }
}
