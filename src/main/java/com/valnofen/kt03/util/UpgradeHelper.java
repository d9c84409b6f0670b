/*
 * Checks for app and firmware updates by fetching a small JSON descriptor from the cloud on a
 * SafeAsyncTask thread, then comparing it on the main thread with BuildConfig.VERSION_CODE or with
 * a version number the caller supplies. A dialog appears only when the cloud number is strictly
 * higher. Accepting an app update opens the download url. Accepting a firmware update runs a
 * chain: a progress dialog, then KT03Module.upgradeFirmware, then KT03Module.getKT03Connect to
 * reread Constant.VERSION, and only then the caller's listener. The result callbacks of both
 * checks first make sure the activity is not finishing.
 */
package com.valnofen.kt03.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.valnofen.kt03.BuildConfig;
import com.valnofen.kt03.business.codelibrary.util.Constant;
import com.valnofen.kt03.business.codelibrary.util.Tools;
import com.valnofen.kt03.business.kt03.KT03Module;
import com.valnofen.kt03.business.kt03.obj.kt03.KT03InfoObject;
import com.valnofen.kt03.business.kt03.util.SafeAsyncTask;
import com.google.gson.Gson;


/**
 * Update checks against the cloud: the app (/upgrade/app.json) and the KT03 firmware
 * (/upgrade/rom.json). "silent" checks say nothing when there is no update.
 */
public class UpgradeHelper {

    private static final String TAG = UpgradeHelper.class.getSimpleName();

    /**
     * Filled by Gson from app.json by field name; a missing versionCode stays 0, which never
     * exceeds a real app version code, so no dialog appears.
     */
    private static class AppVersion {
        int versionCode;
        String versionName;
        String url;
    }

    /**
     * A missing "version" key leaves 0, so no dialog appears for any currentRomVersion of 0 or
     * more.
     */
    private static class RomVersion {
        int version;
    }

    /**
     * Checks for a new app only while the phone is on Wi-Fi.
     */
    public static void checkUpgradeByWifi(Activity activity, boolean silent, int type) {
        // A phone that is not on Wi-Fi skips the check entirely, even when the check is not
        // silent.
        if (Tools.isWifi(activity)) {
            checkUpgrade(activity, silent, type);
        }
    }

    /**
     * A newer app version offers a dialog whose "update" button opens the download url.
     */
    public static void checkUpgrade(final Activity activity, final boolean silent, int type) {
        // call() runs on a background thread, and onSuccess and onException run later on the main
        // thread, by which time the activity may be closing.
        new SafeAsyncTask<AppVersion>() {
            @Override
            public AppVersion call() throws Exception {
                // Gson returns null for a null or empty body, and onSuccess then reports that as a
                // failed check.
                return new Gson().fromJson(Tools.getFromNet("/upgrade/app.json"), AppVersion.class);
            }

            @Override
            protected void onSuccess(final AppVersion appVersion) throws Exception {
                // The reply can arrive after the user has left the screen, and showing a dialog on
                // a finishing activity would fail.
                if (activity.isFinishing()) {
                    return;
                }
                if (appVersion == null) {
                    if (!silent) {
                        Toast.makeText(activity, "检查更新失败", Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                // A strictly greater version is needed; for example, a cloud versionCode of 12
                // against an installed 11 offers the update, while 11 against 11 counts as up to
                // date.
                if (appVersion.versionCode > BuildConfig.VERSION_CODE) {
                    new AlertDialog.Builder(activity)
                            .setTitle("发现新版本")
                            .setMessage("发现新版本" + appVersion.versionName + "，是否立即更新？")
                            .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Hands the url to whichever app handles ACTION_VIEW, usually
                                    // a browser, so the app itself downloads nothing.
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appVersion.url)));
                                }
                            })
                            .setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } else if (!silent) {
                    Toast.makeText(activity, "当前已是最新版本", Toast.LENGTH_SHORT).show();
                }
            }

            // Receives both errors thrown by call(), such as network or JSON failures, and
            // exceptions thrown by onSuccess above.
            @Override
            protected void onException(Exception e) throws RuntimeException {
                Log.d(TAG, e.toString());
                // A silent check logs the error only; a visible check shows the toast only while
                // the activity is still alive.
                if (!silent && !activity.isFinishing()) {
                    Toast.makeText(activity, "检查更新失败", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * A firmware newer than currentRomVersion offers a dialog. On "upgrade" the KT03 is told to
     * upgrade, Constant.VERSION is then read again from the device, and listener.onSuccess is
     * called (callers compare Constant.VERSION with its value before). Without a newer firmware
     * the listener is not called.
     */
    public static void checkRomUpgrade(final Activity activity, final boolean silent, final int currentRomVersion,
                                       final KT03Module.OnPostListener listener) {
        // Has the same shape as checkUpgrade, but compares the fetched number with the
        // currentRomVersion passed in, not with a build constant.
        new SafeAsyncTask<RomVersion>() {
            @Override
            public RomVersion call() throws Exception {
                // A body that is null or empty gives a null RomVersion, which is handled as a
                // failed check.
                return new Gson().fromJson(Tools.getFromNet("/upgrade/rom.json"), RomVersion.class);
            }

            @Override
            protected void onSuccess(final RomVersion romVersion) throws Exception {
                if (activity.isFinishing()) {
                    return;
                }
                if (romVersion == null) {
                    if (!silent) {
                        Toast.makeText(activity, "检查固件更新失败", Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                // For example, a cloud version of 5 against a current version of 4 shows the
                // dialog, while 4 against 4 shows the up-to-date toast unless the check is silent.
                if (romVersion.version > currentRomVersion) {
                    new AlertDialog.Builder(activity)
                            .setTitle("发现新固件")
                            .setMessage("KT03有新固件（版本" + romVersion.version + "，当前版本" + currentRomVersion
                                    + "），升级过程中请不要断开KT03电源，是否立即升级？")
                            .setPositiveButton("立即升级", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Starts the upgrade only after the dialog is gone, so the
                                    // progress dialog is not stacked on top of it.
                                    upgradeFirmware(activity, listener);
                                }
                            })
                            .setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } else if (!silent) {
                    Toast.makeText(activity, "当前固件已是最新版本", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                Log.d(TAG, e.toString());
                if (!silent && !activity.isFinishing()) {
                    Toast.makeText(activity, "检查固件更新失败", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * The progress dialog and the listener are shared by all three outcomes below through
     * finish().
     */
    private static void upgradeFirmware(final Activity activity, final KT03Module.OnPostListener listener) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("正在升级固件，请稍候");
        // The device may not answer within 10 s (the firmware task then reports a failure), so back closes it.
        progressDialog.setCancelable(true);
        // Only back can close the dialog, so a stray tap does not hide the running upgrade;
        // closing it does not stop the callbacks, and the listener is still called.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        // The raw OnPostListener type given by the caller lets this inner Boolean listener pass
        // true to it without a cast.
        KT03Module.getInstance().upgradeFirmware(new KT03Module.OnPostListener<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                // Read the version again from the device, so the caller sees whether it changed.
                KT03Module.getInstance().getKT03Connect(new KT03Module.OnPostListener<KT03InfoObject>() {
                    @Override
                    public void onSuccess(KT03InfoObject info) {
                        try {
                            // A version that is not numeric keeps the old Constant.VERSION, so the
                            // caller sees no change even though the upgrade itself succeeded.
                            Constant.VERSION = Integer.parseInt(info.getVersion());
                        } catch (NumberFormatException e) {
                            Log.d(TAG, e.toString());
                        }
                        // Reports success whenever the upgrade request succeeded, whether or not
                        // the version could be read again.
                        finish(true);
                    }

                    @Override
                    public void onFailure(String err) {
                        Log.d(TAG, "getKT03Connect:" + err);
                        // Also counts as a success, but Constant.VERSION still holds its earlier
                        // value.
                        finish(true);
                    }
                });
            }

            @Override
            public void onFailure(String err) {
                // Dismisses the dialog without reporting success, and then passes the device's
                // failure text on to the caller.
                finish(false);
                if (listener != null) {
                    listener.onFailure(err);
                }
            }

            // Shared by the success and failure paths, so the dialog is dismissed exactly once
            // whichever path ends the upgrade.
            private void finish(boolean notify) {
                // The user may already have closed the dialog with back.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (notify && listener != null) {
                    // The caller receives only true here and has to compare Constant.VERSION with
                    // its earlier value to learn whether the firmware actually changed.
                    listener.onSuccess(true);
                }
            }
        });
    }
}
