package com.talrator.tujun2.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talrator.tujun2.AutoSyncFile;

import java.io.IOException;

/**
 * 在一个独立的线程中尝试连接远程蓝牙设备.
 * <p/>
 * 线程传递连接动作的各个时期的状态
 *
 */
public class BluetoothClientConnThread extends Thread {
    private BluetoothDevice mServerDevice;
    private Handler mHandler;
    private BluetoothCommThread mComm;
    private static final String TAG = "BLE";

    /**
     *
     * @param handler 状态消息接收者
     * @param serverDev 远程蓝牙设备
     */
    public BluetoothClientConnThread(Handler handler, BluetoothDevice serverDev) {
        mHandler = handler;
        mServerDevice = serverDev;
    }

    public void run() {
        BluetoothSocket socket = null;
        try {
            // BLE_CONNECT_START goes out before the socket is created, so it arrives even when
            // creation fails.
            mHandler.obtainMessage(AutoSyncFile.BLE_CONNECT_START).sendToTarget();
            // We have a socket that we can use to connect to the server
            socket = mServerDevice.createRfcommSocketToServiceRecord(Bluetooth.BLUETOOTH_SERIAL_BOARD);
            // Blocks until connected or throws.
            socket.connect();
        } catch (Exception ex) {
            // On any failure the socket is closed, AUTO_SYNC_ERROR is sent with the message, and the
            // thread ends without sending BLE_CONNECT_SUCC.
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            log("BluetoothClientConnThread，e="+ex.getMessage());
            mHandler.obtainMessage(AutoSyncFile.AUTO_SYNC_ERROR, ex.getMessage()).sendToTarget();
            return;
        }
        // 连接成功，将socket及设备信息交给handler
        Message msg = new Message();
        // BLE_CONNECT_SUCC passes the open socket in obj and the mac and name in data. The receiver
        // then owns the socket and must close it. The name may be null.
        msg.what = AutoSyncFile.BLE_CONNECT_SUCC;
        msg.obj = socket;
        Bundle bu = new Bundle();
        bu.putString("mac", mServerDevice.getAddress());
        bu.putString("name", mServerDevice.getName());
        msg.setData(bu);
        mHandler.sendMessage(msg);
    }

    private void log(String msg) {
        Log.d(TAG, toString() + "=>" + msg);
    }

    private void logE(String msg) {
        Log.e(TAG, toString() + "=>" + msg);
    }
}
