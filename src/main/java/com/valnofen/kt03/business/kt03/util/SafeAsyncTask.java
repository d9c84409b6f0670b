package com.valnofen.kt03.business.kt03.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs call() on a background thread and reports on the main thread.
 * <p>
 * execute() may be called from any thread, with or without a Looper. The outcome is posted to
 * Looper.getMainLooper(): onSuccess(result) (also for a null result), or onException(e) when call()
 * throws. An exception thrown by onSuccess goes to onException as well. onFinally runs last. After
 * cancel(...) no callback is called.
 */
public abstract class SafeAsyncTask<ResultT> implements Callable<ResultT> {

    private static final String TAG = SafeAsyncTask.class.getSimpleName();

    private static final ExecutorService DEFAULT_EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "SafeAsyncTask #" + mCount.getAndIncrement());
            // Daemon threads, so a pending request never keeps the process alive.
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mCancelled = false;
    private Future<?> mFuture;

    public SafeAsyncTask() {
    }

    @Override
    public abstract ResultT call() throws Exception;

    public void execute() {
        mFuture = DEFAULT_EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                ResultT result = null;
                Exception error = null;
                try {
                    result = SafeAsyncTask.this.call();
                } catch (Exception e) {
                    error = e;
                }
                final ResultT finalResult = result;
                final Exception finalError = error;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(finalResult, finalError);
                    }
                });
            }
        });
    }

    private void deliver(ResultT result, Exception error) {
        if (mCancelled) {
            return;
        }
        try {
            if (error == null) {
                try {
                    onSuccess(result);
                } catch (Exception e) {
                    onException(e);
                }
            } else {
                onException(error);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "onException threw", e);
        } finally {
            try {
                onFinally();
            } catch (RuntimeException e) {
                Log.e(TAG, "onFinally threw", e);
            }
        }
    }

    /**
     * Stops the delivery of every callback. With mayInterruptIfRunning a running call() is
     * interrupted.
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        mCancelled = true;
        if (mFuture != null) {
            return mFuture.cancel(mayInterruptIfRunning);
        }
        return true;
    }

    protected void onSuccess(ResultT t) throws Exception {
    }

    protected void onException(Exception e) throws RuntimeException {
        Log.e(TAG, "Exception caught during background processing", e);
    }

    protected void onFinally() throws RuntimeException {
    }
}
