package com.drametia.cyphysdk;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One step of a cloud request, run like an AsyncTask: onPreExecute on the main thread,
 * doInBackground on a background thread, then onPostExecute on the main thread.
 *
 * Tasks run one after another on a single background thread, as AsyncTask.execute() does, because
 * the steps of one call share fields (error message, ids) of their owner. A task created with no
 * body does nothing, so it can stand for "no pending step". Unlike AsyncTask a task may be
 * executed more than once: the pending steps of the owners are run again from broadcast receivers.
 */
public class CyphyHttpRequestTask {
    /** Serial background executor shared by all tasks; its thread never keeps the process alive. */
    private static final ExecutorService SERIAL_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "CyphyHttpRequestTask");
        thread.setDaemon(true);
        return thread;
    });

    /** JSON body of the request. Set by the constructor or later by an earlier step. */
    public String postData;

    public CyphyHttpRequestTask() {
        // No body: postData stays null until an earlier step sets it.
        this(null);
    }

    public CyphyHttpRequestTask(String postData) {
        this.postData = postData;
    }

    /** Runs on the main thread before doInBackground. */
    protected void onPreExecute() {
    }

    /** Runs on a background thread. */
    protected void doInBackground() {
    }

    /** Runs on the main thread after doInBackground has finished. */
    protected void onPostExecute() {
    }

    /**
     * Starts the task. Called on the main thread, onPreExecute runs at once; called from another
     * thread, the start is posted to the main thread first.
     */
    public void execute() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            start();
        } else {
            // A posted start runs after the main thread's current work, so onPreExecute is delayed
            // too.
            new Handler(Looper.getMainLooper()).post(this::start);
        }
    }

    private void start() {
        onPreExecute();
        // With one thread, no two doInBackground calls overlap, and they run in the order the
        // tasks started.
        SERIAL_EXECUTOR.execute(() -> {
            try {
                doInBackground();
            } catch (Throwable e) {
                // As with AsyncTask, a task that fails in the background gets no onPostExecute.
                e.printStackTrace();
                return;
            }
            // onPostExecute is posted, so it always runs on the main thread. Tasks started later
            // may already be running in the background by then.
            new Handler(Looper.getMainLooper()).post(this::onPostExecute);
        });
    }
}
