/*
 * Finds a KT03 on the local network by broadcasting a UDP probe and reports the first device that
 * answers with valid info to a listener. Setting the listener starts the search. Each probe runs
 * on its own thread, waits up to five seconds for a reply, stores the replier's address in
 * Constant.URL_KT03 and then starts GetKT03InfoTask. A valid result is written to Constant and
 * SPManager, linked to the current user and passed to onGetKT03Info. An empty result or a task
 * error sends another probe, while errors in the probe thread, including a receive timeout, go to
 * onFail.
 */
package com.valnofen.kt03.business.codelibrary.util;

import android.content.Context;
import android.util.Log;

import com.valnofen.kt03.business.codelibrary.db.SPManager;
import com.valnofen.kt03.business.kt03.obj.kt03.KT03InfoObject;
import com.valnofen.kt03.business.kt03.task.kt03.GetKT03InfoTask;
import com.valnofen.kt03.business.net.NetKT03Module;
import com.valnofen.usermodule.business.UserModule;
import com.google.gson.Gson;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * description UDP方式寻找KT03设备
 */
public class SocketBroadcastUtil {
    private static final String TAG = SocketBroadcastUtil.class.getSimpleName();
    private Context mContext;

    /**
     * Declared without a type argument; each probe hands this same listener to getKT03Info.
     */
    private OnGetKT03InfoListener onGetKT03InfoListener;
    /**
     * udp广播局域将进本端口号
     */
    private int mLocalPort = 0;
    private DatagramPacket dpres;
    private DatagramSocket dsres;
    /**
     * Counts calls to udpBroadcast over this object's whole life, refused calls included.
     */
    private int mBroadcasts = 0;

    public SocketBroadcastUtil(Context context) {
        mContext = context;
    }

    /**
     * udp广播局域将
     */
    public void udpBroadcast() {
        // A search sends at most 5 probes, so a device that gives no KT03 info is not asked forever.
        if (mBroadcasts++ >= 5) {
            // When the budget is used up this returns without calling the listener, so a failed
            // fifth request ends with neither callback.
            return;
        }

        new Thread() {
            @Override
            public void run() {
                Log.d(TAG, "udpBroadcast");
                // Closes a socket left by an earlier probe, so its pending receive fails and only
                // one socket listens at a time.
                if (dsres != null){
                    dsres.close();
                    dsres = null;
                    dpres = null;
                }
                try {
                    String message = "Are You Espressif IOT Smart Device?";
                    String host = Constant.BROADCAST_HOST;
                    //区域广播端口号
                    int sendPort = 1025;
                    DatagramSocket ds;
                    DatagramPacket dp;
                    InetAddress adds = InetAddress.getByName(host);
                    //创建数据报套接字
                    ds = new DatagramSocket();
                    //创建发送方的数据报信息
                    dp = new DatagramPacket(message.getBytes(), message.length(), adds, sendPort);
                    ds.send(dp);

                    //通过系统分配一个闲置的端口进行发包
                    mLocalPort = ds.getLocalPort();
                    String local_ip = dp.getAddress().getHostAddress();

                    Log.d(TAG, "发送的广播消息：" + "local_ip=" + local_ip + " local_port=" + mLocalPort);

                    String address = null;
                    int port = 0;

                    int localPort = 0;
                    String response = "";
                    byte[] buf = new byte[1024];
                    StringBuffer sbuf = new StringBuffer();

                    // Listens on the sending socket, so a quick reply is not lost before a re-bind.
                    dsres = ds;
                    // A receive that gets nothing for 5000 ms throws; the catch closes the socket
                    // and reports onFail without probing again.
                    dsres.setSoTimeout(5000);
                    dpres = new DatagramPacket(buf, buf.length);
                    Log.d(TAG, "监听广播端口打开：");

                    dsres.receive(dpres);

                    // Both fields are reset to null when a newer probe starts, so this checks that
                    // they are still set.
                    if (dpres != null && dsres != null) {
                        address = dpres.getAddress().getHostAddress();
                        localPort = dsres.getLocalPort();
                        port = dpres.getPort();
                        dsres.close();
                    }
                    // One char per byte up to the first zero byte; a full 1024-byte reply is read
                    // to the end.
                    for (int i = 0; i < 1024; i++) {
                        if (buf[i] != 0) {
                            sbuf.append((char) buf[i]);
                        } else {
                            break;
                        }
                    }
                    response = sbuf.toString();
                    Log.d(TAG, "收到广播消息：" + response + "address=" + address + " port=" + port + "localport=" + localPort);
                    if (address != null) {
                        // The task below is given no address, so the responder's address is put in
                        // the shared field before the task starts.
                        Constant.URL_KT03 = address;
                        getKT03Info(onGetKT03InfoListener);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    if (dsres != null) {
                        dsres.close();
                    }
                    // Runs on the probe thread and receives the exception's text.
                    if (onGetKT03InfoListener != null) {
                        onGetKT03InfoListener.onFail(e.toString());
                    }
                }
            }
        }.start();
    }
    
    
    /**
     * Storing the listener also starts a probe; calling this again starts another one and uses up
     * more of the five-probe budget.
     */
    public void setOnGetKT03InfoListener(OnGetKT03InfoListener<KT03InfoObject> onGetKT03InfoListener) {
        this.onGetKT03InfoListener = onGetKT03InfoListener;
        udpBroadcast();
    }

    /**
     * The parameter shadows the field, though udpBroadcast passes that field in.
     */
    public void getKT03Info(final OnGetKT03InfoListener onGetKT03InfoListener) {
        GetKT03InfoTask task = new GetKT03InfoTask(mContext) {
            @Override
            protected void onSuccess(KT03InfoObject result) throws Exception {
                // Any device with a non-null result is accepted; no serial number is compared.
                if (result != null && result.getResult() != null) {

                    Constant.URL_KT03 = result.getIp();
                    // The version must be a numeric string; "12" sets VERSION to 12.
                    Constant.VERSION = Integer.parseInt(result.getVersion());
                    Constant.SN = result.getSn();
                    Constant.SSID = result.getWifiSSID();
                    Constant.isLocalNet = true;

                    // Builds a new object from just these four fields, so it replaces everything
                    // stored before.
                    KT03InfoObject kt03InfoObject = new KT03InfoObject();

                    kt03InfoObject.setIp(result.getIp());
                    kt03InfoObject.setWifiSSID(result.getWifiSSID());
                    kt03InfoObject.setVersion(result.getVersion());
                    kt03InfoObject.setSn(result.getSn());

                    String kt03Info = new Gson().toJson(kt03InfoObject);
                    Log.d(TAG, kt03Info);
                    if (kt03Info != null){
                        SPManager.getInstance().setKT03AllInfo(kt03Info);
                    }
                    

                    Log.d(TAG, result.toString());
                    // Runs before the listener, so onGetKT03Info sees Constant and the stored info
                    // already updated.
                    NetKT03Module.getInstance().setUserLinkKT03(UserModule.getInstance().getUser().getUsername(), result.getSn(), result.getVersion(), result.getIp(), result.getWifiSSID());
                    if (onGetKT03InfoListener != null) {
                        onGetKT03InfoListener.onGetKT03Info(result);
                    }
                } else {
                    udpBroadcast();
                    Log.d(TAG, "kt03=" + Constant.URL_KT03);
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                // A failed request also uses up one of the five probes.
                udpBroadcast();
                Log.d(TAG, "onException=" + Constant.URL_KT03);
                super.onException(e);
            }
        };
        task.execute();
    }

    public interface OnGetKT03InfoListener<T> {
        void onGetKT03Info(T t);

        void onFail(String str);
    }
}
