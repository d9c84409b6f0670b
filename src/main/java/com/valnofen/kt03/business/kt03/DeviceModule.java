/*
 * Keeps a local table of the user's devices in step with the cloud device list. Each local change
 * is written to DbDeviceInfo first and tagged with a mark (DEVICE_ADD, DEVICE_UPDATE or
 * DEVICE_DELETE) before the matching network task runs. A non-null result clears the mark; for a
 * delete it removes the row instead, and mUnsentIds can hold a status or name mark. A failure
 * leaves the mark in place, so getDeviceInfoListener sends the change again later. Every request
 * first gets a token from UserModule and sends it with the user's name. getNetDeviceInfo merges
 * the server list into the table and passes the stored rows, converted by KT03Adapter, to an
 * OnPostListener.
 */
package com.valnofen.kt03.business.kt03;

import android.content.Context;
import android.util.Log;

import com.valnofen.kt03.business.codelibrary.util.Constant;
import com.valnofen.kt03.business.codelibrary.util.Tools;
import com.valnofen.kt03.business.kt03.db.DbDeviceInfo;
import com.valnofen.kt03.business.kt03.db.obj.DbDeviceInfoObject;
import com.valnofen.kt03.business.kt03.db.obj.DeviceInfoObject;
import com.valnofen.kt03.business.kt03.obj.net.NetDeviceInfo;
import com.valnofen.kt03.business.kt03.obj.net.NetDeviceInfoObject;
import com.valnofen.kt03.business.kt03.obj.net.NetResult;
import com.valnofen.kt03.business.kt03.task.net.DeleteNetDeviceInfoTask;
import com.valnofen.kt03.business.kt03.task.net.GetNetDeviceInfoTask;
import com.valnofen.kt03.business.kt03.task.net.UpdateAirConditionerStatusTask;
import com.valnofen.kt03.business.kt03.task.net.UpdateNetDeviceNameTask;
import com.valnofen.kt03.business.kt03.task.net.UpdateNetDeviceStatusTask;
import com.valnofen.kt03.business.kt03.task.net.UploadNetDeviceInfoTask;
import com.valnofen.usermodule.business.UserModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Used as one shared instance from getInstance. Apart from the table, its only sync state is
 * mUnsentIds, which lives in memory and is lost when the process ends, while the marks stay in the
 * table.
 */
public class DeviceModule {

    private static final String TAG = DeviceModule.class.getSimpleName();
    /**
     * Created on the first getInstance call and never replaced, so the Context given to init is
     * used by every later call.
     */
    private static DeviceModule module;
    private Context mContext;

    /**
     * Must run before any method here that opens DbDeviceInfo, since each of those passes this
     * Context to a new DbDeviceInfo.
     */
    public void init(Context context) {
        this.mContext = context;
    }

    public static DeviceModule getInstance() {
        if (module == null) {
            module = new DeviceModule();
        }
        return module;
    }
    private OnPostListener mListener;
    private DeviceInfoObject mDeviceInfoObject;
    // Ids whose status or name request failed since the row was last sent again. A success of
    // another request keeps DEVICE_UPDATE for them, so the failed change is retried.
    private final List<String> mUnsentIds = new ArrayList<>();

    /**
     * Stores a newly added device, marks it DEVICE_ADD and starts the upload. KT03Adapter converts
     * the device once, and that same object is both inserted and uploaded.
     */
    public void addDeviceInfo(DeviceInfoObject deviceInfoObject) {
        Log.d(TAG,"addDeviceInfo"+deviceInfoObject);
        DbDeviceInfoObject dbDeviceInfoObject = KT03Adapter.getInstance().getDbDeviceInfoObject(deviceInfoObject);
        // Collects the ids of rows still waiting for a server delete, so that a device added again
        // with such an id replaces the stale row instead of sitting beside it.
        List<DbDeviceInfoObject> listDelete = new DbDeviceInfo(mContext).queryMark(Constant.DEVICE_DELETE);
        List<String> deletes = new ArrayList<>();
        for (int i = 0; i < listDelete.size(); i++) {
            deletes.add(listDelete.get(i).getConditionerId());
        }

        // Example: id 7 is marked DEVICE_DELETE and then added again. The old row is removed and
        // the new one is inserted and marked DEVICE_ADD. The pending server delete for 7 is no
        // longer retried, because its row is gone.
        if(deletes.contains(deviceInfoObject.getConditionerId())){
            new DbDeviceInfo(mContext).deleteById(deviceInfoObject.getConditionerId());
        }
        DbDeviceInfo dbDeviceInfo = new DbDeviceInfo(mContext);
        dbDeviceInfo.insert(dbDeviceInfoObject);
        // The id is set on the in-memory object only after insert has run, and this object is what
        // addNetDeviceInfo converts and uploads.
        dbDeviceInfoObject.setId(dbDeviceInfoObject.getConditionerId()+"");
        // DEVICE_ADD is set before the upload so the row is retried by getDeviceInfoListener if the
        // app stops before the request completes.
        new DbDeviceInfo(mContext).updateMark(dbDeviceInfoObject.getConditionerId(), Constant.DEVICE_ADD);
        addNetDeviceInfo(dbDeviceInfoObject);

    }

    /**
     * Uploads one stored row. It serves both fresh adds and the retries of DEVICE_ADD rows from
     * getDeviceInfoListener. All three failure paths (null result, exception, no token) write
     * DEVICE_ADD again, so the row stays in the retry set.
     */
    public void addNetDeviceInfo(final DbDeviceInfoObject dbDeviceInfoObject) {
        UserModule.getInstance().getToken(new UserModule.OnReceiveTokenListener() {
            @Override
            public void onReceive(String tokenKT03, String tokenAliyun) {
                // The conversion runs inside the token callback, so it uses the row object as it
                // is when the token arrives.
                NetDeviceInfoObject netDeviceInfoObject = KT03Adapter.getInstance().getNetDeviceInfoObject(dbDeviceInfoObject);
                Log.d(TAG, dbDeviceInfoObject.toString() + "1111");
                UploadNetDeviceInfoTask task = new UploadNetDeviceInfoTask(tokenKT03, UserModule.getInstance().getUser().getUsername(), netDeviceInfoObject) {

                    @Override
                    protected void onSuccess(NetResult netResult) throws Exception {

                        // A null result counts as a failure and keeps DEVICE_ADD for a later retry.
                        // Only a non-null result clears the mark to DEVICE_NORMAL.
                        if (netResult != null) {
                            new DbDeviceInfo(mContext).updateMark(dbDeviceInfoObject.getConditionerId(), Constant.DEVICE_NORMAL);
                            Log.d(TAG, netResult.toString());
                        } else {
                            new DbDeviceInfo(mContext).updateMark(dbDeviceInfoObject.getConditionerId(), Constant.DEVICE_ADD);
                        }
                    }

                    @Override
                    protected void onException(Exception e) throws RuntimeException {
                        super.onException(e);
                        new DbDeviceInfo(mContext).updateMark(dbDeviceInfoObject.getConditionerId(), Constant.DEVICE_ADD);
                    }
                };
                task.execute();
            }

            @Override
            public void onError(String err) {
                new DbDeviceInfo(mContext).updateMark(dbDeviceInfoObject.getConditionerId(), Constant.DEVICE_ADD);
            }
        });
    }


    /**
     * First gives the listener the stored list. Then, when Tools.isKT03Wifi() is false and
     * Tools.testConnectivityManager() is true, it replays the pending marks and may refresh from
     * the server. The listener can be called several times: once here, once for each delete that
     * succeeds (each triggers getNetDeviceInfo), and once from the final refresh. Example: two
     * pending deletes that both succeed give three calls, while a single pending update gives only
     * the first call.
     */
    public void getDeviceInfoListener(final OnPostListener<List<DeviceInfoObject>> listener) {
        List<DbDeviceInfoObject> list = new DbDeviceInfo(mContext).queryAll();
        for (DbDeviceInfoObject dbDeviceInfoObjectall : list) {
            Log.d(TAG, "dbDeviceInfoObjectall" + dbDeviceInfoObjectall.toString());
        }
        // This first call is made directly and reflects only the table, before any retry has
        // started.
        listener.onSuccess(getDeviceInfo(list));

        // If either check fails, no mark is retried and the listener gets only the local list.
        if (!Tools.isKT03Wifi()) {
            boolean isDelete = false;
            boolean isUpdate = false;
            if (Tools.testConnectivityManager()) {
                // Marks drive the retry: DEVICE_DELETE rows are deleted on the server, DEVICE_ADD rows
                // are uploaded again, DEVICE_UPDATE rows have their status and name sent again.
                List<DbDeviceInfoObject> listDelete = new DbDeviceInfo(mContext).queryMark(Constant.DEVICE_DELETE);

                // isDelete is set for each pending delete whatever its outcome. If all deletes
                // fail, no refresh happens at all.
                for (DbDeviceInfoObject deviceInfoObject : listDelete) {
                    isDelete = true;
                    // A failed delete is silent here, because deleteDeviceInfo has already left
                    // DEVICE_DELETE on the row for the next call.
                    deleteDeviceInfo(deviceInfoObject.getConditionerId(), new OnPostListener() {
                        @Override
                        public void onSuccess(Object object) {
                            getNetDeviceInfo(listener);
                        }

                        @Override
                        public void onFailure(String err) {

                        }
                    });
                }
                // Each retried upload runs on its own, and none of them calls the listener.
                List<DbDeviceInfoObject> listAdd = new DbDeviceInfo(mContext).queryMark(Constant.DEVICE_ADD);
                for (DbDeviceInfoObject deviceInfoObject : listAdd) {
                    addNetDeviceInfo(deviceInfoObject);
                    Log.d(TAG, "UploadNetDeviceInfoTask1234");
                }

                List<DbDeviceInfoObject> listUpdate = new DbDeviceInfo(mContext).queryMark(Constant.DEVICE_UPDATE);
                for (DbDeviceInfoObject deviceInfoObject : listUpdate) {
                    isUpdate = true;
                    // Drops every earlier failure record for this id before resending, so only
                    // failures from this round keep the mark. removeAll with a singleton removes
                    // all copies, since markUnsent can add the same id more than once.
                    mUnsentIds.removeAll(Collections.singleton(deviceInfoObject.getConditionerId()));
                    // CONDITIONER rows resend the conditioner status string. All other types
                    // resend the on/off status.
                    if (deviceInfoObject.getDeviceType().equals(Constant.CONDITIONER)) {
                        // The status and name requests are both sent again. A failed one records
                        // the id, so a success of the other does not clear the mark.
                        updateConditionerStatus(deviceInfoObject.getConditionerId(), deviceInfoObject.getConditionerStatus());
                        // updateDeviceInfo first writes the stored name back to the table, which
                        // leaves it unchanged, and then sends it.
                        updateDeviceInfo(deviceInfoObject.getConditionerId(), deviceInfoObject.getDeviceName());
                    } else {
                        // Status must be a numeric string here or parseInt throws and stops the
                        // remaining updates. setNetStatus does not set DEVICE_UPDATE itself; the row
                        // already has it.
                        setNetStatus(deviceInfoObject.getConditionerId(), Integer.parseInt(deviceInfoObject.getStatus()));
                        updateDeviceInfo(deviceInfoObject.getConditionerId(), deviceInfoObject.getDeviceName());
                    }

                }

                // The network refresh here runs only when nothing is pending delete or update.
                // With only updates pending, this call makes no refresh. Pending adds do not block
                // it, which is why getNetDeviceInfo keeps DEVICE_ADD rows.
                if (!isDelete && !isUpdate) {
                    getNetDeviceInfo(listener);
                }
            }
        }
    }


    /**
     * Converts the rows one by one through KT03Adapter and keeps their order. An empty list gives
     * an empty result.
     */
    public List<DeviceInfoObject> getDeviceInfo(List<DbDeviceInfoObject> list) {

        List<DeviceInfoObject> deviceList = new ArrayList<>();
        for (DbDeviceInfoObject dbDeviceInfoObject : list) {
            DeviceInfoObject deviceInfoObject = KT03Adapter.getInstance().getDeviceInfoObject(dbDeviceInfoObject);
            deviceList.add(deviceInfoObject);
            Log.d(TAG, deviceInfoObject.toString());
        }
        return deviceList;
    }

    /**
     * Does the same conversion as the overload above, applied to every row currently in the table.
     */
    public List<DeviceInfoObject> getDeviceInfo() {
        List<DbDeviceInfoObject> list = new DbDeviceInfo(mContext).queryAll();

        List<DeviceInfoObject> deviceList = new ArrayList<>();
        for (DbDeviceInfoObject dbDeviceInfoObject : list) {
            DeviceInfoObject deviceInfoObject = KT03Adapter.getInstance().getDeviceInfoObject(dbDeviceInfoObject);
            deviceList.add(deviceInfoObject);
            Log.d(TAG, deviceInfoObject.toString());
        }
        return deviceList;
    }

    /**
     * Fetches the user's devices from the server and merges them into the table. Server entries
     * missing locally are inserted, differing ones overwrite local values, and local rows absent
     * on the server are removed, with every deletion held back while any row has DEVICE_ADD. The
     * listener then gets the table contents. It is not called when the result is null, when the
     * task raises an exception or when no token is obtained.
     */
    public void getNetDeviceInfo(final OnPostListener<List<DeviceInfoObject>> listener) {
        UserModule.getInstance().getToken(new UserModule.OnReceiveTokenListener() {
            @Override
            public void onReceive(String tokenKT03, String tokenAliyun) {
                GetNetDeviceInfoTask task = new GetNetDeviceInfoTask(tokenKT03, UserModule.getInstance().getUser().getUsername()) {


                    @Override
                    protected void onSuccess(NetDeviceInfo netDeviceInfo) throws Exception {
                        // Stays null unless the server returned at least one entry. That decides
                        // between the per-id delete and deleteAll below.
                        List<String> listDelete = null;
                        if (netDeviceInfo != null) {
                            Log.d(TAG, netDeviceInfo.toString());
                            List<DeviceInfoObject> listDb = new ArrayList<>();
                            // Snapshot of the table taken once before the merge. Rows inserted in
                            // the loop are not added to it, so only rows that existed before the
                            // refresh can be deleted below.
                            List<DbDeviceInfoObject> list = new DbDeviceInfo(mContext).queryAll();
                            DbDeviceInfoObject dbDeviceInfoObject;
                            if (netDeviceInfo != null && netDeviceInfo.getData() != null) {
                                for (int i = 0; i < netDeviceInfo.getData().length; i++) {
                                    dbDeviceInfoObject = KT03Adapter.getInstance().getDbDeviceInfoObject(KT03Adapter.getInstance().getDeviceInfoObject(netDeviceInfo.getData()[i]));

                                    DbDeviceInfo dbDeviceInfo = new DbDeviceInfo(mContext);
                                    listDb.add(KT03Adapter.getInstance().getDeviceInfoObject(netDeviceInfo.getData()[i]));
                                    // These three lists are rebuilt from the same snapshot on each
                                    // iteration, so they hold the same ids every time.
                                    List<String> listAdd = new ArrayList<>();
                                    List<DbDeviceInfoObject> listUpdate = new ArrayList<>();

                                    listDelete = new ArrayList<>();
                                    for (int j = 0; j < list.size(); j++) {
                                        listAdd.add(list.get(j).getConditionerId());
                                        listUpdate.add(list.get(j));
                                        listDelete.add(list.get(j).getConditionerId());
                                    }

                                    // Inserts only if no row from before the refresh has this id.
                                    // Existing rows are handled by the overwrite step below
                                    // instead.
                                    if (!listAdd.contains(dbDeviceInfoObject.getConditionerId())) {
                                        dbDeviceInfo.insert(dbDeviceInfoObject);
                                    }

                                    // Relies on DbDeviceInfoObject equality. A server entry that
                                    // differs from every local row overwrites that row's status,
                                    // name and conditioner status, unless the row holds a local
                                    // edit still marked DEVICE_UPDATE.
                                    if (!listUpdate.contains(dbDeviceInfoObject) && dbDeviceInfo.queryById(dbDeviceInfoObject.getConditionerId()).getMark() != Constant.DEVICE_UPDATE) {
                                        dbDeviceInfo.setStatus(dbDeviceInfoObject.getConditionerId(), dbDeviceInfoObject.getStatus());//设置设备打开关闭状态
                                        dbDeviceInfo.update(dbDeviceInfoObject.getConditionerId(), dbDeviceInfoObject.getDeviceName());
                                        dbDeviceInfo.setConditionerStatus(dbDeviceInfoObject.getConditionerId(), dbDeviceInfoObject.getConditionerStatus());
                                    }

                                    Log.d(TAG, "addDeviceInfo" + dbDeviceInfoObject);
                                }
                            }
                            // Collects the ids the server returned. Any id from before the refresh
                            // that is not among them is a candidate for local deletion.
                            if (listDelete != null) {
                                List<String> stringList = new ArrayList<>();
                                for (int i = 0; i < listDb.size(); i++) {
                                    stringList.add(listDb.get(i).getConditionerId());
                                }

                                for (int i = 0; i < listDelete.size(); i++) {
                                    DbDeviceInfo dbDeviceInfo = new DbDeviceInfo(mContext);
                                    // Queried again for each id. The deletes in this loop never
                                    // change the count, because they run only while it is zero.
                                    List<DbDeviceInfoObject> dbDeviceInfoObjectList = dbDeviceInfo.queryMark(Constant.DEVICE_ADD);
                                    // Local rows missing from the server are deleted only while no
                                    // row has DEVICE_ADD. Rows whose upload is still pending or failed
                                    // therefore survive a refresh that ran before their upload
                                    // finished. Example: local A, B, C and server B, D give D
                                    // inserted and A, C deleted, unless any row has DEVICE_ADD.
                                    if (dbDeviceInfoObjectList.size() == 0) {
                                        if (!stringList.contains(listDelete.get(i))) {
                                            dbDeviceInfo.deleteById(listDelete.get(i));
                                        }
                                    }

                                }
                            } else {
                                DbDeviceInfo dbDeviceInfo = new DbDeviceInfo(mContext);
                                List<DbDeviceInfoObject> dbDeviceInfoObjectList = dbDeviceInfo.queryMark(Constant.DEVICE_ADD);
                                // The server returned no entries (or null data), so every local
                                // row is removed, again only when no row is waiting for upload
                                // with DEVICE_ADD.
                                if (dbDeviceInfoObjectList.size() == 0) {
                                    dbDeviceInfo.deleteAll();
                                }

                            }
                            // The listener receives the table as it stands after the merge, not
                            // the raw server list, so rows kept because of DEVICE_ADD still
                            // appear.
                            List<DbDeviceInfoObject> dbDeviceInfoObjects = new DbDeviceInfo(mContext).queryAll();
                            List<DeviceInfoObject> deviceList = new ArrayList<>();
                            for (DbDeviceInfoObject dbDeviceInfoObject1 : dbDeviceInfoObjects) {
                                DeviceInfoObject deviceInfoObject = KT03Adapter.getInstance().getDeviceInfoObject(dbDeviceInfoObject1);
                                deviceList.add(deviceInfoObject);
                                Log.d(TAG, deviceInfoObject.toString());
                            }
                            listener.onSuccess(deviceList);
                        }
                    }

                    @Override
                    protected void onException(Exception e) throws RuntimeException {
                        super.onException(e);
                    }
                };
                task.execute();
            }

            @Override
            public void onError(String err) {
                Log.d(TAG, err);
            }
        });
    }

    /**
     * Writes the new name locally first, so getDeviceInfo returns it before the request finishes.
     * updateNetDevceInfo then handles the mark.
     */
    public void updateDeviceInfo(String id, String deviceName) {
        new DbDeviceInfo(mContext).update(id, deviceName);
        updateNetDevceInfo(id, deviceName);
    }

    /**
     * Sends a device name to the cloud. Success and failure go through markSent and markUnsent,
     * which the status requests share, so one mark covers both kinds of request for the same id.
     */
    public void updateNetDevceInfo(final String id, final String deviceName) {
        // DEVICE_UPDATE is set before the request so a failed rename is retried later. Only a
        // non-null result clears it to DEVICE_NORMAL.
        new DbDeviceInfo(mContext).updateMark(id, Constant.DEVICE_UPDATE);
        UserModule.getInstance().getToken(new UserModule.OnReceiveTokenListener() {
            @Override
            public void onReceive(String tokenKT03, String tokenAliyun) {
                UpdateNetDeviceNameTask task = new UpdateNetDeviceNameTask(tokenKT03, UserModule.getInstance().getUser().getUsername(), id, deviceName) {
                    @Override
                    protected void onSuccess(NetResult netResult) throws Exception {
                        if (netResult != null) {
                            markSent(id);
                        } else {
                            markUnsent(id);
                        }
                    }

                    @Override
                    protected void onException(Exception e) throws RuntimeException {
                        markUnsent(id);
                    }
                };
                task.execute();
            }

            @Override
            public void onError(String err) {
                markUnsent(id);
            }
        });
    }

    /**
     * A status or name request reached the cloud: the mark clears, unless another request for the
     * row failed since it was last sent.
     */
    private void markSent(String id) {
        // markSent never removes the id from mUnsentIds; only the resend loop in
        // getDeviceInfoListener does. Example: the status request for id 7 fails, so 7 is recorded
        // and marked DEVICE_UPDATE. A later name success for 7 keeps DEVICE_UPDATE. On the next
        // resend, 7 is dropped and both requests go out again, and two successes give
        // DEVICE_NORMAL.
        new DbDeviceInfo(mContext).updateMark(id, mUnsentIds.contains(id) ? Constant.DEVICE_UPDATE : Constant.DEVICE_NORMAL);
    }

    /**
     * A status or name request failed: the row keeps DEVICE_UPDATE, and a success of another
     * request does not clear it.
     */
    private void markUnsent(String id) {
        // The same id may be added more than once. After a restart the list is empty, so only the
        // DEVICE_UPDATE mark in the table drives the retry.
        mUnsentIds.add(id);
        new DbDeviceInfo(mContext).updateMark(id, Constant.DEVICE_UPDATE);
    }

    /**
     * Stores the on/off state as the string "1" or "0", marks the row DEVICE_UPDATE before the
     * request, and sends the same state as the int 1 or 0. The resend in getDeviceInfoListener
     * parses the stored string back with parseInt.
     */
    public void setStatus(String id, boolean stats) {
        new DbDeviceInfo(mContext).setStatus(id, stats ? "1" : "0");
        new DbDeviceInfo(mContext).updateMark(id, Constant.DEVICE_UPDATE);
        int status = stats ? 1 : 0;

        setNetStatus(id, status);
    }

    /**
     * 设置设备运行状态
     *
     * @param id
     * @param status
     */
    private void setNetStatus(final String id, final int status) {

        UserModule.getInstance().getToken(new UserModule.OnReceiveTokenListener() {
            @Override
            public void onReceive(String tokenKT03, String tokenAliyun) {
                UpdateNetDeviceStatusTask task = new UpdateNetDeviceStatusTask(tokenKT03, UserModule.getInstance().getUser().getUsername(), id, status) {

                    @Override
                    protected void onSuccess(NetResult netResult) throws Exception {
                        if (netResult != null) {
                            markSent(id);
                        } else {
                            markUnsent(id);
                        }
                    }

                    @Override
                    protected void onException(Exception e) throws RuntimeException {
                        super.onException(e);
                        markUnsent(id);
                    }
                };
                task.execute();
            }

            @Override
            public void onError(String err) {
                markUnsent(id);
            }
        });
    }

    /**
     * 设置空调类型
     *
     * @param id
     * @param status
     */
    public void updateConditionerStatus(final String id, final String status) {
        List<DbDeviceInfoObject> dbDeviceInfoObjects = new DbDeviceInfo(mContext).queryAll();
        DbDeviceInfo dbDeviceInfo = new DbDeviceInfo(mContext);
        // The same id and value are written once for each stored row. With an empty table no write
        // happens, though the mark and the request still follow.
        for (int i = 0; i < dbDeviceInfoObjects.size(); i++) {
            dbDeviceInfo.setConditionerStatus(id, status);
        }
        new DbDeviceInfo(mContext).updateMark(id, Constant.DEVICE_UPDATE);
        UserModule.getInstance().getToken(new UserModule.OnReceiveTokenListener() {
            @Override
            public void onReceive(String tokenKT03, String tokenAliyun) {
                UpdateAirConditionerStatusTask task = new UpdateAirConditionerStatusTask(tokenKT03, UserModule.getInstance().getUser().getUsername(), id, status) {

                    @Override
                    protected void onSuccess(NetResult netResult) throws Exception {
                        if (netResult != null) {
                            markSent(id);
                        } else {
                            markUnsent(id);
                        }
                    }

                    @Override
                    protected void onException(Exception e) throws RuntimeException {
                        super.onException(e);
                        markUnsent(id);
                    }
                };
                task.execute();
            }

            @Override
            public void onError(String err) {
                markUnsent(id);
            }
        });
    }


    /**
     * Marks the row, then asks the server to delete it. When the task raises an exception or no
     * token is obtained, DEVICE_DELETE is written again and the listener is called with neither
     * method.
     */
    public void deleteDeviceInfo(final String id, final OnPostListener listener) {
        // DEVICE_DELETE is set before the request so a failed delete is retried by getDeviceInfoListener.
        // The local row is removed only after the server confirms.
        new DbDeviceInfo(mContext).updateMark(id, Constant.DEVICE_DELETE);
        UserModule.getInstance().getToken(new UserModule.OnReceiveTokenListener() {
            @Override
            public void onReceive(String tokenKT03, String tokenAliyun) {

                DeleteNetDeviceInfoTask task = new DeleteNetDeviceInfoTask(tokenKT03, UserModule.getInstance().getUser().getUsername(), id) {

                    @Override
                    protected void onSuccess(NetResult netResult) throws Exception {
                        if (netResult != null) {
                            new DbDeviceInfo(mContext).deleteById(id);
                            // For the callback from getDeviceInfoListener, this success starts a
                            // server refresh.
                            listener.onSuccess(netResult);
                        } else {
                            new DbDeviceInfo(mContext).updateMark(id, Constant.DEVICE_DELETE);
                            listener.onFailure("失败");
                        }
                    }

                    @Override
                    protected void onException(Exception e) throws RuntimeException {
                        super.onException(e);
                        new DbDeviceInfo(mContext).updateMark(id, Constant.DEVICE_DELETE);
                    }
                };
                task.execute();
            }

            @Override
            public void onError(String err) {
                new DbDeviceInfo(mContext).updateMark(id, Constant.DEVICE_DELETE);
            }
        });
    }

    /**
     * onFailure is only called by deleteDeviceInfo when the server returns a null result.
     */
    public interface OnPostListener<T> {
        /**
         * For getDeviceInfoListener and getNetDeviceInfo, the value is the converted device list.
         * For deleteDeviceInfo, it is the NetResult.
         */
        void onSuccess(T object);

        void onFailure(String err);
    }


    /**
     * Picks the next free default name for the device type. The bare prefix counts as 0, and a
     * prefix followed only by digits counts as that number. Example: "我的空调" and "我的空调2" give
     * "我的空调3"; only "我的空调" gives "我的空调1". Other names are ignored. Types other than CONDITIONER,
     * PURIFIER and OTHER return null.
     */
    public String getDeviceName(DeviceInfoObject object) {
        // The device is converted only to read its type. Numbers are taken from the names of all
        // stored devices, whatever their type, so a purifier named 我的空调4 still raises the next
        // conditioner number.
        DbDeviceInfoObject dbDeviceInfoObject = KT03Adapter.getInstance().getDbDeviceInfoObject(object);
        String result = null;
        List<DeviceInfoObject> list = getDeviceInfo();
        if (dbDeviceInfoObject.getDeviceType().equals(Constant.CONDITIONER)) {
            List<Integer> listInteger = new ArrayList<>();
            // An empty table gives the bare prefix without a number.
            if (list.size() == 0) {
                result = "我的空调";
            } else {
                for (DeviceInfoObject deviceInfoObject : list) {
                    String name = deviceInfoObject.getDeviceName();

                    if (name.contains("我的空调")) {
                        // split drops trailing empty strings, so a name equal to the prefix yields
                        // an empty array and counts as 0. Examples: 我的空调5 gives ["", "5"] and
                        // counts as 5; 客厅我的空调 gives ["客厅"] and is ignored; 我的空调2号 fails the digit
                        // check and is ignored.
                        String[] num = name.split("我的空调");
                        if (num.length == 0) {
                            listInteger.add(0);
                        } else {
                            //判断字符串中是否为数字
                            boolean isNum = num.length > 1 && num[1].matches("[0-9]+");
                            if (isNum) {
                                // The digit check has no length limit, so a suffix beyond int
                                // range makes parseInt throw NumberFormatException.
                                int deviceNum = Integer.parseInt(num[1]);
                                listInteger.add(deviceNum);
                            }
                        }

                    }

                }
                if (listInteger.size() == 0) {
                    result = "我的空调";
                } else {
                    // The maximum plus one is used, so gaps are not filled: 我的空调 and 我的空调5 give
                    // 我的空调6.
                    int max = Collections.max(listInteger);
                    result = "我的空调" + (max + 1);
                }
            }
        } else if (dbDeviceInfoObject.getDeviceType().equals(Constant.PURIFIER)) {
            List<Integer> listInteger = new ArrayList<>();
            if (list.size() == 0) {
                result = "我的净化器";
            } else {
                for (DeviceInfoObject deviceInfoObject : list) {
                    String name = deviceInfoObject.getDeviceName();

                    if (name.contains("我的净化器")) {
                        // Same parsing as the conditioner branch, using the purifier prefix.
                        String[] num = name.split("我的净化器");
                        if (num.length == 0) {
                            listInteger.add(0);
                        } else {
                            //判断字符串中是否为数字
                            boolean isNum = num.length > 1 && num[1].matches("[0-9]+");
                            if (isNum) {
                                int deviceNum = Integer.parseInt(num[1]);
                                listInteger.add(deviceNum);
                            }
                        }

                    }

                }
                if (listInteger.size() == 0) {
                    result = "我的净化器";
                } else {
                    int max = Collections.max(listInteger);
                    result = "我的净化器" + (max + 1);
                }
            }
        } else if (dbDeviceInfoObject.getDeviceType().equals(Constant.OTHER)) {
            List<Integer> listInteger = new ArrayList<>();
            if (list.size() == 0) {
                result = "我的其他电器";
            } else {
                for (DeviceInfoObject deviceInfoObject : list) {
                    String name = deviceInfoObject.getDeviceName();

                    if (name.contains("我的其他电器")) {
                        // Same parsing again, using the prefix for other appliances.
                        String[] num = name.split("我的其他电器");
                        if (num.length == 0) {
                            listInteger.add(0);
                        } else {
                            //判断字符串中是否为数字
                            boolean isNum = num.length > 1 && num[1].matches("[0-9]+");
                            if (isNum) {
                                int deviceNum = Integer.parseInt(num[1]);
                                listInteger.add(deviceNum);
                            }
                        }

                    }

                }
                if (listInteger.size() == 0) {
                    result = "我的其他电器";
                } else {
                    int max = Collections.max(listInteger);
                    result = "我的其他电器" + (max + 1);
                }
            }
        }
        return result;
    }

    /**
     * Looks up one row by the conditioner id, the same id every mark update here uses, and
     * converts it through KT03Adapter.
     */
    public DeviceInfoObject getDeviceInfoId(String id) {
        DbDeviceInfoObject dbDeviceInfoObject = new DbDeviceInfo(mContext).queryById(id);
        DeviceInfoObject object = KT03Adapter.getInstance().getDeviceInfoObject(dbDeviceInfoObject);
        return object;
    }
}
