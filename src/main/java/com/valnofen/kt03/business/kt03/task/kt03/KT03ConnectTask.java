/*
 * Finds the device on the local network and loads its info, retrying on a timer. call() starts a
 * Timer and returns at once. Each of the first three ticks either uses the host cached in
 * SPManager or, when nothing is cached and Wi-Fi is on, sends a UDP discovery broadcast. A found
 * host is written to Constant.URL_KT03 and checked with GetKT03InfoTask; success stores host,
 * version and serial in Constant, cancels the timer and notifies the listener. If the fourth tick
 * comes first, the listener gets onFail.
 */
package com.valnofen.kt03.business.kt03.task.kt03;

import android.content.Context;
import android.util.Log;

import com.valnofen.kt03.business.codelibrary.db.SPManager;
import com.valnofen.kt03.business.codelibrary.util.Constant;
import com.valnofen.kt03.business.codelibrary.util.Tools;
import com.valnofen.kt03.business.kt03.obj.kt03.KT03InfoObject;
import com.valnofen.kt03.business.kt03.util.SafeAsyncTask;
import com.google.gson.Gson;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

public class KT03ConnectTask extends SafeAsyncTask<Object> {

    private static final String TAG = KT03ConnectTask.class.getSimpleName();

    /**
     * The reply socket and packet are shared by broadcast threads. Each new broadcast closes the
     * previous socket first, which ends a receive still blocked on it with an exception.
     */
    private DatagramSocket dsres;
    private DatagramPacket dpres;
    private Timer mTimer;
    /**
     * Counts the timer ticks that did work; three are allowed before the failure tick.
     */
    private int mSpendTime = 0;//搜索耗时
    private Context mContext;

    private KT03InfoObject mKT03InfoObject;
    private OnGetKT03InfoListener onGetKT03InfoListener;
    private int mLocalPort;

    public KT03ConnectTask(Context context) {
        mContext = context;
    }

    public void setOnGetKT03InfoListener(OnGetKT03InfoListener listener) {
        onGetKT03InfoListener = listener;
    }

    @Override
    public Object call() throws Exception {
        mSpendTime = 0;
        mTimer = new Timer();
        // Delay 2 ms, period 3000 ms: the ticks near 0, 3 and 6 seconds try to connect, and the
        // tick near 9 seconds reports failure and cancels, unless a success cancelled the timer
        // earlier.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mSpendTime < 3) {
                    mSpendTime++;
                    // Read again on every tick, so a value saved between ticks is picked up.
                    mKT03InfoObject = new Gson().fromJson(SPManager.getInstance().getKT03ALLInfo()
                            , KT03InfoObject.class);
                    if (mKT03InfoObject == null) {
                        // A blank object is kept so that a broadcast reply has somewhere to store
                        // the found IP.
                        mKT03InfoObject = new KT03InfoObject();
                        // Without Wi-Fi this tick does nothing else and only counts toward the
                        // limit.
                        if (Tools.isWifi(mContext)) {
                            udpBroadcast();
                        }
                    } else {
                        Log.d(TAG, "ipp=" + mKT03InfoObject.getIp());
                        Constant.URL_KT03 = mKT03InfoObject.getIp();
                        // This request is asynchronous. Its success cancels the timer, as a
                        // broadcast reply does; until then later ticks still run.
                        getKT03Info(onGetKT03InfoListener);
                    }
                } else {
                    if (onGetKT03InfoListener != null) {
                        onGetKT03InfoListener.onFail("返回失败");
                    }
                    if (mTimer != null) {
                        mTimer.cancel();
                    }
                }

            }
        }, 2, 3000);
        return null;
    }

    /**
     * Checks the current Constant.URL_KT03 host with GetKT03InfoTask. A null reply, or one without
     * a status, falls back to a broadcast; a full one publishes host, version and serial, stops
     * the timer and calls the listener.
     */
    public void getKT03Info(final OnGetKT03InfoListener onGetKT03InfoListener) {
        //得到KT03Wifi信息
        GetKT03InfoTask task = new GetKT03InfoTask(mContext) {
            @Override
            protected void onSuccess(KT03InfoObject netAllKT03Info) throws Exception {
                if (netAllKT03Info == null || netAllKT03Info.getResult() == null) {
                    udpBroadcast();
                    Log.d(TAG, "kt03=" + Constant.URL_KT03);
                } else {
                    Constant.URL_KT03 = netAllKT03Info.getIp();
                    // Relies on GetKT03InfoTask having rewritten the version as an integer string
                    // ("100" when it was unparseable), so this parse gets integer text.
                    Constant.VERSION = Integer.parseInt(netAllKT03Info.getVersion());
                    Constant.SN = netAllKT03Info.getSn();
                    if (mTimer != null) {
                        mTimer.cancel();
                    }
                    if (onGetKT03InfoListener != null) {
                        onGetKT03InfoListener.onGetKT03Info(netAllKT03Info);
                    }
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                // A failed request also falls back to a broadcast before the base handling runs.
                udpBroadcast();
                Log.d(TAG, "onException=" + Constant.URL_KT03);
                super.onException(e);
            }
        };
        task.execute();
    }

    /**
     * Runs discovery on its own thread because receive() blocks with no timeout. The thread ends
     * only when a reply arrives or a later broadcast closes its socket.
     */
    private void udpBroadcast() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                InetAddress add;
                Log.d(TAG, "udpBroadcast");
                if (dsres != null) {
                    dsres.close();
                    dsres = null;
                    dpres = null;
                }
                try {
                    String send_data = "Are You Espressif IOT Smart Device?";
                    String send_ip = Constant.BROADCAST_HOST;
                    int send_port = 1025;
                    add = InetAddress.getByName(send_ip);
                    DatagramSocket ds = new DatagramSocket();
                    // Uses the string's length as the byte count, which matches getBytes() only
                    // while the text is ASCII.
                    DatagramPacket dp = new DatagramPacket(send_data.getBytes(), send_data.length(), add, send_port);
                    ds.send(dp);
                    // Saved before closing so the reply socket can bind the same port, since the
                    // reply is expected at the request's source port.
                    mLocalPort = ds.getLocalPort();//获取本地端口号
                    Log.d(TAG, "发送的广播消息：local_ip="
                            + dp.getAddress().getHostAddress()
                            + " local_port=" + mLocalPort);
                    ds.close();

                    String address = null;
                    int local_port = 0;
                    int port = 0;
                    byte[] result = new byte[1024];
                    StringBuffer sb = new StringBuffer();
                    // If another socket took the port between the close and this bind, the
                    // constructor throws and this attempt ends in the catch.
                    dsres = new DatagramSocket(mLocalPort);
                    dpres = new DatagramPacket(result, result.length);
                    Log.d(TAG, "监听广播端口打开：");
                    dsres.receive(dpres);
                    // Another broadcast thread may have set these fields to null in the meantime.
                    if (dpres != null && dsres != null) {
                        address = dpres.getAddress().getHostAddress();
                        local_port = dsres.getLocalPort();
                        port = dpres.getPort();
                        dsres.close();
                    }
                    // Copies reply bytes up to the first zero byte as one char per byte; the
                    // buffer starts zeroed, so this stops at the end of a shorter reply, and a
                    // 1024-byte reply with no zero is read to the end.
                    for (int i = 0; i < result.length; i++) {
                        if (result[i] == 0) {
                            break;
                        }
                        sb.append((char) result[i]);
                    }
                    Log.d(TAG, "收到广播消息：" + sb.toString() + "address="
                            + address + " port=" + port + "localport=" + local_port);
                    // The sender's address becomes the device host. getKT03Info then confirms it,
                    // and the timer is cancelled right away so no later tick sends another
                    // broadcast.
                    if (address != null) {
                        Constant.URL_KT03 = address;
                        mKT03InfoObject.setIp(Constant.URL_KT03);
                        getKT03Info(onGetKT03InfoListener);
                        if (mTimer != null) {
                            mTimer.cancel();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * Callbacks for the search: getKT03Info passes a KT03InfoObject to onGetKT03Info, and onFail
     * gets a message once the tick limit is passed.
     */
    public interface OnGetKT03InfoListener<T> {

        void onGetKT03Info(T netKT03Info);

        void onFail(String msg);
    }
}
