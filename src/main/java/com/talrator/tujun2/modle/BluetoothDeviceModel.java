package com.talrator.tujun2.modle;

/**
 * @Description 蓝牙设备实体类
 */

public class BluetoothDeviceModel {

    /**
     * 蓝牙设备名称
     */
    public String bluetoothName;

    /**
     * 蓝牙设备MAC
     */
    public String bluetoothMac;

}
