package com.talrator.tujun2.ble;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import com.talrator.tujun2.AutoSyncFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads from a connected Bluetooth serial socket on its own thread. The device sends text lines;
 * each non-empty line (its Wi-Fi SSID) is posted as AutoSyncFile.BLE_COMM_READ with the trimmed
 * String as obj. A read error that was not caused by cancel() is posted as AUTO_SYNC_ERROR with the
 * exception message.
 */
public class BluetoothCommThread extends Thread {
    private static final String TAG = "BLE";
    private final Handler mHandler;
    private final BluetoothSocket mSocket;
    private volatile boolean mCancelled = false;

    public BluetoothCommThread(Handler handler, BluetoothSocket socket) {
        mHandler = handler;
        mSocket = socket;
    }

    @Override
    public void run() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), "UTF-8"));
            String line;
            while (!mCancelled && (line = reader.readLine()) != null) {
                line = line.trim();
                log("read: " + line);
                if (line.length() > 0) {
                    mHandler.obtainMessage(AutoSyncFile.BLE_COMM_READ, line).sendToTarget();
                }
            }
        } catch (IOException e) {
            if (!mCancelled) {
                Log.e(TAG, toString() + "=>read failed " + e.getMessage());
                mHandler.obtainMessage(AutoSyncFile.AUTO_SYNC_ERROR, e.getMessage()).sendToTarget();
            }
        } finally {
            close();
        }
    }

    /**
     * Stops reading and closes the socket; the blocked read then ends without an AUTO_SYNC_ERROR message.
     */
    public void cancel() {
        mCancelled = true;
        close();
    }

    private void close() {
        try {
            mSocket.close();
        } catch (IOException e) {
            log("close: " + e.getMessage());
        }
    }

    private void log(String msg) {
        Log.d(TAG, toString() + "=>" + msg);
    }
}
