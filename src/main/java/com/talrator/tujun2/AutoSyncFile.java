/*
 * Ties a Bluetooth client, a Wi-Fi AP client and a repeating UDP request together through one
 * Handler, so every status message from these clients arrives in AutoHandle. The handler acts on
 * some codes: it saves the connected Bluetooth device and starts communication, joins an AP whose
 * SSID arrives over Bluetooth, and starts or stops the 3-second UDP loop. It then forwards every
 * message to the registered callback. The constructor registers with NetBroadcastReceiver, and
 * destroy undoes that and tears down all three channels.
 */
package com.talrator.tujun2;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talrator.tujun2.ap.WifiApClient;
import com.talrator.tujun2.ble.Bluetooth;
import com.talrator.tujun2.ble.BluetoothClient;
import com.talrator.tujun2.socket.UDPClient;

public class AutoSyncFile implements NetBroadcastReceiver.netEventHandler{

    private static final String TAG = "BLE";
    private Context mContext;
    private BluetoothClient ble;
    private WifiApClient ap;
    private AutoHandle mHandler;

    private IAutoSyncFileCallback mCallback;

    /**
     * Message codes are offsets from 100, so AUTO_SYNC_ERROR is 101 and UDP_COMM_READ is 108. The
     * clients built with mHandler post these values as msg.what.
     */
    public final static int AUTO_SYNC_START = 100;
    public final static int AUTO_SYNC_ERROR = AUTO_SYNC_START + 1;

    public final static int BLE_CONNECT_START = AUTO_SYNC_START + 2;
    public final static int BLE_CONNECT_SUCC = AUTO_SYNC_START + 3;
    public final static int BLE_SEARCH_FINISHED = AUTO_SYNC_START + 4;
    public final static int BLE_COMM_READ = AUTO_SYNC_START + 5;
    public final static int BLE_BOND_START = AUTO_SYNC_START + 6;

    public final static int UDP_COMM_START = AUTO_SYNC_START + 7;
    public final static int UDP_COMM_READ = AUTO_SYNC_START + 8;

    public static String mFtpIP;

    public AutoSyncFile(Context context){
        mContext = context;
        mHandler = new AutoHandle();
        ble = new BluetoothClient(mContext, mHandler);
        ap = new WifiApClient(mContext, mHandler);
        // Registration keeps this object referenced by the receiver until destroy() unregisters
        // it.
        NetBroadcastReceiver.registerStateChangeListener(this);
    }

    public void setCallback(IAutoSyncFileCallback cb){
        mCallback = cb;
    }

    public void destroy(){
        NetBroadcastReceiver.unregisterStateChangeListener(this);
        stopUDP();
        ap.destroy();
        ble.destroy();
    }

    /**
     * Unlike destroy(), this keeps the network listener registered and calls ble.cancel() instead
     * of ble.destroy().
     */
    public void cancel(){
        stopUDP();
        ap.destroy();
        ble.cancel();
    }

    public boolean checkWifiApEnable(){
        log("~~~~~~ SSID =" + ap.getSSID());
        // Quote characters are stripped before the prefix test, so a quoted SSID such as
        // "\"35AB\"" matches the prefix "35".
        if(ap.getSSID() != null &&
                ap.getSSID().replace("\"", "").startsWith(AutoSyncParams.AUTO_AP_HEAD)){
            return true;
        }
        return false;
    }

    public String checkDefDev(){
        return ble.checkDefDev();
    }

    public void getBondDev(){
        ble.getBondDev();
    }

    public void startDiscovery(){
        ble.startDiscovery();
    }

    public void setDiscoveryListener(Bluetooth.OnScanDevice listener){
        ble.setScanListener(listener);
    }

    public void connect(String addr){
        ble.connect(addr);
    }

    /**
     * The prefix and password are overwritten before the check. Because the prefix becomes the
     * SSID itself, the startsWith test always passes, and the result equals ap.isSSidExist(SSID).
     * An SSID shorter than 8 characters makes substring throw StringIndexOutOfBoundsException.
     */
    public boolean startSyncForAp(String SSID){
        AutoSyncParams.AUTO_AP_HEAD = SSID;
        // The AP password is the last 8 characters of the SSID
        AutoSyncParams.AUTO_AP_PSWD = SSID.substring(SSID.length() - 8);
        if (ap.isSSidExist(SSID)){
            if (SSID.startsWith(AutoSyncParams.AUTO_AP_HEAD)){
                return true;
            }
        }
        return false;
    }

    public void connectAp(String ssid){
        ap.connectAp(ssid);
    }

    public void stopSyncForAp(){
        stopUDP();
    }

    private void startUDP(){
        // Removing any queued copy first means repeated UDP_COMM_START messages leave only one
        // self-rescheduling chain running.
        mHandler.removeCallbacks(runnable);
        mHandler.post(runnable);
    }

    private void stopUDP(){
        // This cancels only a pending run. A UDPClient that has already started is not stopped.
        mHandler.removeCallbacks(runnable);
    }

    // Sends a UDP request and reschedules itself every 3 seconds until stopped
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            new UDPClient(mHandler).start();
            mHandler.postDelayed(this,3000);
        }
    };

    @Override
    public void onNetChange(boolean isNetConnected) {

    }

    public interface IAutoSyncFileCallback {
        void notify(Message message);
    }

    /**
     * Runs on the thread whose Looper was current when AutoSyncFile was constructed, since the
     * Handler is created with no explicit Looper.
     */
    private class AutoHandle extends Handler {
        @Override
        public void handleMessage (Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
                case BLE_CONNECT_SUCC:
                    Bundle bundle = msg.getData();
                    // The keys "mac" and "name" must match what the Bluetooth client puts in the
                    // message Bundle.
                    String mac = (String)bundle.get("mac");
                    String name = (String)bundle.get("name");
                    log("connect succ name =" + name + ", mac=" + mac);
                    // Persists the MAC as the default Bluetooth device before starting
                    // communication on the socket carried in msg.obj.
                    SharedPref.instance.setBleDefDev(mac);
                    ble.startComm((BluetoothSocket) msg.obj);
                    break;
                case BLE_COMM_READ:
                    String ssid = (String)msg.obj;
                    // Only SSIDs with the current prefix are joined. Others are still passed on to
                    // the callback below.
                    if(ssid.startsWith(AutoSyncParams.AUTO_AP_HEAD)){
                        ap.connectAp(ssid);
                    }
                    break;
                case UDP_COMM_START:
                    startUDP();
                    break;
                case UDP_COMM_READ:
                    // A UDP reply ends the 3-second polling loop.
                    stopUDP();
                    break;
            }
            // Every message, including codes not handled above, reaches the callback after the
            // internal handling.
            if(mCallback != null){
                mCallback.notify(msg);
            }
        }
    }

    private void log(String log){
        Log.d(TAG, toString() + "=>" + log);
    }

    private void logE(String log){
        Log.e(TAG, toString() + "=>" + log);
    }

}
