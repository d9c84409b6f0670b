package com.valnofen.usermodule.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Takes an avatar from the camera or the gallery and crops it to a square JPEG file: the centred
 * square of the picture, scaled to CROP_SIZE pixels. The owning activity forwards every
 * onActivityResult here; request codes of other screens are ignored.
 */
public class CropImage {
    private static final String TAG = CropImage.class.getSimpleName();
    private static final int REQUEST_CAMERA = 0x7101;
    private static final int REQUEST_GALLERY = 0x7102;
    private static final int CROP_SIZE = 300;

    public interface OnCropImageListener {
        void onCropOk(File file);

        void onCancel();
    }

    private Activity mActivity;
    private OnCropImageListener mListener;
    private File mCameraFile;

    public CropImage(Activity activity) {
        mActivity = activity;
    }

    public void setCropListener(OnCropImageListener listener) {
        mListener = listener;
    }

    /**
     * Starts the camera, which writes its photo to output. An output without a file name (an empty
     * path or a directory) is replaced by a file in the app's cache.
     */
    public void takePicture(Uri output) {
        String path = output == null ? null : output.getPath();
        if (TextUtils.isEmpty(path) || new File(path).isDirectory()) {
            File dir = mActivity.getExternalCacheDir();
            if (dir == null) {
                dir = mActivity.getCacheDir();
            }
            mCameraFile = new File(dir, "avatar_camera.jpg");
        } else {
            mCameraFile = new File(path);
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCameraFile));
        mActivity.startActivityForResult(intent, REQUEST_CAMERA);
    }

    public void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        mActivity.startActivityForResult(intent, REQUEST_GALLERY);
    }

    /**
     * A picture taken or picked is cropped and handed to onCropOk; a cancelled pick, or a picture
     * that cannot be read, gives onCancel.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY) {
            return;
        }
        if (mListener == null) {
            return;
        }
        Uri source = null;
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) {
                source = mCameraFile == null ? null : Uri.fromFile(mCameraFile);
            } else {
                source = data == null ? null : data.getData();
            }
        }
        File file = source == null ? null : crop(source);
        if (file == null) {
            mListener.onCancel();
        } else {
            mListener.onCropOk(file);
        }
    }

    private File crop(Uri source) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = mActivity.getContentResolver().openInputStream(source);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            // Decodes at the largest power-of-two reduction that still leaves CROP_SIZE pixels.
            int side = Math.min(options.outWidth, options.outHeight);
            options.inSampleSize = 1;
            while (side / (options.inSampleSize * 2) >= CROP_SIZE) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            in = mActivity.getContentResolver().openInputStream(source);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            if (bitmap == null) {
                return null;
            }
            int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
            Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2,
                    (bitmap.getHeight() - size) / 2, size, size);
            Bitmap scaled = Bitmap.createScaledBitmap(square, CROP_SIZE, CROP_SIZE, true);
            File file = new File(mActivity.getCacheDir(), "avatar_crop_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            return file;
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            return null;
        }
    }
}
