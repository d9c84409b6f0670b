/*
 * Each account request builds a GET URL with URL-encoded query values and hands it, together with
 * a response class and an Answer, to get. That helper fetches the URL on the executor, parses it
 * with Gson and checks result.result. On success it runs the Answer on that background thread,
 * where the Answer may write to SPUserManager, and then posts the result to the main looper. Calls
 * that need a token read it from SPUserManager at the moment they are made, so init must run
 * before any other method. Avatar uploads go through FileUploader on the same executor, and each
 * of its callbacks is re-posted to the main looper.
 */
package com.valnofen.usermodule.business;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.valnofen.usermodule.business.dao.SPUserManager;
import com.valnofen.usermodule.business.dao.User;
import com.valnofen.usermodule.business.util.Constant;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The account of the app user: login state, token and profile, kept by SPUserManager, and the calls
 * to the account server at Constant.URL_USER. Requests run on a background executor; every callback
 * arrives on the main looper.
 */
public class UserModule {
    private static final String TAG = UserModule.class.getSimpleName();
    private static final int TIMEOUT = 10000;
    /**
     * Reported when there is no answer, when the answer cannot be parsed, when it has no result
     * object, or when any exception occurs in get, including one thrown by an Answer.
     */
    private static final String NETWORK_ERROR = "网络连接失败";

    /**
     * Created lazily and only through the synchronized getInstance.
     */
    private static UserModule sInstance;

    private Context mContext;
    /**
     * Null until init runs; every method that reads storage fails before then.
     */
    private SPUserManager mSPUserManager;
    private final Gson mGson = new Gson();
    /**
     * A cached pool gives each concurrent request a thread and reuses idle threads. All threads
     * are daemons named "UserModule".
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "UserModule");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Receives the session token. The second argument is unused by every caller and is "".
     */
    public interface OnReceiveTokenListener {
        void onReceive(String tokenKT03, String tokenAliyun);

        void onError(String msg);
    }

    /**
     * For each request, get posts exactly one of these two calls, and always on the main looper.
     */
    public interface OnPostListener<T> {
        void onSuccess(T data);

        void onFailure(String error);
    }

    private UserModule() {
    }

    public static synchronized UserModule getInstance() {
        if (sInstance == null) {
            sInstance = new UserModule();
        }
        return sInstance;
    }

    /**
     * Called once by the Application.
     */
    public void init(Context context) {
        mContext = context.getApplicationContext();
        mSPUserManager = new SPUserManager(mContext);
    }

    /**
     * The application context given to init.
     */
    public Context getContext() {
        return mContext;
    }

    public boolean isLogin() {
        // Login state is nothing more than a non-empty stored token; a null or empty token means
        // logged out.
        return !TextUtils.isEmpty(mSPUserManager.getToken());
    }

    /**
     * The stored user; never null (an empty User when logged out).
     */
    public User getUser() {
        return mSPUserManager.getUser();
    }

    /**
     * Never null: "" when logged out.
     */
    public String getLoginMode() {
        return mSPUserManager.getLoginMode();
    }

    /**
     * Hands the stored token to the listener on the main looper, or onError when logged out.
     */
    public void getToken(final OnReceiveTokenListener listener) {
        // The token is read on the caller's thread, so the listener sees the value as it was at
        // call time, even if logout runs before the post does.
        final String token = mSPUserManager.getToken();
        // Posting even though the value is already known means the listener always runs later on
        // the main thread and never synchronously inside getToken.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(token)) {
                    listener.onError("未登录");
                } else {
                    listener.onReceive(token, "");
                }
            }
        });
    }

    public void logout() {
        mSPUserManager.clear();
    }

    /**
     * On success the token, the user and the native login mode are stored, then the login broadcast
     * is sent, then the listener gets the user.
     */
    public void login(final String username, String password, final OnPostListener<User> listener) {
        // The credentials travel in the query string. encode escapes reserved characters, so "a&b"
        // becomes "a%26b", and a null value becomes an empty parameter.
        String url = Constant.URL_USER + "/user/login.json?username=" + encode(username)
                + "&password=" + encode(password);
        get(url, LoginResponse.class, new Answer<LoginResponse, User>() {
            @Override
            public User onResult(LoginResponse response) {
                mSPUserManager.setUser(response.user);
                mSPUserManager.setLoginMode(Constant.NATIVE_LOGIN_MODE);
                // The token is written last, so isLogin turns true only after the user and the
                // mode are already stored.
                mSPUserManager.setToken(response.token);
                // The user is read back from storage, so the caller gets exactly what
                // SPUserManager kept.
                return mSPUserManager.getUser();
            }
        }, new OnPostListener<User>() {
            @Override
            public void onSuccess(User data) {
                // The broadcast goes out on the main thread, before the caller's listener runs.
                mContext.sendBroadcast(new Intent(Constant.BROADCAST_LOGIN));
                listener.onSuccess(data);
            }

            @Override
            public void onFailure(String error) {
                listener.onFailure(error);
            }
        });
    }

    /**
     * The listener gets the server's message, on success as on failure.
     */
    public void findPassword(String username, OnPostListener<String> listener) {
        String url = Constant.URL_USER + "/user/findPassword.json?username=" + encode(username);
        get(url, BaseResponse.class, new Answer<BaseResponse, String>() {
            @Override
            public String onResult(BaseResponse response) {
                // This may be null if the server's answer has no message.
                return response.result.message;
            }
        }, listener);
    }

    public void updatePassword(String oldPassword, String newPassword, OnPostListener<Boolean> listener) {
        // When logged out, the token encodes to "" and the request is still sent.
        String url = Constant.URL_USER + "/user/updatePassword.json?token=" + encode(mSPUserManager.getToken())
                + "&oldPassword=" + encode(oldPassword) + "&newPassword=" + encode(newPassword);
        get(url, BaseResponse.class, new Answer<BaseResponse, Boolean>() {
            @Override
            public Boolean onResult(BaseResponse response) {
                // Reaching the Answer already means result.result was true.
                return true;
            }
        }, listener);
    }

    /**
     * Answers false for the user's own nickname.
     */
    public void isNicknameExist(String nickname, OnPostListener<Boolean> listener) {
        String url = Constant.URL_USER + "/user/isNicknameExist.json?token=" + encode(mSPUserManager.getToken())
                + "&nickname=" + encode(nickname);
        get(url, NicknameResponse.class, new Answer<NicknameResponse, Boolean>() {
            @Override
            public Boolean onResult(NicknameResponse response) {
                // If the answer has no exist field, Gson leaves it false.
                return response.exist;
            }
        }, listener);
    }

    /**
     * Sends nickname, sex and age; on success the given user is stored before onSuccess.
     */
    public void updateUserInfo(final User user, OnPostListener<Boolean> listener) {
        // Sex and age are appended as they are, without encode.
        String url = Constant.URL_USER + "/user/updateUserInfo.json?token=" + encode(mSPUserManager.getToken())
                + "&nickname=" + encode(user.getNickname()) + "&sex=" + user.getSex() + "&age=" + user.getAge();
        get(url, BaseResponse.class, new Answer<BaseResponse, Boolean>() {
            @Override
            public Boolean onResult(BaseResponse response) {
                // The user is stored only after the server accepts the change; a failure leaves
                // the stored user untouched.
                mSPUserManager.setUser(user);
                return true;
            }
        }, listener);
    }

    /**
     * Sets the avatar URL on the server; on success it is stored before onSuccess.
     */
    public void updateAvatarUrl(final String avatarUrl, OnPostListener<Boolean> listener) {
        String url = Constant.URL_USER + "/user/updateAvatarUrl.json?token=" + encode(mSPUserManager.getToken())
                + "&url=" + encode(avatarUrl);
        get(url, BaseResponse.class, new Answer<BaseResponse, Boolean>() {
            @Override
            public Boolean onResult(BaseResponse response) {
                mSPUserManager.setAvatarUrl(avatarUrl);
                return true;
            }
        }, listener);
    }

    /**
     * Uploads the image file; the listener gets progress and the image's URL on the main looper.
     */
    public void uploadAvatarImage(final String filePath, final FileUploader.FileUploadListener listener) {
        // The token is read once, when the call is made, not when the upload starts.
        final String url = Constant.URL_USER + "/user/uploadAvatar.json?token=" + encode(mSPUserManager.getToken());
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Inside uploadSuccess, the url parameter shadows this request URL and holds the
                // image's URL from the server.
                new FileUploader(url).upload(filePath, new FileUploader.FileUploadListener() {
                    @Override
                    public void uploadSuccess(final String url) {
                        runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                listener.uploadSuccess(url);
                            }
                        });
                    }

                    @Override
                    public void uploadProgress(final int cur, final int total) {
                        // Each buffer becomes its own post to the main looper, so a 10485760-byte
                        // file queues about 2560 of them.
                        runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                listener.uploadProgress(cur, total);
                            }
                        });
                    }

                    @Override
                    public void uploadException(final String error) {
                        runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                listener.uploadException(error);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Turns a successful answer into the value handed to onSuccess. Runs on the background thread.
     */
    private interface Answer<R, T> {
        /**
         * Runs before onSuccess is posted, so any storage writes are done by the time the listener
         * runs. If it throws, the listener gets onFailure(NETWORK_ERROR) instead.
         */
        T onResult(R response);
    }

    /**
     * GETs the url on the executor and parses the answer as type. A result of false gives
     * onFailure with the server's message; no answer gives onFailure(NETWORK_ERROR).
     */
    private <R extends BaseResponse, T> void get(final String url, final Class<R> type, final Answer<R, T> answer,
                                                 final OnPostListener<T> listener) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String error;
                try {
                    Log.d(TAG, url);
                    // Blocks this executor thread for up to 10000 ms. A timeout throws and is
                    // reported as NETWORK_ERROR.
                    String json = AsyncHttpClient.getDefaultInstance()
                            .executeString(new AsyncHttpGet(url), null)
                            .get(TIMEOUT, TimeUnit.MILLISECONDS);
                    // The concatenation logs the text "null" when there is no answer.
                    Log.d(TAG, "" + json);
                    // Gson returns null for a null or empty string, and the next check treats that
                    // as a network error.
                    R response = mGson.fromJson(json, type);
                    if (response == null || response.result == null) {
                        error = NETWORK_ERROR;
                    } else if (!response.result.result) {
                        // This may be null when the server sends no message.
                        error = response.result.message;
                    } else {
                        final T data = answer.onResult(response);
                        runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(data);
                            }
                        });
                        // The return skips the failure post below, so only one callback is ever
                        // posted.
                        return;
                    }
                } catch (Exception e) {
                    Log.d(TAG, e.toString());
                    error = NETWORK_ERROR;
                }
                // The anonymous Runnable needs a final copy of the error.
                final String message = error;
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(message);
                    }
                });
            }
        });
    }

    private static void runOnMain(Runnable runnable) {
        // The Runnable always runs later on the main thread, even when this is called from the
        // main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static String encode(String value) {
        // A missing value, such as the token of a logged-out user, becomes an empty parameter
        // rather than the text "null".
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this fallback is not reached
            // in practice.
            return value;
        }
    }

    /**
     * {"result":{"result":true|false,"message":"..."}}
     */
    static class Result {
        /**
         * When the field is absent, Gson leaves it false, and the request is treated as refused.
         */
        boolean result;
        String message;
    }

    static class BaseResponse {
        /**
         * Null when the JSON has no result object; both get and FileUploader then report a
         * failure.
         */
        Result result;
    }

    static class LoginResponse extends BaseResponse {
        String token;
        User user;
    }

    static class NicknameResponse extends BaseResponse {
        boolean exist;
    }

    static class UploadResponse extends BaseResponse {
        /**
         * FileUploader reads this field only after result.result is true.
         */
        String url;
    }
}
