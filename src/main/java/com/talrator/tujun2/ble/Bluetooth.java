/*
 * Base for Bluetooth helpers. It keeps the context, adapter, handler and scan listener that a
 * subclass such as BluetoothClient fills in and uses, and it requires destroy() to release what
 * the subclass holds.
 */
package com.talrator.tujun2.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import java.util.UUID;

/**
 * Bluetooth基类.
 *
 */
abstract public class Bluetooth {
    protected BluetoothAdapter mAdapter;
    protected OnScanDevice mCallback;
    protected Context mContext;
    protected Handler mHandler;
    public static final int REQUEST_ENABLE_BT = 1;
    //此处用于简单实现传统蓝牙通信（串口服务UUID）
    public static UUID BLUETOOTH_SERIAL_BOARD = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Only the context is set here. The subclass constructor must assign mAdapter and mHandler
     * before anything uses them.
     */
    public Bluetooth(Context ctx) {
        mContext = ctx;
    }

    /**
     * 设置蓝牙搜索监听.
     *
     * @param callback 搜索监听
     */
    public void setScanListener(OnScanDevice callback) {
        mCallback = callback;
    }

    /**
     * 释放蓝牙相关资源
     */
    public abstract void destroy();

    /**
     * 蓝牙搜索监听.
     */
    public interface OnScanDevice {
        /**
         * 处理已搜索到的蓝牙.
         *
         * @param dev 已搜索设备
         * @param param 附加数据
         */
        void onScan(BluetoothDevice dev, Object... param);
    }
}
