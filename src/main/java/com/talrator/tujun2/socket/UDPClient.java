package com.talrator.tujun2.socket;

import android.net.DhcpInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.talrator.tujun2.AutoSyncFile;
import com.talrator.tujun2.GlobalParams;
import com.talrator.tujun2.TujunApp;
import com.talrator.tujun2.ap.WifiUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

/**
 * One UDP discovery round with the dashcam, on its own thread.
 * <p/>
 * Protocol (plain ASCII datagrams):
 * <ul>
 * <li>request: the text {@link #REQUEST} sent to the Wi-Fi gateway (the dashcam's access point,
 * from WifiManager.getDhcpInfo().gateway) on {@link #DISCOVERY_PORT};</li>
 * <li>reply: key=value pairs separated by ';', e.g.
 * {@code ip=10.0.0.1;port=10011;rtsp_port=8091;fir_port=10013}. port is the FTP port and is
 * required; ip defaults to the reply's sender; rtsp_port and fir_port are optional.</li>
 * </ul>
 * A valid reply is posted as message 108 (AutoSyncFile.UDP_COMM_READ) whose obj is a Bundle of
 * Strings {ip, port, rtsp_port, fir_port}; an absent optional port is sent as "0". It also records
 * in GlobalParams whether the device offers RTSP and firmware ports. No reply within
 * {@link #TIMEOUT_MS} (kept below the 3 s polling period) posts nothing.
 */
public class UDPClient {
    private static final String TAG = "UDP";
    public static final String REQUEST = "DISCOVER";
    /** Port the dashcam listens on for discovery requests. */
    public static int DISCOVERY_PORT = 10010;
    private static final int TIMEOUT_MS = 2500;

    private final Handler mHandler;

    public UDPClient(Handler handler) {
        mHandler = handler;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                discover();
            }
        }).start();
    }

    private void discover() {
        DatagramSocket socket = null;
        try {
            DhcpInfo dhcp = WifiUtils.getInstance(TujunApp.instance).mWifiManager.getDhcpInfo();
            if (dhcp == null || dhcp.gateway == 0) {
                Log.d(TAG, "no Wi-Fi gateway");
                return;
            }
            InetAddress gateway = intToInet(dhcp.gateway);
            socket = new DatagramSocket();
            byte[] req = REQUEST.getBytes("US-ASCII");
            socket.send(new DatagramPacket(req, req.length, gateway, DISCOVERY_PORT));

            byte[] buf = new byte[512];
            long end = System.currentTimeMillis() + TIMEOUT_MS;
            long left;
            while ((left = end - System.currentTimeMillis()) > 0) {
                socket.setSoTimeout((int) left);
                DatagramPacket reply = new DatagramPacket(buf, buf.length);
                socket.receive(reply);
                Map<String, String> values = parse(new String(reply.getData(), 0, reply.getLength(), "US-ASCII"));
                if (!isNumber(values.get("port"))) {
                    Log.d(TAG, "ignored reply without port");
                    continue;
                }
                Bundle bundle = new Bundle();
                String ip = values.get("ip");
                bundle.putString("ip", ip != null && ip.length() > 0 ? ip : reply.getAddress().getHostAddress());
                bundle.putString("port", values.get("port"));
                String rtsp = isNumber(values.get("rtsp_port")) ? values.get("rtsp_port") : "0";
                String fir = isNumber(values.get("fir_port")) ? values.get("fir_port") : "0";
                bundle.putString("rtsp_port", rtsp);
                bundle.putString("fir_port", fir);
                if (GlobalParams.instance != null) {
                    GlobalParams.instance.has_support_rtsp_port = Integer.parseInt(rtsp) > 0;
                    GlobalParams.instance.has_support_fir_port = Integer.parseInt(fir) > 0;
                }
                Log.d(TAG, "reply " + bundle);
                mHandler.obtainMessage(AutoSyncFile.UDP_COMM_READ, bundle).sendToTarget();
                return;
            }
        } catch (SocketTimeoutException e) {
            Log.d(TAG, "no reply");
        } catch (Exception e) {
            Log.e(TAG, "discovery failed: " + e);
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    private static Map<String, String> parse(String text) {
        Map<String, String> values = new HashMap<String, String>();
        for (String pair : text.trim().split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        return values;
    }

    private static boolean isNumber(String s) {
        if (s == null || s.length() == 0 || s.length() > 5) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** DhcpInfo keeps IPv4 addresses as ints with the first octet in the lowest byte. */
    private static InetAddress intToInet(int addr) throws java.net.UnknownHostException {
        byte[] b = {(byte) addr, (byte) (addr >> 8), (byte) (addr >> 16), (byte) (addr >> 24)};
        return InetAddress.getByAddress(b);
    }
}
