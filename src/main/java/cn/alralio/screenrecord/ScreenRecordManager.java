/*
 * Records the device screen to an MP4 file through one shared manager instance. startRecord either
 * asks the user for capture permission, whose result must come back through onActivityResult, or
 * reuses a kept permission Intent. Both paths then bind ScreenRecordService, whose connection
 * callback puts the service in the foreground and obtains the MediaProjection. 150 ms later it
 * builds a MediaRecorder fed by a VirtualDisplay that mirrors the screen. stopRecord finishes the
 * file, unbinds the service and releases the recorder, display and projection, and every outcome
 * reaches the caller only through OnVideoRecordListener callbacks.
 */
package cn.alralio.screenrecord;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import cn.alralio.screenrecord.util.NotificationUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.File;

public class ScreenRecordManager {
    /**
     * Created lazily by getInstance; the constructor is private, so all callers share one
     * recording state.
     */
    private static ScreenRecordManager instance = null;

    /**
     * 获取录屏管理器实例
     * @return ScreenRecordManager
     */
    public static ScreenRecordManager getInstance() {
        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (ScreenRecordManager.class) {
                if (instance == null) {
                    instance = new ScreenRecordManager();
                }
            }
        }
        return instance;
    }

    /**
     * Matched in onActivityResult; results carrying any other request code are ignored there.
     */
    private static final int REQUEST_CODE = 1024;
    /**
     * The activity given to startRecord, used as the context for binding and unbinding the
     * service. stopRecord clears it, so an onActivityResult that arrives after stopRecord binds
     * nothing.
     */
    private Activity mActivity = null;
    private MediaProjection mediaProjection;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    private String savePath;

    /**
     * Permission result from the capture dialog. It is kept after recording stops, so with
     * screenCaptureIntent true later recordings skip the dialog.
     */
    private Intent mIntentData = null;

    private ScreenRecordService mScreenRecordService = null;

    /**
     * 是否正在录屏
     */
    private boolean isRecording = false;

    /**
     * 是否录制音频
     */
    private boolean mAudioEnable = false;

    /**
     * Holds the last config passed to setRecordConfig and is handed to NotificationUtil for the
     * foreground notification, which reads keys from it without a null check, so it must stay
     * non-null.
     */
    private JSONObject mConfig = new JSONObject();

    /**
     * 设置是否启用音频
     * @param enable 启用音频？
     */
    public void setAudioEnabled(boolean enable) {
        mAudioEnable = enable;
    }

    /**
     * 设置录屏配置
     * @param recordConfig JSONObject
     */
    public void setRecordConfig(JSONObject recordConfig) {
        // A null config is ignored, so earlier settings stay in force.
        if(recordConfig == null){
            return;
        }
        this.mConfig = recordConfig;
        if(this.mConfig == null){
            return;
        }
        // Each setting changes only when its key is present; absent keys keep the previous or
        // default value.
        if (this.mConfig.containsKey("screenCaptureIntent")) {
            this.screenCaptureIntent = this.mConfig.getBooleanValue("screenCaptureIntent");
        }
        if (this.mConfig.containsKey("videoEncoder")) {
            this.videoEncoder = this.mConfig.getIntValue("videoEncoder");
        }
        if (this.mConfig.containsKey("audioEncoder")) {
            this.audioEncoder = this.mConfig.getIntValue("audioEncoder");
        }
        if (this.mConfig.containsKey("videoEncodingBitRate")) {
            this.videoEncodingBitRate = recordConfig.getIntValue("videoEncodingBitRate");
        }
        if (this.mConfig.containsKey("videoFrameRate")) {
            this.videoFrameRate = recordConfig.getIntValue("videoFrameRate");
        }
    }

    private OnVideoRecordListener mVideoRecordListener = null;

    /**
     * 录屏监听器
     * @param listener OnVideoRecordListener
     */
    public void setVideoRecordListener(OnVideoRecordListener listener) {
        mVideoRecordListener = listener;
    }

    /**
     * 获取当前是否正在录屏
     * @return boolean
     */
    public boolean isRecording() {
        return this.isRecording;
    }

    /**
     * 绑定录屏服务
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast holds because binding always targets ScreenRecordService, whose onBind
            // returns a MyBinder.
            mScreenRecordService = ((ScreenRecordService.MyBinder) iBinder).getService();
            if (mScreenRecordService != null) {
                // The service enters the foreground with a notification built from mConfig before
                // the projection is requested.
                mScreenRecordService.startForeground(NotificationUtil.NOTIFY_ID, NotificationUtil.buildNotification(mScreenRecordService, mConfig));
                // Passes RESULT_OK together with the permission Intent saved in onActivityResult or
                // a previous run.
                mediaProjection = mScreenRecordService.getMediaProjection(Activity.RESULT_OK, mIntentData);
                // Setup runs 150 ms later on the thread whose Looper backs mHandler, not inside
                // this callback.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // initRecorder depends on the projection obtained above; a null projection
                        // makes createVirtualDisplay throw inside its try, so it returns false.
                        boolean success = initRecorder();
                        if (success) {
                            // start() throws IllegalStateException when the recorder cannot
                            // start; that is handled as a failed setup.
                            try {
                                mediaRecorder.start();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                                success = false;
                            }
                        }
                        if (success) {
                            // Set only after start succeeds; stopRecord relies on this flag to
                            // decide whether to stop the recorder and report a result.
                            isRecording = true;
                            if (mVideoRecordListener != null) {
                                mVideoRecordListener.onStart();
                            }
                        } else {
                            // The service is let go, and the recorder, display and projection
                            // released, before the failure is reported.
                            unbindService(mActivity);
                            stopRecord();
                            if (mVideoRecordListener != null) {
                                mVideoRecordListener.onFailed("当前手机暂不支持录屏");
                            }
                        }
                    }
                }, 150);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only drops the service reference; the recording state is left as it was.
            mScreenRecordService = null;
        }
    };

    /**
     * When true, startRecord reuses mIntentData instead of showing the permission dialog again.
     */
    private boolean screenCaptureIntent = false;

    private int videoEncoder = MediaRecorder.VideoEncoder.DEFAULT;

    private int audioEncoder = MediaRecorder.AudioEncoder.AAC;

    /**
     * Defaults to 8 * 1024 * 1024 = 8,388,608 bits per second unless the config sets
     * videoEncodingBitRate.
     */
    private int videoEncodingBitRate = 8 * 1024 * 1024;
    private int videoFrameRate = 30;

    /**
     * Filled by startRecord from the default display; initRecorder reads its size and density from
     * here.
     */
    private DisplayMetrics displayMetrics = new DisplayMetrics();

    private ScreenRecordManager() {}

    /**
     * 开始录屏
     * @param activity Activity
     * @param path 录屏保存路径
     */
    public void startRecord(Activity activity, String path) {
        if (activity == null) {
            if (mVideoRecordListener != null) {
                mVideoRecordListener.onFailed("activity is null");
            }
            return;
        }
        if (TextUtils.isEmpty(path)) {
            if (mVideoRecordListener != null) {
                mVideoRecordListener.onFailed("path is null");
            }
            return;
        }
        mActivity = activity;
        savePath = path;
        // The screen size read here later sets both the recording size and the virtual display
        // size.
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // With a kept permission Intent and screenCaptureIntent enabled, binding starts at once
        // and onActivityResult plays no part.
        if (this.screenCaptureIntent && mIntentData != null) {
            bindService(mActivity);
        } else {
            MediaProjectionManager projectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            if (projectionManager == null) {
                if (mVideoRecordListener != null) {
                    mVideoRecordListener.onFailed("当前手机暂不支持录屏");
                }
                return;
            }
            Intent captureIntent = projectionManager.createScreenCaptureIntent();
            PackageManager packageManager = activity.getPackageManager();
            // If no activity handles the capture intent, nothing starts and no listener callback
            // fires.
            if (packageManager.resolveActivity(captureIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                activity.startActivityForResult(captureIntent, REQUEST_CODE);
            }
        }
    }

    /**
     * 停止录屏
     */
    public void stopRecord() {
        // Only a started recording is stopped and reported. The releases below run either way, so
        // this also cleans up after a failed setup.
        if (isRecording) {
            isRecording = false;
            if (mediaRecorder != null) {
                try {
                    mediaRecorder.setOnErrorListener(null);
                    mediaRecorder.setOnInfoListener(null);
                    mediaRecorder.setPreviewDisplay(null);
                    mediaRecorder.stop();
                    // onEnd and onSuccess fire only when stop() returns normally; a failed stop
                    // leaves no playable file, so the file is deleted and onFailed fires.
                    if (mVideoRecordListener != null) {
                        mVideoRecordListener.onEnd();
                        mVideoRecordListener.onSuccess(savePath);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    new File(savePath).delete();
                    if (mVideoRecordListener != null) {
                        mVideoRecordListener.onFailed("录屏失败");
                    }
                }
            }
            // Unbinding happens here only for a started recording; a failed setup has already
            // unbound in the connection callback before calling this method.
            unbindService(mActivity);
        }
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (mediaProjection != null) {
            // Ends the capture; mIntentData is the only thing carried over to the next recording.
            mediaProjection.stop();
            mediaProjection = null;
        }
        mActivity = null;
    }

    /**
     * 此方法必须在onActivityResult中调用
     * @param requestCode 请求代码
     * @param resultCode 结果代码
     * @param data Intent
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes fall through untouched, so the host activity can pass
        // every result here.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Binds with the mActivity stored by startRecord; if stopRecord cleared it in
                // between, bindService does nothing.
                mIntentData = data;
                bindService(mActivity);
            } else if(resultCode == Activity.RESULT_CANCELED) {
                if (mVideoRecordListener != null) {
                    mVideoRecordListener.onCancel();
                }
            } else {
                if (mVideoRecordListener != null) {
                    mVideoRecordListener.onFailed("当前手机暂不支持录屏");
                }
            }
        }
    }

    /**
     * 初始化录屏
     * @return boolean
     */
    private boolean initRecorder() {
        File videoFile = new File(savePath);
        File parentFile = videoFile.getParentFile();
        // Creates missing parent directories; getParentFile is null for a bare file name, so
        // savePath is expected to include a directory.
        if (!parentFile.exists() || !parentFile.isDirectory()) {
            parentFile.mkdirs();
        }
        // Any earlier file at the path is deleted, so the recording starts from an empty file.
        if (videoFile.exists()) {
            videoFile.delete();
        }
        mediaRecorder = new MediaRecorder();

        // Each side is capped on its own: a 1440 x 3200 display records at 1080 x 1920, while a
        // 720 x 1280 display keeps its size.
        final int screenWidth = Math.min(displayMetrics.widthPixels, 1080);
        final int screenHeight = Math.min(displayMetrics.heightPixels, 1920);

        // MediaRecorder requires its sources before setOutputFormat and its encoders after it, so
        // this order of calls must be kept.
        if (mAudioEnable) {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setVideoEncoder(this.videoEncoder);
        if (mAudioEnable) {
            mediaRecorder.setAudioEncoder(this.audioEncoder);
        }
        mediaRecorder.setOutputFile(videoFile.getAbsolutePath());
        mediaRecorder.setVideoSize(screenWidth, screenHeight);
        mediaRecorder.setVideoEncodingBitRate(this.videoEncodingBitRate);
        mediaRecorder.setVideoFrameRate(this.videoFrameRate);

        try {
            // prepare comes after all settings, and the virtual display is created after it
            // because the recorder's input surface is only available once prepared.
            mediaRecorder.prepare();

            // The display mirrors the screen into the recorder's surface at the same capped size
            // and the real density.
            virtualDisplay = mediaProjection.createVirtualDisplay(
                    "MainScreen",
                    screenWidth, screenHeight, displayMetrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    mediaRecorder.getSurface(), null, null);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 绑定服务
     * @param context Context
     */
    private void bindService(Context context) {
        // A null context makes binding a silent no-op, and no listener callback fires.
        if (context == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(context, ScreenRecordService.class);
        context.bindService(intent, mServiceConnection, Service.BIND_AUTO_CREATE);
    }

    /**
     * 解绑服务
     * @param context Context
     */
    private void unbindService(Context context) {
        if (context == null) {
            return;
        }
        //停止前台服务
        if (mScreenRecordService != null) {
            // Passing true removes the notification as the service leaves the foreground.
            mScreenRecordService.stopForeground(true);
        }
        context.unbindService(mServiceConnection);
    }

    /**
     * Uses the Looper of the thread that constructs the manager; the callback handles no messages,
     * and the handler only runs the delayed setup Runnable.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            return false;
        }
    });
    /**
     * 录屏监听接口
     */
    public interface OnVideoRecordListener {
        /**
         * onStart fires once recording begins; onEnd and then onSuccess with the path follow a
         * normal stop; onFailed carries a message on any failure; onCancel fires when the user
         * declines permission.
         */
        void onStart();
        void onEnd();
        void onSuccess(String filePath);
        void onFailed(String msg);
        void onCancel();
    }
}
