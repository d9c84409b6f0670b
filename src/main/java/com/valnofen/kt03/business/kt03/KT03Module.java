/*
 * Gives the app one shared entry point for the KT03 device: air readings, infrared learning and
 * sending, online-status polling, firmware upgrade, feedback uploads and cache clearing. Each
 * operation either runs a local task when Constant.isLocalNet is set or goes through NetKT03Module
 * cloud calls, and reports back through the nested OnPostListener. Device info and the latest air
 * reading are kept as JSON in SPManager, and cached values are handed out before fresh ones
 * arrive. Repeating work runs on a Timer or a single-thread scheduled executor, and each loop
 * stops itself when a result arrives or when the shared isCancel flag is seen. Several calls pass
 * mContext, which stays null until init runs.
 */
package com.valnofen.kt03.business.kt03;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valnofen.kt03.business.codelibrary.db.SPManager;
import com.valnofen.kt03.business.codelibrary.util.Constant;
import com.valnofen.kt03.business.codelibrary.util.SocketBoradcastMySelf;
import com.valnofen.kt03.business.kt03.db.DataCleanManager;
import com.valnofen.kt03.business.kt03.db.obj.DeviceInfoObject;
import com.valnofen.kt03.business.kt03.obj.kt03.KT03AirIndexObject;
import com.valnofen.kt03.business.kt03.obj.kt03.KT03GetLearnCodeObject;
import com.valnofen.kt03.business.kt03.obj.kt03.KT03InfoObject;
import com.valnofen.kt03.business.kt03.obj.kt03.KT03ResultObject;
import com.valnofen.kt03.business.kt03.obj.net.CommandObject;
import com.valnofen.kt03.business.kt03.obj.net.NetAirIndex;
import com.valnofen.kt03.business.kt03.obj.net.NetKT03Status;
import com.valnofen.kt03.business.kt03.obj.net.NetResult;
import com.valnofen.kt03.business.kt03.obj.net.NetUserLinkObject;
import com.valnofen.kt03.business.kt03.obj.ui.AirIndex;
import com.valnofen.kt03.business.kt03.obj.ui.LearnCodeObject;
import com.valnofen.kt03.business.kt03.task.kt03.GetAirIndexTask;
import com.valnofen.kt03.business.kt03.task.kt03.GetKT03InfoTask;
import com.valnofen.kt03.business.kt03.task.kt03.GetLearnCodeTask;
import com.valnofen.kt03.business.kt03.task.kt03.SendIRCodeTask;
import com.valnofen.kt03.business.kt03.task.kt03.SetKT03LedShowTask;
import com.valnofen.kt03.business.kt03.task.kt03.SetKT03VoiceTask;
import com.valnofen.kt03.business.kt03.task.kt03.StartLearnTask;
import com.valnofen.kt03.business.kt03.task.kt03.StopLearnTask;
import com.valnofen.kt03.business.kt03.task.kt03.UpgradeFirmwareTask;
import com.valnofen.kt03.business.kt03.task.net.FeedbackTask;
import com.valnofen.kt03.business.kt03.task.net.MatchFailTask;
import com.valnofen.kt03.business.net.NetKT03Module;
import com.valnofen.usermodule.business.UserModule;
import com.google.gson.Gson;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * KT03业务类
 */

public class KT03Module {

    private static final String TAG = KT03Module.class.getSimpleName();
    private AirIndex mAirIndex = null;
    /**
     * Single shared instance, created lazily by getInstance and reused by every internal
     * getInstance() call so they all see the same fields.
     */
    private static KT03Module module;
    /**
     * Kept in a field so the next setLearnModel call can cancel a start-learn task that is still
     * running.
     */
    private StartLearnTask task;
    /**
     * Polling timer of the current learning session; setLearnModel cancels it before starting a
     * new session.
     */
    private Timer timer;
    private Context mContext;
    /**
     * Shared stop flag: getKT03AirInfo skips work while it is true, and the getAir, getKt03Info
     * and ScheduleExecutor loops shut their own scheduler down on their next tick after it becomes
     * true.
     */
    private boolean isCancel;

    private DeviceInfoObject mDeviceInfoObject;

    /**
     * Executor of the getAir polling loop; getNetAirIndex also shuts it down on a cloud success,
     * so either path can end the loop.
     */
    private ScheduledExecutorService scheduledExecutorService;

    /**
     * Must run before any local-network task, status poll, device-not-found broadcast or
     * clearCache, because all of them pass this context on.
     */
    public void init(Context context) {
        mContext = context;
    }

    /**
     * Builds the instance on first use and returns that same object on every later call.
     */
    public static KT03Module getInstance() {
        if (module == null) {
            module = new KT03Module();
        }
        return module;
    }

    /**
     * The flag set here halts the online-status loops as well as the air-reading calls.
     */
    public void setCancelKT03AirInfo(boolean isCancel) {
        this.isCancel = isCancel;
    }

    /**
     * Passes on only non-null readings; because getAirIndex can answer from cache and then again
     * from a fresh or polled fetch, the listener may receive several onSuccess calls for one
     * request.
     */
    public void getKT03AirInfo(final OnPostListener listener) {
        if (!isCancel) {
            KT03Module.getInstance().getAirIndex(new OnPostListener<AirIndex>() {

                @Override
                public void onSuccess(AirIndex airIndex) {
                    if (airIndex != null) {
                        if (listener != null)
                            listener.onSuccess(airIndex);
                    }
                }

                @Override
                public void onFailure(String err) {
                    listener.onFailure(err);
                }
            });
        }
    }

    /**
     * Result callback used by every operation here; onFailure carries either a fixed message or an
     * exception's toString text.
     */
    public interface OnPostListener<T> {
        void onSuccess(T t);

        void onFailure(String err);
    }

    /**
     * Repeating timer job that polls getLearnCode once per run for four runs, then reports a
     * timeout on the fifth. With setLearnModel's schedule of delay 0 and period 3000 ms, polls go
     * out at 0, 3, 6 and 9 s and the timeout fires at 12 s unless a code arrives first.
     */
    public class NewTimerTask extends TimerTask {

        private OnPostListener mListener;
        private Timer mTimer;
        /**
         * Number of polls sent so far; it goes from 0 up to 4 and decides between polling and
         * timing out.
         */
        private int mTime = 0;

        public NewTimerTask(OnPostListener listener, Timer timer) {
            mListener = listener;
            mTimer = timer;
        }

        @Override
        public void run() {
            if (mTime < 4) {
                mTime++;
                Log.d(TAG, "time=" + mTime);
                KT03Module.getInstance().getLearnCode(new OnPostListener<LearnCodeObject>() {

                    @Override
                    public void onSuccess(LearnCodeObject result) {
                        // A ret of 1 keeps polling silently. Only ret 0 (or a failed poll) stops the
                        // timer, and ret 0 delivers the code. Any other value is ignored, and
                        // polling goes on until the run limit is reached.
                        if (result.getResult().getRet() != 1) {
                            if (result.getResult().getRet() == 0) {
                                // The timer is cancelled before the code is delivered, so no later
                                // run can poll again or report a timeout after a code has been
                                // handed on.
                                mTimer.cancel();
                                // The listener here is the one setLearnModel builds, which stops
                                // learn mode on the device before passing the code string to its
                                // caller.
                                mListener.onSuccess(result);
                            }
                        }
                    }

                    @Override
                    public void onFailure(String err) {
                        // A single failed poll ends the whole session, not just this run.
                        mTimer.cancel();
                        mListener.onFailure(err);
                    }
                });
            } else {
                // The cancel after the report stops the timer, so the timeout message is delivered
                // once.
                if (mTimer != null) {
                    Log.d(TAG, "访问超时");
                    mListener.onFailure("访问超时");
                    mTimer.cancel();
                }
            }
        }
    }

    /**
     * Runs a learning session in a fixed order: cancel any earlier start task and polling timer,
     * send one getLearnCode request, then start learn mode with StartLearnTask, and once that
     * succeeds poll for the learned code with NewTimerTask. A received code triggers stopLearn
     * before the code string is passed on. A failure at any step reaches listener.onFailure.
     */
    public void setLearnModel(final OnPostListener listener) {
        if (task != null) {
            task.cancel(true);
        }
        if (timer != null) {
            timer.cancel();
        }
        // The result of this first request is not read; only a failure here stops the session
        // before learn mode is started.
        KT03Module.getInstance().getLearnCode(new OnPostListener<LearnCodeObject>() {

            @Override
            public void onSuccess(LearnCodeObject result) {
                // Stored in the field before execute so an overlapping setLearnModel call can
                // cancel it.
                task = new StartLearnTask() {

                    @Override
                    protected void onSuccess(KT03ResultObject result) throws Exception {

                        // A new Timer is made for each session and kept in the field, because a
                        // cancelled Timer cannot take new tasks.
                        timer = new Timer();
                        NewTimerTask timerTask = new NewTimerTask(new OnPostListener<LearnCodeObject>() {

                            @Override
                            public void onSuccess(final LearnCodeObject result) {
                                // The code is handed over only when stopLearn calls back with
                                // success; the returned ret value is not checked, and stopLearn
                                // gives no callback at all when its response is null.
                                KT03Module.getInstance().stopLearn(new OnPostListener<Integer>() {

                                    @Override
                                    public void onSuccess(Integer ret) {
                                        listener.onSuccess(result.getCode());
                                    }

                                    @Override
                                    public void onFailure(String err) {
                                        listener.onFailure(err);
                                    }
                                });
                            }

                            @Override
                            public void onFailure(final String err) {
                                Log.d(TAG, err);
                                // The timeout runs on the Timer's own thread, so the listener is
                                // called on the main thread, like the other outcomes.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onFailure(err);
                                    }
                                });
                            }
                        }, timer);
                        // Delay 0 makes the first poll run at once; the 3000 ms period together
                        // with NewTimerTask's four-poll limit sets the roughly 12-second timeout.
                        timer.schedule(timerTask, 0, 3000);
                    }

                    @Override
                    protected void onException(Exception e) throws RuntimeException {
                        // Covers a failure of the start-learn request itself, before any polling
                        // timer exists.
                        listener.onFailure(e.toString());
                        super.onException(e);
                    }
                };
                task.execute();

            }

            @Override
            public void onFailure(String err) {
                listener.onFailure(err);
            }
        });
    }

    // kt03获取空气质量数据
    public void getAirIndex(final OnPostListener listener) {
        String air_index_string = SPManager.getInstance().getKT03AirIndex();
        AirIndex airIndex = new Gson().fromJson(air_index_string, AirIndex.class);
        if (listener != null) {
            if (airIndex != null) {
                listener.onSuccess(airIndex);
            } else {
                // Started only when nothing usable is cached; the loop's results also go to this
                // same listener.
                getAir(listener);
            }
        }
        if (Constant.isLocalNet) {
            GetAirIndexTask task = new GetAirIndexTask() {

                @Override
                protected void onSuccess(KT03AirIndexObject result) throws Exception {

                    // A local reading counts only when all seven measurements are non-empty; a
                    // partial reading is treated like an unreachable device.
                    if (result != null && result.getData() != null && !result.getData().getVoc().isEmpty() && !result.getData().getCo2().isEmpty() && !result.getData().getFormadehyde().isEmpty()
                            && !result.getData().getHumidity().isEmpty() && !result.getData().getNoise().isEmpty() && !result.getData().getPm25().isEmpty() &&
                            !result.getData().getTemperature().isEmpty()) {
                        AirIndex airIndex = KT03Adapter.getInstance().getAirIndex(result);
                        // Caching the converted reading lets the next getAirIndex call answer at
                        // once from SPManager.
                        SPManager.getInstance().setKT03AirIndex(new Gson().toJson(airIndex));
                        listener.onSuccess(airIndex);
                    } else {
                        // Message text means the connection failed and no KT03 device was found; a
                        // SocketBoradcastMySelf is then built with the context.
                        listener.onFailure("连接失败，找不到KT03设备");
                        new SocketBoradcastMySelf(mContext);
                    }
                }

                @Override
                protected void onException(Exception e) throws RuntimeException {
                    listener.onFailure("连接失败，找不到KT03设备");
                    new SocketBoradcastMySelf(mContext);
                }
            };
            task.execute();
        } else {
            getNetAirIndex(listener);
        }
    }

    /**
     * Polls for a reading every 6000 ms, starting at once, on a single-thread scheduler that is
     * made on demand. A local reading with all seven fields non-empty and a non-null listener ends
     * the loop; incomplete readings are skipped silently and retried on the next tick. On the
     * cloud path, getNetAirIndex shuts the loop down when it succeeds, and isCancel ends it on the
     * next tick. A second call while the loop is running adds another fixed-rate job to the same
     * executor.
     */
    public void getAir(final OnPostListener<AirIndex> listener) {
        if (scheduledExecutorService == null) {
            scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        }
        // The TimerTask is used here only as a Runnable for the executor.
        scheduledExecutorService.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (!isCancel) {
                    if (Constant.isLocalNet) {
                        GetAirIndexTask task = new GetAirIndexTask() {
                            @Override
                            protected void onSuccess(KT03AirIndexObject result) throws Exception {
                                if (result != null && result.getData() != null && !result.getData().getVoc().isEmpty()
                                        && !result.getData().getCo2().isEmpty() && !result.getData().getFormadehyde().isEmpty()
                                        && !result.getData().getHumidity().isEmpty() && !result.getData().getNoise().isEmpty()
                                        && !result.getData().getPm25().isEmpty() &&
                                        !result.getData().getTemperature().isEmpty()) {
                                    AirIndex airIndex = KT03Adapter.getInstance().getAirIndex(result);
                                    SPManager.getInstance().setKT03AirIndex(new Gson().toJson(airIndex));
                                    if (listener != null) {
                                        listener.onSuccess(airIndex);
                                        if (scheduledExecutorService != null) {
                                            // Setting the field to null after shutdown makes the
                                            // next getAir call create a new executor instead of
                                            // using a terminated one.
                                            scheduledExecutorService.shutdown();
                                            scheduledExecutorService = null;
                                        }
                                    }

                                }
                            }

                            @Override
                            protected void onException(Exception e) throws RuntimeException {
                                if (listener != null) {
                                    listener.onFailure(e.toString());
                                }
                                new SocketBoradcastMySelf(mContext);
                                super.onException(e);
                            }
                        };
                        task.execute();
                    } else {
                        // Each tick sends a new pair of cloud requests until one of them succeeds
                        // and shuts this executor down.
                        getNetAirIndex(listener);
                    }
                } else {
                    if (scheduledExecutorService != null) {
                        scheduledExecutorService.shutdown();
                        scheduledExecutorService = null;
                    }
                }
            }
        }, 0, 6000, TimeUnit.MILLISECONDS);
    }

    /**
     * Sends two independent cloud requests at the same time: a status check that reports failure
     * when the device status is not 1, and an air-info request whose reading is converted, cached
     * and delivered. Both answers can arrive, so the listener may get a failure and a success for
     * the same call. A failed status request is ignored.
     */
    public void getNetAirIndex(final OnPostListener listener) {
        String info = SPManager.getInstance().getKT03ALLInfo();
        KT03InfoObject kt03InfoObject = new Gson().fromJson(info, KT03InfoObject.class);
        if (kt03InfoObject != null) {
            // Constant.SN is refreshed from the cached device info when there is any; otherwise
            // the requests use whatever serial number was set earlier.
            Constant.SN = kt03InfoObject.getSn();
        }
        //查询云端KT03状态
        NetKT03Module.getInstance().getKT03Status(Constant.SN, new NetKT03Module.OnPostListener<NetKT03Status>() {

            @Override
            public void onSuccess(NetKT03Status result) {
                if (result != null && result.getData() != null) {
                    if (result.getData().getStatus() != 1) {
                        // Message text means the connection failed and the cloud platform could
                        // not be logged into; the parallel air request is not stopped.
                        listener.onFailure("连接失败，无法登陆云平台");
                    }
                }
            }

            @Override
            public void onFailure(String err) {

            }
        });
        NetKT03Module.getInstance().getNetAirInfo(Constant.SN, new NetKT03Module.OnPostListener<NetAirIndex>() {

            @Override
            public void onSuccess(NetAirIndex result) {
                // The cloud payload goes through the same adapter as local readings, so both paths
                // cache the same AirIndex shape.
                AirIndex airIndex = KT03Adapter.getInstance().getAirIndex(result.getData());
                SPManager.getInstance().setKT03AirIndex(new Gson().toJson(airIndex));
                listener.onSuccess(airIndex);
                // Also ends a running getAir loop, since a cloud reading has now been obtained.
                if (scheduledExecutorService != null) {
                    scheduledExecutorService.shutdown();
                    scheduledExecutorService = null;
                }
            }

            @Override
            public void onFailure(String err) {
                listener.onFailure(err);
            }
        });
    }

    /**
     * Single request for the learned code: a null response reports a fixed failure message,
     * otherwise the adapted LearnCodeObject is passed on. It serves both as NewTimerTask's poll
     * and as setLearnModel's first request.
     */
    public void getLearnCode(final OnPostListener listener) {
        GetLearnCodeTask task = new GetLearnCodeTask() {

            @Override
            protected void onSuccess(KT03GetLearnCodeObject o) throws Exception {
                if (o != null) {
                    LearnCodeObject learnCodeObject = KT03Adapter.getInstance().getLearnCodeObject(o);
                    listener.onSuccess(learnCodeObject);
                } else {
                    listener.onFailure("获取失败");
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                listener.onFailure(e.toString());
                super.onException(e);
            }
        };
        task.execute();
    }

    /**
     * Ends learn mode and passes the device's ret integer to onSuccess; a null response produces
     * no callback.
     */
    public void stopLearn(final OnPostListener listener) {
        StopLearnTask task = new StopLearnTask() {
            @Override
            protected void onSuccess(KT03ResultObject o) throws Exception {
                if (o != null) {
                    listener.onSuccess(o.getResult().getRet());
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                listener.onFailure(e.toString());
                super.onException(e);
            }
        };
        task.execute();
    }

    /**
     * Sends without feedback on either path, since the callbacks here do nothing. Locally only the
     * code is sent; on the cloud path a CommandObject is built from the cached device info with
     * the type, and nothing is sent when no device info is cached.
     */
    public void sendIRCode(String code, String type) {
        Log.d(TAG, code + "=code=" + type);
        if (Constant.isLocalNet) {
            SendIRCodeTask task = new SendIRCodeTask(code) {
                @Override
                protected void onSuccess(KT03ResultObject o) throws Exception {
                }

                @Override
                protected void onException(Exception e) throws RuntimeException {
                }
            };
            task.execute();
        } else {
            String infoKT03 = SPManager.getInstance().getKT03ALLInfo();
            KT03InfoObject kt03InfoObject = new Gson().fromJson(infoKT03, KT03InfoObject.class);
            if (kt03InfoObject != null) {
                CommandObject commandObject = new CommandObject();
                commandObject.setType(type);
                commandObject.setAppver(kt03InfoObject.getVersion());
                commandObject.setSn(kt03InfoObject.getSn());
                commandObject.setData(code);
                commandObject.setCreator(UserModule.getInstance().getUser().getUsername());
                // Timestamps are whole seconds: for example 12345 ms divided by 1000 gives 12.
                commandObject.setCreatedate(System.currentTimeMillis()/1000);
                commandObject.setUpdatedate(System.currentTimeMillis()/1000);
                //发送云端指令
                NetKT03Module.getInstance().sendNetIRCode(commandObject, new NetKT03Module.OnPostListener() {
                    @Override
                    public void onSuccess(Object result) {

                    }

                    @Override
                    public void onFailure(String err) {

                    }
                });
            }
        }
    }

    /**
     * Finds the device and returns its info: locally through GetKT03InfoTask, in the cloud by
     * looking up the link stored for the current username. The cloud path also sets Constant.SN
     * and caches the info JSON that getNetAirIndex and sendIRCode read later.
     */
    public void getKT03Connect(final OnPostListener<KT03InfoObject> listener) {
        if (Constant.isLocalNet) {
            GetKT03InfoTask task = new GetKT03InfoTask(mContext) {
                @Override
                protected void onSuccess(KT03InfoObject kt03InfoObject) throws Exception {
                    if (listener != null && kt03InfoObject != null) {
                        listener.onSuccess(kt03InfoObject);
                    } else {
                        listener.onFailure("");
                    }
                }

                @Override
                protected void onException(Exception e) throws RuntimeException {
                    if (listener != null) {
                        listener.onFailure(e.toString());
                    }
                }
            };
            task.execute();
        } else {
            NetKT03Module.getInstance().getUserLink(UserModule.getInstance().getUser().getUsername(),
                    new NetKT03Module.OnPostListener<NetUserLinkObject>() {
                        @Override
                        public void onSuccess(NetUserLinkObject result) {
                            // Copies the cloud link fields into the same KT03InfoObject shape the
                            // local task returns, so callers handle both paths alike.
                            KT03InfoObject kt03InfoObject = new KT03InfoObject();
                            Constant.SN = result.getSn();
                            kt03InfoObject.setIp(result.getIp());
                            kt03InfoObject.setSn(result.getSn());
                            kt03InfoObject.setVersion(result.getVersion());
                            kt03InfoObject.setWifiSSID(result.getWifissid());
                            SPManager.getInstance().setKT03AllInfo(new Gson().toJson(kt03InfoObject));
                            listener.onSuccess(kt03InfoObject);
                            Log.d(TAG, result.toString());
                        }

                        @Override
                        public void onFailure(String err) {
                            listener.onFailure(err);
                        }
                    });
        }
    }

    /**
     * Takes the found device info and writes it into the Constant globals later requests use, then
     * stores the user-to-device link in the cloud. A version string that is not a number makes
     * parseInt throw after URL_KT03 is set, so SSID, SN and the cloud link are not updated.
     */
    public void getKT03Connect() {
        getInstance().getKT03Connect(new OnPostListener<KT03InfoObject>() {
            @Override
            public void onSuccess(KT03InfoObject result) {
                Constant.URL_KT03 = result.getIp();
                Constant.VERSION = Integer.parseInt(result.getVersion());
                Constant.SSID = result.getWifiSSID();
                Constant.SN = result.getSn();
                NetKT03Module.getInstance().setUserLinkKT03(UserModule.getInstance().getUser().getUsername(), result.getSn(),
                        result.getVersion(), result.getIp(), result.getWifiSSID());
            }

            @Override
            public void onFailure(String err) {

            }
        });
    }

    /**
     * Timer of the getKt03Info loop; it is cancelled and set to null when isCancel is seen, so the
     * next call creates a new one.
     */
    Timer timerOnline;

    /**
     * 获取到KT03的连接状态
     */
    public void getKt03Info(final OnPostListener<Boolean> listener) {
        if (timerOnline == null) {
            timerOnline = new Timer();
        }
        timerOnline.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, isCancel + "==iscancel");
                if (!isCancel) {
                    if (Constant.isLocalNet) {
                        GetKT03InfoTask task = new GetKT03InfoTask(mContext) {
                            @Override
                            protected void onSuccess(KT03InfoObject kt03InfoObject) throws Exception {
                                // Locally the device counts as online only when the info and its
                                // result part are both present.
                                if (listener != null && kt03InfoObject != null && kt03InfoObject.getResult() != null) {
                                    listener.onSuccess(true);
                                    // The status texts mean LAN online, LAN offline, cloud online
                                    // and cloud offline.
                                    SPManager.getInstance().setKT03Status("局域网在线");
                                } else {
                                    SPManager.getInstance().setKT03Status("局域网离线");
                                    if (listener != null) {
                                        listener.onFailure("fail");
                                    }
                                }
                            }

                            @Override
                            protected void onException(Exception e) throws RuntimeException {
                                SPManager.getInstance().setKT03Status("局域网离线");
                                if (listener != null) {
                                    listener.onFailure("fail");
                                }
                            }
                        };
                        task.execute();
                    } else {
                        Log.d(TAG, Constant.SN + "sn===");
                        NetKT03Module.getInstance().getKT03Status(Constant.SN, new NetKT03Module.OnPostListener<NetKT03Status>() {
                            @Override
                            public void onSuccess(NetKT03Status result) {
                                if (listener != null && result != null && result.getResult() != null && result.getData() != null) {
                                    // Status 1 is the only value treated as online, the same rule
                                    // getNetAirIndex uses.
                                    if (result.getData().getStatus() == 1) {
                                        listener.onSuccess(true);
                                        SPManager.getInstance().setKT03Status("云端在线");
                                    } else {
                                        SPManager.getInstance().setKT03Status("云端离线");
                                        listener.onFailure("fail");
                                    }
                                } else {
                                    SPManager.getInstance().setKT03Status("云端离线");
                                    if (listener != null) {
                                        listener.onFailure("fail");
                                    }
                                }
                            }

                            @Override
                            public void onFailure(String err) {
                                SPManager.getInstance().setKT03Status("云端离线");
                                listener.onFailure("fail");
                            }
                        });
                    }
                } else {
                    if (timerOnline != null) {
                        // A Timer can be cancelled from inside its own task; this stops all tasks
                        // scheduled on it.
                        timerOnline.cancel();
                        timerOnline = null;
                    }
                }
            }
        }, 0, 5 * 1000);
    }

    private ScheduledExecutorService mExecutor = null;

    /**
     * 查询连接状态
     */
    public void ScheduleExecutor(final OnPostListener<Boolean> listener) {
        // A new executor replaces the field on every call, after the previous one is shut down.
        if (mExecutor != null) {
            // Shutdown stops further runs of the earlier loop but lets a run already in progress
            // finish.
            mExecutor.shutdown();
        }
        mExecutor = Executors.newSingleThreadScheduledExecutor();
        mExecutor.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (!isCancel) {
                    if (Constant.isLocalNet) {
                        GetKT03InfoTask task = new GetKT03InfoTask(mContext) {
                            @Override
                            protected void onSuccess(KT03InfoObject kt03InfoObject) throws Exception {
                                if (listener != null && kt03InfoObject != null && kt03InfoObject.getResult() != null) {
                                    listener.onSuccess(true);
                                } else {
                                    if (listener != null) {
                                        listener.onFailure("fail");
                                    }
                                }
                            }

                            @Override
                            protected void onException(Exception e) throws RuntimeException {
                                if (listener != null) {
                                    listener.onFailure("fail");
                                }
                            }
                        };
                        task.execute();
                    } else {
                        Log.d(TAG, Constant.SN + "sn===");
                        NetKT03Module.getInstance().getKT03Status(Constant.SN, new NetKT03Module.OnPostListener<NetKT03Status>() {
                            @Override
                            public void onSuccess(NetKT03Status result) {
                                if (listener != null && result != null && result.getResult() != null && result.getData() != null) {
                                    if (result.getData().getStatus() == 1) {
                                        listener.onSuccess(true);
                                    } else {
                                        listener.onFailure("fail");
                                    }
                                } else {
                                    if (listener != null) {
                                        listener.onFailure("fail");
                                    }
                                }
                            }

                            @Override
                            public void onFailure(String err) {
                                listener.onFailure("fail");
                            }
                        });
                    }
                } else {
                    if (mExecutor != null) {
                        mExecutor.shutdown();
                    }
                    // The field is cleared even when it was already null, so a later call always
                    // starts from a new executor.
                    mExecutor = null;
                }
            }
        }, 0, 5 * 1000, TimeUnit.MILLISECONDS);
    }

    // 升级固件
    public void upgradeFirmware(final OnPostListener<Boolean> listener) {
        UpgradeFirmwareTask task = new UpgradeFirmwareTask() {

            @Override
            protected void onSuccess(String result) throws Exception {
                if (listener != null && result != null)
                    listener.onSuccess(true);
                else if (listener != null)
                    listener.onFailure("升级失败");
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                if (listener != null)
                    listener.onFailure(e.toString());
            }
        };
        task.execute();
    }

    /**
     * Gets a token first and only then sends the feedback with the current username; if the token
     * request fails, the error is only logged and the listener is never called. A null result or a
     * missing result part also produces no callback.
     */
    public void uploadSuggestion(final String suggestion, final String connect, final OnPostListener listener) {
        UserModule.getInstance().getToken(new UserModule.OnReceiveTokenListener() {
            @Override
            public void onReceive(String token, String tokenAliyun) {

                FeedbackTask task = new FeedbackTask(suggestion, connect,
                        UserModule.getInstance().getUser().getUsername(), token) {
                    @Override
                    protected void onSuccess(NetResult netResult) throws Exception {
                        if (listener != null && netResult != null && netResult.getResult() != null) {
                            listener.onSuccess(netResult.getResult().getResult());
                        }
                    }

                    @Override
                    protected void onException(Exception e) throws RuntimeException {
                        if (listener != null) {
                            listener.onFailure(e.toString());
                        }
                    }
                };
                task.execute();
            }

            @Override
            public void onError(String message) {
                Log.d(TAG, message);
            }
        });
    }

    /**
     * Uses the same token-then-task pattern as uploadSuggestion to report a failed match for the
     * given brand and series, with the same cases in which the listener receives no callback.
     */
    public void uploadMatchFail(final String brand, final String series, final String description, final OnPostListener listener) {
        UserModule.getInstance().getToken(new UserModule.OnReceiveTokenListener() {
            @Override
            public void onReceive(String token, String tokenAliyun) {

                MatchFailTask task = new MatchFailTask(brand, series, description,
                        UserModule.getInstance().getUser().getUsername(), token) {
                    @Override
                    protected void onSuccess(NetResult netResult) throws Exception {
                        if (listener != null && netResult != null && netResult.getResult() != null) {
                            listener.onSuccess(netResult.getResult().getResult());
                        }
                    }

                    @Override
                    protected void onException(Exception e) throws RuntimeException {
                        if (listener != null) {
                            listener.onFailure(e.toString());
                        }
                    }
                };
                task.execute();
            }

            @Override
            public void onError(String message) {
                Log.d(TAG, message);
            }
        });
    }

    /**
     * Both overrides only call the base task's handlers, so no result or error reaches the caller.
     */
    public void setKT03Voice() {
        SetKT03VoiceTask task = new SetKT03VoiceTask() {
            @Override
            protected void onSuccess(String message) throws Exception {
                super.onSuccess(message);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
            }
        };
        task.execute();
    }

    /**
     * Sends the LED display setting given by isShow; as with setKT03Voice, the outcome is not
     * passed back.
     */
    public void setKT03LedShow(boolean isShow) {
        SetKT03LedShowTask task = new SetKT03LedShowTask(isShow) {
            @Override
            protected void onSuccess(String message) throws Exception {
                super.onSuccess(message);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
            }
        };
        task.execute();
    }

    /**
     * Depends on init having stored a context.
     */
    public void clearCache() {
        DataCleanManager.cleanApplicationData(mContext);
    }

}
