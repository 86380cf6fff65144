package com.lanratec.smartsports.log;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * While enabled, copies the app's log (logcat) into a file in the app's external files folder,
 * until release. Where logcat cannot run, the reason goes to the log and the app goes on.
 */
public class LogcatManager {
    private static final String TAG = LogcatManager.class.getSimpleName();
    private static LogcatManager sInstance;

    private final Context mContext;
    private boolean mEnable;
    private File mLogFile;
    private Process mProcess;

    private LogcatManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized LogcatManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LogcatManager(context);
        }
        return sInstance;
    }

    public void setEnable(boolean enable) {
        mEnable = enable;
    }

    public void init() {
        File folder = mContext.getExternalFilesDir("log");
        mLogFile = folder == null ? null : new File(folder, "logcat.txt");
    }

    public void startLogcat() {
        if (!mEnable || mLogFile == null || isRunning()) {
            return;
        }
        try {
            mProcess = new ProcessBuilder("logcat", "-v", "time", "-f", mLogFile.getAbsolutePath())
                    .redirectErrorStream(true)
                    .start();
            Log.d(TAG, "logcat copied to " + mLogFile);
        } catch (IOException e) {
            Log.w(TAG, "logcat cannot run, no log file: " + e.getMessage());
        }
    }

    /** Whether logcat runs: exitValue() throws until it ends (Process.isAlive() needs API 26). */
    private boolean isRunning() {
        if (mProcess == null) {
            return false;
        }
        try {
            mProcess.exitValue();
            return false;
        } catch (IllegalThreadStateException e) {
            return true;
        }
    }

    /** Starts the copy again if logcat stopped while the app was away. */
    public void onResume() {
        startLogcat();
    }

    /** The copy goes on in the background until release. */
    public void onPause() {
    }

    public void release() {
        if (mProcess != null) {
            mProcess.destroy();
            mProcess = null;
        }
    }
}
