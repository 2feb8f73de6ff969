/*
 * Exposes screen recording, screenshot, permission, album-saving and screen-protection calls to
 * uni-app JavaScript, with each method delegating to a shared singleton. Methods that need an
 * Activity check the instance context first. When the context is not an Activity they return
 * without invoking the callback, so the caller hears nothing. Permission and capture results
 * arrive later: the host calls onRequestPermissionsResult and onActivityResult on this module, and
 * those forward them to PermissionUtil, ScreenRecordManager and ScreenShotManager, which then
 * reach the callback supplied by the original JavaScript call.
 */
package com.velrotor.screen;

import android.app.Activity;
import android.content.Intent;
import android.view.WindowManager;

import cn.alralio.screenrecord.ScreenRecordManager;

import com.alibaba.fastjson.JSONObject;
import com.velrotor.screen.anti.ActivityLifecycleManager;
import com.velrotor.screen.shot.ScreenShotManager;
import com.velrotor.screen.util.CallbackUtil;
import com.velrotor.screen.util.PermissionUtil;
import com.velrotor.screen.util.SaveAlbumUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.List;

public class VelrotorScreenModule extends UniModule {

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes grant results on to PermissionUtil, the object the check methods below hand their
        // listeners to; without this forwarding those listeners would have no results to act on.
        PermissionUtil.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Runs two requests in sequence: the file request starts only after the first succeeds. The
     * callback therefore receives exactly one {result, msg} object, from whichever step ended the
     * chain.
     */
    @UniJSMethod
    public void checkPermission(final UniJSCallback jsCallback) {
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity)mUniSDKInstance.getContext();
            PermissionUtil.getInstance().requestPermissions(activity, new PermissionUtil.OnPermissionListener() {
                @Override
                public void onCompleted(boolean result, String msg) {
                    if (result) {//基本权限通过，再检测文件权限
                        PermissionUtil.getInstance().requestFilePermission(activity, new PermissionUtil.OnPermissionListener() {
                            @Override
                            public void onCompleted(boolean result, String msg) {
                                if (jsCallback != null) {//回调文件权限结果
                                    JSONObject json = new JSONObject();
                                    json.put("result", result);
                                    json.put("msg", msg);
                                    jsCallback.invoke(json);
                                }
                            }
                        });
                    } else {//回调权限不通过
                        if (jsCallback != null) {
                            JSONObject json = new JSONObject();
                            json.put("result", result);
                            json.put("msg", msg);
                            jsCallback.invoke(json);
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs just the requestPermissions step of checkPermission, skipping the file step, and
     * reports its {result, msg} once.
     */
    @UniJSMethod
    public void checkRecordPermission(final UniJSCallback jsCallback) {
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity)mUniSDKInstance.getContext();
            PermissionUtil.getInstance().requestPermissions(activity, new PermissionUtil.OnPermissionListener() {
                @Override
                public void onCompleted(boolean result, String msg) {
                    if (jsCallback != null) {
                        JSONObject json = new JSONObject();
                        json.put("result", result);
                        json.put("msg", msg);
                        jsCallback.invoke(json);
                    }
                }
            });
        }
    }

    /**
     * Runs just the file-permission step, the second half of checkPermission, with the same
     * {result, msg} shape.
     */
    @UniJSMethod
    public void checkFilePermission(final UniJSCallback jsCallback) {
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity)mUniSDKInstance.getContext();
            PermissionUtil.getInstance().requestFilePermission(activity, new PermissionUtil.OnPermissionListener() {
                @Override
                public void onCompleted(boolean result, String msg) {
                    if (jsCallback != null) {
                        JSONObject json = new JSONObject();
                        json.put("result", result);
                        json.put("msg", msg);
                        jsCallback.invoke(json);
                    }
                }
            });
        }
    }

    /**
     * The JSON object is handed to the recorder as received; this module reads none of its keys.
     */
    @UniJSMethod
    public void setRecordConfig(JSONObject config) {
        ScreenRecordManager.getInstance().setRecordConfig(config);
    }

    @UniJSMethod
    public void setAudioEnabled(boolean enable) {
        ScreenRecordManager.getInstance().setAudioEnabled(enable);
    }

    /**
     * Sets the recorder's listener before startRecord so events from this recording reach this
     * call's jsCallback. Each event name is passed as the callback type, with the failure message
     * or saved file path as data. onStart and onEnd go through CallbackUtil.onKeepAliveCallback,
     * while onCancel, onFailed and onSuccess use CallbackUtil.onCallback.
     */
    @UniJSMethod
    public void startScreenRecordWithFile(String filePath, final UniJSCallback jsCallback) {
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity)mUniSDKInstance.getContext();
            ScreenRecordManager.getInstance().setVideoRecordListener(new ScreenRecordManager.OnVideoRecordListener() {
                @Override
                public void onStart() {
                    CallbackUtil.onKeepAliveCallback("onStart", null, jsCallback);
                }

                @Override
                public void onCancel() {
                    CallbackUtil.onCallback("onCancel", null, jsCallback);
                }

                @Override
                public void onEnd() {
                    CallbackUtil.onKeepAliveCallback("onEnd", null, jsCallback);
                }

                @Override
                public void onFailed(String message) {
                    CallbackUtil.onCallback("onFailed", message, jsCallback);
                }

                @Override
                public void onSuccess(String filePath) {
                    CallbackUtil.onCallback("onSuccess", filePath, jsCallback);
                }
            });
            ScreenRecordManager.getInstance().startRecord(activity, filePath);
        }
    }

    /**
     * Has no callback of its own; any outcome of stopping can reach JavaScript only through the
     * listener installed by startScreenRecordWithFile.
     */
    @UniJSMethod
    public void stopScreenRecord() {
        ScreenRecordManager.getInstance().stopRecord();
    }

    /**
     * With uiThread set to false the method runs off the UI thread, and its boolean is returned to
     * the JavaScript caller directly instead of through a callback.
     */
    @UniJSMethod(uiThread = false)
    public boolean isScreenRecording() {
        return ScreenRecordManager.getInstance().isRecording();
    }

    /**
     * Captures only this app's window, synchronously from its view hierarchy, with no system
     * consent dialog.
     */
    @UniJSMethod
    public void takeScreenShot(UniJSCallback jsCallback) {
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity)mUniSDKInstance.getContext();
            ScreenShotManager.getInstance().takeScreenShot(activity, jsCallback);
        }
    }

    /**
     * Same view-based capture as takeScreenShot; the image is written to filePath, and the path is
     * reported instead of image data.
     */
    @UniJSMethod
    public void takeScreenShotWithFile(String filePath, UniJSCallback jsCallback) {
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity)mUniSDKInstance.getContext();
            ScreenShotManager.getInstance().takeScreenShotWithFile(activity, filePath, jsCallback);
        }
    }

    /**
     * Goes through the system screen-capture consent dialog, so the callback fires later from
     * onActivityResult, and the image can include content outside this app.
     */
    @UniJSMethod
    public void takeScreenCapture(UniJSCallback jsCallback) {
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity)mUniSDKInstance.getContext();
            ScreenShotManager.getInstance().takeScreenCapture(activity, jsCallback);
        }
    }

    /**
     * Consent-based capture as in takeScreenCapture; the frame is saved to filePath once the
     * result returns through onActivityResult.
     */
    @UniJSMethod
    public void takeScreenCaptureWithFile(String filePath, UniJSCallback jsCallback) {
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity)mUniSDKInstance.getContext();
            ScreenShotManager.getInstance().takeScreenCaptureWithFile(activity, filePath, jsCallback);
        }
    }

    /**
     * Passes the instance context whether or not it is an Activity, unlike the capture methods,
     * and reports no result.
     */
    @UniJSMethod
    public void saveImageToAlbum(String filePath) {
        SaveAlbumUtil.saveImageToAlbum(mUniSDKInstance.getContext(), filePath);
    }

    @UniJSMethod
    public void saveVideoToAlbum(String filePath) {
        SaveAlbumUtil.saveVideoToAlbum(mUniSDKInstance.getContext(), filePath);
    }

    /**
     * Entries are matched against getClass().getName(), so they must be fully qualified class
     * names. Only activities created after this call get the flag.
     */
    @UniJSMethod
    public void setAntiActivityList(List<String> list) {
        ActivityLifecycleManager.getInstance().setAntiActivityList(list);
    }

    /**
     * FLAG_SECURE keeps this window's content out of screenshots and screen recordings and off
     * non-secure displays. It affects only the current Activity's window and stays until
     * closeAntiRecordScreen clears it.
     */
    @UniJSMethod
    public void openAntiRecordScreen() {
        if (mUniSDKInstance.getContext() instanceof Activity) {
            ((Activity)mUniSDKInstance.getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Clears the flag only on the current Activity's window; windows flagged through
     * setAntiActivityList keep it until they are destroyed.
     */
    @UniJSMethod
    public void closeAntiRecordScreen() {
        if (mUniSDKInstance.getContext() instanceof Activity) {
            ((Activity)mUniSDKInstance.getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Every result goes to all three managers, so each must ignore request codes it did not issue;
     * ScreenShotManager does this by checking its own code. The context is passed as-is because
     * ScreenShotManager uses it only for system services.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PermissionUtil.getInstance().onActivityResult(requestCode, resultCode, data);
        ScreenRecordManager.getInstance().onActivityResult(requestCode, resultCode, data);
        ScreenShotManager.getInstance().onActivityResult(mUniSDKInstance.getContext(), requestCode, resultCode, data);
    }
}
