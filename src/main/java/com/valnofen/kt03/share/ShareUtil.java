/*
 * Gets a bitmap, writes it to a file off the main thread and hands the file path to a BaseShare
 * target, with a progress dialog shown during each stage. The URL overload loads the image through
 * the ImageLoader singleton. Unless the user cancelled its dialog, it passes the result to the
 * Bitmap overload, which saves it via UiUtil in a SafeAsyncTask and then calls shareImgLocal.
 * bmpToByteArray is a separate PNG encoding helper.
 */
package com.valnofen.kt03.share;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;

import com.valnofen.kt03.util.UiUtil;
import com.valnofen.kt03.business.kt03.util.SafeAsyncTask;
import com.goyourfly.ln.Ln;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class ShareUtil {


    /**
     * 将Bitmap转换成字节编码
     *
     * @param bmp
     * @param needRecycle 是否需要回收bitmap
     * @return
     */
    public static byte[] bmpToByteArray(Bitmap bmp,
                                        boolean needRecycle) {
        // The bytes are read before close, and closing a ByteArrayOutputStream has no effect, so
        // the returned array is the full PNG encoding.
        ByteArrayOutputStream outS = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, outS);
        if (needRecycle) {
            // Recycling after compress still leaves the encoded bytes in outS, but when
            // needRecycle is true the caller must not use bmp again.
            bmp.recycle();
        }

        byte[] array = outS.toByteArray();
        try {
            outS.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }


    public static void share(final Context context,final BaseShare baseShare, String url) {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("正在获取图片");
        progressDialog.show();
        Ln.d("ShareProgressDialog.show");
        ImageLoader.getInstance().loadImage(url,  new ImageLoadingListener() {
            // Set only by the dialog's cancel listener; a cancelled dialog does not stop the load,
            // it only stops the share that follows.
            private boolean isCancel;
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // The listener is attached once loading starts, so cancelling the dialog from then
                // on marks the share as abandoned.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        isCancel = true;
                    }
                });
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                progressDialog.dismiss();
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                progressDialog.dismiss();
                // loadedImage is a Bitmap, so this resolves to the Bitmap overload, which opens a
                // second dialog and does the file save and the share.
                if (!isCancel)
                    share(context, baseShare, loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                progressDialog.dismiss();
            }
        });
    }


    public static void share(final Context context,final BaseShare baseShare, final Bitmap bitmap) {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("正在生成图片");
        progressDialog.show();
        Ln.d("ShareProgressDialog.show");
        SafeAsyncTask<File> fileSafeAsyncTask = new SafeAsyncTask<File>() {
            @Override
            public File call() throws Exception {
                // Saves the bitmap under a photo file name from UiUtil, and the path of the
                // returned File is what onSuccess passes to the share target.
                return UiUtil.saveBitmap(bitmap, UiUtil.getPhotoFileName());
            }

            @Override
            protected void onSuccess(File file) throws Exception {
                super.onSuccess(file);
                baseShare.shareImgLocal(file.getPath());
            }
            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                progressDialog.dismiss();
            }
        };
        fileSafeAsyncTask.execute();

    }



}
