/*
 * Routes the app's cloud requests for KT03 devices through one lazily created shared instance.
 * Each public method first asks UserModule for a token, and only inside that asynchronous callback
 * does it build and execute the matching task. Every result therefore arrives later through
 * callbacks, never as a return value. Depending on the method, the outcome is reported through an
 * OnPostListener, a toast, a log line, or not at all. init must supply a Context before a send
 * failure can show its toast.
 */
package com.valnofen.kt03.business.net;

import android.content.Context;
import android.util.Log;

import com.valnofen.kt03.business.kt03.db.obj.DeviceInfoObject;
import com.valnofen.kt03.business.kt03.obj.net.CommandObject;
import com.valnofen.kt03.business.kt03.obj.net.NetAirIndex;
import com.valnofen.kt03.business.kt03.obj.net.NetKT03Status;
import com.valnofen.kt03.business.kt03.obj.net.NetResult;
import com.valnofen.kt03.business.kt03.obj.net.NetSendCommand;
import com.valnofen.kt03.business.kt03.obj.net.NetUserLinkObject;
import com.valnofen.kt03.business.kt03.obj.ui.AirIndex;
import com.valnofen.kt03.business.kt03.task.net.GetKT03StatusTask;
import com.valnofen.kt03.business.kt03.task.net.GetNetAirIndexTask;
import com.valnofen.kt03.business.kt03.task.net.GetUserLinkTask;
import com.valnofen.kt03.business.kt03.task.net.SendNetIRCodeTask;
import com.valnofen.kt03.business.kt03.task.net.UserLinkdeviceTask;
import com.valnofen.usermodule.business.UserModule;
import com.valnofen.usermodule.ui.util.ToastUtil;

public class NetKT03Module {
    private static final String TAG = NetKT03Module.class.getSimpleName();
    /**
     * The shared instance, created on the first getInstance call and kept in this static field
     * afterwards.
     */
    private static NetKT03Module module;
    /**
     * Set only by init. The send-failure toasts in sendNetIRCode read it, so init has to run
     * before those toasts can show.
     */
    private Context mContext;
    private OnPostListener mListener;
    private AirIndex airIndex = null;
    private DeviceInfoObject mDeviceInfoObject;

    public void init(Context context) {
        mContext = context;
    }

    public static NetKT03Module getInstance() {
        if (module == null) {
            module = new NetKT03Module();
        }
        return module;
    }

    /**
     * Sends a command through the cloud once a token arrives. The device serial and app version
     * come from the command object itself. A non-null reply is only logged. A null reply or a task
     * exception shows the cloud-send-failure toast using mContext. A token error is only logged.
     */
    public void sendNetIRCode(final CommandObject commandObject, final OnPostListener listener) {
        UserModule.getInstance().getToken(new UserModule.OnReceiveTokenListener() {
            @Override
            public void onReceive(String token, String tokenAliyun) {
                SendNetIRCodeTask sendNetIRCodeTask = new SendNetIRCodeTask(token, commandObject.getSn(), commandObject, commandObject.getAppver()) {
                    @Override
                    protected void onSuccess(NetSendCommand netSendCommand) throws Exception {
                        if (netSendCommand != null) {
                            Log.d(TAG, netSendCommand.toString());
                        } else {
                            ToastUtil.showToast(mContext, "云端发送失败");
                        }
                    }

                    @Override
                    protected void onException(Exception e) throws RuntimeException {
                        ToastUtil.showToast(mContext, "云端发送失败");
                    }
                };
                sendNetIRCodeTask.execute();
            }

            @Override
            public void onError(String msg) {
                Log.d(TAG, msg);

            }
        });
    }

    /**
     * 获取空气状态
     */
    public void getNetAirInfo(final String sn, final OnPostListener<NetAirIndex> listener) {
        // Fetches the air index for device sn. Only a non-null result reaches listener.onSuccess.
        // A null result triggers neither listener callback, so a caller waiting for one of them
        // gets no answer in that case.
        UserModule.getInstance().getToken(new UserModule.OnReceiveTokenListener() {
            @Override
            public void onReceive(String token, String tokenAliyun) {
                GetNetAirIndexTask getNetAirIndexTask = new GetNetAirIndexTask(token, sn) {
                    @Override
                    protected void onSuccess(NetAirIndex netAirIndex) throws Exception {
                        if (listener != null && netAirIndex != null) {
                            listener.onSuccess(netAirIndex);
                        }
                    }

                    @Override
                    protected void onException(Exception e) throws RuntimeException {
                        // The base handler runs first. Then e.toString() is reported to the
                        // listener and logged.
                        super.onException(e);
                        if (listener != null) {
                            listener.onFailure(e.toString());
                        }
                        Log.d(TAG, e.toString());
                    }
                };
                getNetAirIndexTask.execute();
            }

            // A token error is logged and reaches the listener as a failure.
            @Override
            public void onError(String msg) {
                Log.d(TAG, msg);
                if (listener != null) {
                    listener.onFailure(msg);
                }
            }
        });

    }

    /**
     * Callback pair for the query methods. onSuccess receives the parsed reply, and onFailure
     * receives a short message or the token error text.
     */
    public interface OnPostListener<T> {
        void onSuccess(T object);

        void onFailure(String result);
    }

    /**
     * Looks up the links held for userName. The return value is always null because the answer
     * comes later through listener, so callers must rely on the callback.
     */
    public NetUserLinkObject getUserLink(final String userName, final OnPostListener<NetUserLinkObject> listener) {
        UserModule.getInstance().getToken(new UserModule.OnReceiveTokenListener() {
            @Override
            public void onReceive(String token, String tokenAliyun) {
                GetUserLinkTask getUserLinkTask = new GetUserLinkTask(token, userName) {
                    @Override
                    protected void onSuccess(NetUserLinkObject netUserLinkObject) throws Exception {
                        // Success needs a non-null reply whose nested result flag is true. A null
                        // reply or a false flag gives onFailure with the generic failure text, and
                        // a task exception gives a different fixed text.
                        if (listener != null && netUserLinkObject != null && netUserLinkObject.getResult().getResult()) {
                            listener.onSuccess(netUserLinkObject);
                        } else {
                            if (listener != null) {
                                listener.onFailure("失败");
                            }
                        }
                    }

                    @Override
                    protected void onException(Exception e) throws RuntimeException {
                        if (listener != null) {
                            listener.onFailure("获取失败");
                        }
                    }
                };
                getUserLinkTask.execute();
            }

            // A token error reaches the listener as a failure.
            @Override
            public void onError(String msg) {
                if (listener != null) {
                    listener.onFailure(msg);
                }
            }
        });
        return null;
    }

    /**
     * Reports to the server that userName is linked to device sn, along with its version, IP and
     * Wi-Fi SSID. This is fire and forget: the task's success and exception handlers and the token
     * error handler are all empty, so the caller never learns the outcome.
     */
    public void setUserLinkKT03(final String userName, final String sn, final String version, final String ip, final String wifissid) {

        UserModule.getInstance().getToken(new UserModule.OnReceiveTokenListener() {
            @Override
            public void onReceive(String token, String tokenAliyun) {
                UserLinkdeviceTask task = new UserLinkdeviceTask(token, userName, sn, version, ip, wifissid) {
                    @Override
                    protected void onSuccess(NetResult netResult) throws Exception {

                    }

                    @Override
                    protected void onException(Exception e) throws RuntimeException {

                    }
                };
                task.execute();
            }

            @Override
            public void onError(String msg) {

            }
        });

    }


    /**
     * 获取设备在线状态
     */
    public void getKT03Status(final String sn, final OnPostListener<NetKT03Status> listener) {
        // Asks whether device sn is online. A null reply, a task exception and a token error all
        // report the same "fail" string, so the listener cannot tell these failures apart.
        UserModule.getInstance().getToken(new UserModule.OnReceiveTokenListener() {
            @Override
            public void onReceive(String token, String tokenAliyun) {
                GetKT03StatusTask getKT03StatusTask = new GetKT03StatusTask(token, sn) {
                    @Override
                    protected void onSuccess(NetKT03Status netKT03Status) throws Exception {
                        // A non-null reply is passed on. A null reply falls to the else-if and
                        // becomes a failure, but only when a listener exists.
                        if (listener != null && netKT03Status != null) {
                            listener.onSuccess(netKT03Status);
                        } else if (listener != null) {
                            listener.onFailure("fail");
                        }
                    }

                    @Override
                    protected void onException(Exception e) throws RuntimeException {
                        if (listener != null) {
                            listener.onFailure("fail");
                        }
                    }
                };
                getKT03StatusTask.execute();
            }

            @Override
            public void onError(String msg) {
                if (listener != null) {
                    listener.onFailure("fail");
                }
            }
        });
    }
}
