/*
 * Streams the file as one fixed-length POST body and reports a progress callback after each buffer
 * it writes. It then reads the whole reply into memory and parses it as UserModule.UploadResponse.
 * The call ends with uploadSuccess or uploadException. An exception anywhere in the try, including
 * one thrown from inside a listener call, is turned into uploadException. The connection is
 * disconnected on every path.
 */
package com.valnofen.usermodule.business;

import android.util.Log;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POSTs a file's bytes to the upload address and answers the URL the server gives the file.
 * upload() blocks; UserModule runs it on its executor and posts the callbacks to the main looper.
 */
public class FileUploader {
    private static final String TAG = FileUploader.class.getSimpleName();
    private static final int TIMEOUT = 10000;
    private static final int BUFFER_SIZE = 4096;

    public interface FileUploadListener {
        void uploadSuccess(String url);

        void uploadProgress(int cur, int total);

        void uploadException(String error);
    }

    private String mUrl;

    public FileUploader(String url) {
        mUrl = url;
    }

    public void upload(String filePath, FileUploadListener listener) {
        HttpURLConnection connection = null;
        try {
            File file = new File(filePath);
            // The size is read once, before sending, and serves both as the declared body length
            // and as the total in every progress call.
            int total = (int) file.length();
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // In fixed-length mode the body is streamed without being buffered whole, and exactly
            // total bytes must be written. A different count makes the write or close throw, which
            // ends in the catch below.
            connection.setFixedLengthStreamingMode(total);

            InputStream in = new FileInputStream(file);
            OutputStream out = connection.getOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int cur = 0;
            int len;
            try {
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    cur += len;
                    // With the 4096-byte buffer, a 10000-byte file usually reports 4096, 8192 and
                    // then 10000, each out of 10000.
                    listener.uploadProgress(cur, total);
                }
                out.flush();
            } finally {
                in.close();
                out.close();
            }

            int code = connection.getResponseCode();
            // Any status other than 200, even another 2xx, is a failure. A 404, for example, gives
            // the error "HTTP 404".
            if (code != HttpURLConnection.HTTP_OK) {
                listener.uploadException("HTTP " + code);
                return;
            }
            InputStream answer = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                while ((len = answer.read(buffer)) != -1) {
                    bytes.write(buffer, 0, len);
                }
            } finally {
                answer.close();
            }
            String json = bytes.toString("UTF-8");
            Log.d(TAG, json);
            UserModule.UploadResponse response = new Gson().fromJson(json, UserModule.UploadResponse.class);
            // Gson returns null for an empty reply. A reply without a result object gets the fixed
            // upload-failed message.
            if (response == null || response.result == null) {
                listener.uploadException("上传失败");
            } else if (!response.result.result) {
                // The server's own message is passed on and may be null.
                listener.uploadException(response.result.message);
            } else {
                listener.uploadSuccess(response.url);
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            // Malformed JSON, timeouts and I/O errors all end up here with one fixed
            // connection-failure message.
            listener.uploadException("网络连接失败");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
