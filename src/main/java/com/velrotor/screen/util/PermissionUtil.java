/*
 * Runs two permission flows for an Activity: the microphone permission through the runtime dialog,
 * and file access, which on Android 11 and later sends the user to the all-files-access settings
 * page instead. A permission already held answers the listener at once. Otherwise the listener
 * waits in a map under its request code until onRequestPermissionsResult or onActivityResult
 * arrives. One shared instance holds that map, so a second request with the same code replaces the
 * first listener before either is answered.
 */
package com.velrotor.screen.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks for the recording permission and the file permission. A request that is not answered at
 * once completes when the module forwards the result; results of other request codes are ignored.
 */
public class PermissionUtil {
    private static final int REQUEST_CODE_RECORD = 1001;
    private static final int REQUEST_CODE_FILE = 1002;

    /**
     * Created lazily by getInstance. The pending listeners live on it, so requests and forwarded
     * results must go through the same instance to meet.
     */
    private static PermissionUtil instance;

    public static PermissionUtil getInstance() {
        if (instance == null) {
            synchronized (PermissionUtil.class) {
                if (instance == null) {
                    instance = new PermissionUtil();
                }
            }
        }
        return instance;
    }

    public interface OnPermissionListener {
        void onCompleted(boolean result, String msg);
    }

    /**
     * Pending listeners by request code; only this util's codes are ever put here.
     */
    private final Map<Integer, OnPermissionListener> mListeners = new HashMap<>();

    private PermissionUtil() {
    }

    /**
     * 请求录音权限
     */
    public void requestPermissions(Activity activity, OnPermissionListener listener) {
        request(activity, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_RECORD, listener);
    }

    /**
     * 请求文件权限，Android 11及以上为所有文件访问权限
     */
    public void requestFilePermission(Activity activity, OnPermissionListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                listener.onCompleted(true, getMessage(REQUEST_CODE_FILE, true));
                return;
            }
            // Stored before leaving for the settings page, because the answer only comes back
            // through onActivityResult when the user returns.
            mListeners.put(REQUEST_CODE_FILE, listener);
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, REQUEST_CODE_FILE);
        } else {
            request(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_FILE, listener);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Removing the entry means each listener is answered at most once; a second result for the
        // same code finds nothing and is dropped.
        OnPermissionListener listener = mListeners.remove(requestCode);
        if (listener != null) {
            // An empty grant array, as when the dialog is interrupted, counts as refused;
            // otherwise every entry must be granted, so READ granted with WRITE denied gives
            // false.
            boolean result = grantResults.length > 0;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    result = false;
                }
            }
            listener.onCompleted(result, getMessage(requestCode, result));
        }
    }

    /**
     * 从所有文件访问权限设置页返回
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_FILE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            OnPermissionListener listener = mListeners.remove(requestCode);
            if (listener != null) {
                // The settings page carries no grant data, so the answer is read from the current
                // all-files-access state and resultCode is not used.
                boolean result = Environment.isExternalStorageManager();
                listener.onCompleted(result, getMessage(requestCode, result));
            }
        }
    }

    private void request(Activity activity, String[] permissions, int requestCode, OnPermissionListener listener) {
        for (String permission : permissions) {
            // The whole set is requested as soon as one permission is missing, so already granted
            // ones are asked for again alongside it.
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                mListeners.put(requestCode, listener);
                activity.requestPermissions(permissions, requestCode);
                return;
            }
        }
        // Reached only when every permission is already granted, which includes an empty array.
        listener.onCompleted(true, getMessage(requestCode, true));
    }

    private static String getMessage(int requestCode, boolean result) {
        // Any code other than the file code is named as the recording permission.
        String name = requestCode == REQUEST_CODE_FILE ? "文件权限" : "录音权限";
        return name + (result ? "已授予" : "被拒绝");
    }
}
