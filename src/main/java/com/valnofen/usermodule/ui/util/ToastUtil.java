package com.valnofen.usermodule.ui.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.valnofen.usermodule.business.UserModule;

/**
 * Short toasts from any thread. A null context falls back to the application context stored by
 * UserModule.init; off the main thread the toast is posted to the main looper.
 */
public class ToastUtil {

    public static void showToast(Context context, final String text) {
        Context base = context != null ? context : UserModule.getInstance().getContext();
        if (base == null) {
            return;
        }
        final Context appContext = base.getApplicationContext();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
