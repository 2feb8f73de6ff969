/*
 * Embeds a CameraX preview in a script-facing UI component and exposes photo capture, video
 * recording and a resolution query to script callers through JS callbacks. openCamera must run
 * first: it resolves the shared ProcessCameraProvider future, keeps the camera's CameraInfo, and
 * binds a Preview plus either an ImageCapture or a VideoCapture, depending on the requested mode.
 * It stores these use cases in fields that takePhoto and startRecord check before use. Recording
 * spans two calls: startRecord reports the start event to its own callback, while the finished
 * file goes to the callback most recently passed to stopRecord. Every result uses the same
 * success/message/data envelope, and closeCamera unbinds everything and drops both capture use
 * cases.
 */
package com.zalnerex.camera;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.PendingRecording;
import androidx.camera.video.Quality;
import androidx.camera.video.QualitySelector;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;
import androidx.camera.video.VideoRecordEvent;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.util.concurrent.ListenableFuture;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class CameraComponent extends UniComponent<LinearLayout> {
    public static final String TAG = "CameraComponent";

    /**
     * Created with the host view and handed to every Preview, so it must exist before openCamera
     * runs.
     */
    private PreviewView previewView;
    /**
     * Completion callback for a recording; it is assigned only in stopRecord and read by the
     * Finalize handler in startRecord, so if it was never set the finished result is delivered to
     * no callback.
     */
    private UniJSCallback _onRecorded;
    /**
     * Null until the first openCamera; closeCamera and onActivityDestroy depend on it.
     */
    ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private ImageCapture imageCapture;
    private VideoCapture<Recorder> videoCapture;
    /**
     * Handle of the recording started last, used by stopRecord to end it.
     */
    private Recording recording;
    /**
     * Filled by openCamera before any use case is built; createVideoCapture checks quality support
     * against it.
     */
    CameraInfo _cameraInfo;

    /**
     * Chooses which capture use case openCamera binds and which of takePhoto and startRecord is
     * allowed; it is set at the start of openCamera, before binding has succeeded.
     */
    private boolean isVideoMode = false;

    public CameraComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected LinearLayout initComponentHostView(@NonNull Context context) {
        // The host view is a LinearLayout whose only child is the preview, sized to fill it.
        LinearLayout view = new LinearLayout(context);
        previewView = new PreviewView(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        previewView.setLayoutParams(layoutParams);
        view.addView(previewView);
        return view;
    }

    @UniJSMethod
    public void openCamera(JSONObject options, @Nullable UniJSCallback callback) {
        Log.d(TAG, "开启摄像头: " + options.toString());
//        mode: 拍摄模式 (0 | 1), 0.照片 1.视频
        isVideoMode = options.containsKey("mode")
                && options.getInteger("mode") == 1;

//        position: 摄像头方向 (back | front)
        final String position = options.containsKey("position") ? options.getString("position") : "back";

        // Once this is assigned, closeCamera and onActivityDestroy treat the camera as opened,
        // even if binding later fails.
        cameraProviderFuture = ProcessCameraProvider.getInstance(getContext());
        // Rotation is read once from the display here; a later device rotation does not change the
        // use cases bound by this call.
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();

//        resolution: 分辨率 (480p | 720p | 1080p | 4k)
        String resolutionSetting = options.containsKey("resolution") ? options.getString("resolution") : "720p";
        // A missing resolution means 720p, which gives a portrait 720 by 1280 target; an unknown
        // string falls back to 1080 by 1920.
        Size resolution = getResolution(resolutionSetting);
        Log.d(TAG, "设置分辨率: " + resolution);

        // The listener runs on the main thread once the provider is ready, so openCamera returns
        // before binding and its callback fires later.
        cameraProviderFuture.addListener(() -> {
            try {
                // Inside its own listener the future is already complete, so get() does not wait
                // here.
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                
                Preview preview = new Preview.Builder()
                        .setTargetResolution(resolution)
                        .build();
                preview.setTargetRotation(rotation);

                preview.setSurfaceProvider(previewView.getSurfaceProvider());

                CameraSelector cameraSelector = position.equals("front")
                        ? CameraSelector.DEFAULT_FRONT_CAMERA
                        : CameraSelector.DEFAULT_BACK_CAMERA;

                // 先绑定以获取相机信息，用于检查视频分辨率支持
                Camera camera = cameraProvider.bindToLifecycle(
                        (LifecycleOwner) getActivity(),
                        cameraSelector
                );
                // Kept in a field so that createVideoCapture, called below, can read it; it is
                // refreshed on every openCamera.
                _cameraInfo = camera.getCameraInfo();

                // Clears the temporary binding and any use cases from an earlier openCamera, so
                // the next bind holds only the preview and one capture use case.
                cameraProvider.unbindAll();
                if (isVideoMode) {
                    // Throws RuntimeException for an unsupported quality, for example "4k" on a
                    // camera without UHD; the catch below turns it into an error result.
                    videoCapture = createVideoCapture(resolutionSetting, rotation);

                    cameraProvider.bindToLifecycle(
                            (LifecycleOwner) getActivity(),
                            cameraSelector,
                            preview,
                            videoCapture
                    );
                } else {
                    imageCapture = createImageCapture(resolution, rotation);

                    cameraProvider.bindToLifecycle(
                            (LifecycleOwner) getActivity(),
                            cameraSelector,
                            preview,
                            imageCapture
                    );
                }

                if (callback != null) {
                    callback.invoke(returnSuccess(new JSONObject()));
                }
            } catch (RuntimeException | ExecutionException | InterruptedException e) {
                // A failed bind, an unsupported video quality or an interrupted provider lookup
                // all end here and reach the caller as an error envelope carrying the exception
                // message.
                Log.e(TAG, "相机用例绑定失败", e);
                if (callback != null) {
                    callback.invoke(returnError(e.getMessage()));
                }
            }
        }, ContextCompat.getMainExecutor(getContext()));
    }

    @UniJSMethod
    public void startRecord(JSONObject options, UniJSCallback callback) {
        // Guards run in order: wrong mode, then no bound VideoCapture; each answers with an error
        // and returns.
        if(!isVideoMode) {
            if (callback != null) {
                callback.invoke(returnError("当前为拍照模式"));
            }
            return;
        }
        if(videoCapture == null) {
            if (callback != null) {
                callback.invoke(returnError("请先开启摄像头"));
            }
            return;
        }
        Log.d(TAG, "开始录像: " + options.toString());
        final String saveTo = options.containsKey("saveTo")
                ? options.getString("saveTo")
                : "album";
        // Any saveTo other than "cache" saves under the public Movies directory; getSaveDir throws
        // RuntimeException if the folder cannot be created.
        File dir = getSaveDir(saveTo, Environment.DIRECTORY_MOVIES);
        String filename = options.containsKey("filename")
                ? options.getString("filename")
                : getRandomName() + ".mp4";
        // The filename comes from the caller, so it may contain path segments.
        final File file = new File(dir, filename);
        // Rejects names that resolve outside dir, such as "../a.mp4", before any recording starts.
        if (!isInsideDir(dir, file)) {
            if (callback != null) {
                callback.invoke(returnError("文件名无效"));
            }
            return;
        }

        FileOutputOptions outputOptions = new FileOutputOptions.Builder(file).build();

        PendingRecording pendingRecording = this.videoCapture.getOutput()
                .prepareRecording(getContext(), outputOptions);

        boolean enableAudio = options.containsKey("enableAudio")
                ? options.getBoolean("enableAudio") : true;
        // Audio is on unless enableAudio is false; the permission is only checked, not requested,
        // so without it the call fails and nothing is recorded.
        if(enableAudio) {
            int requestResult = ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.RECORD_AUDIO);
            if (requestResult != PackageManager.PERMISSION_GRANTED) {
                if (callback != null) {
                    callback.invoke(returnError("没有录音权限"));
                }
                return;
            }
            pendingRecording.withAudioEnabled();
        }
        // Events arrive on the main thread; the start callback fires when recording actually
        // begins, not when start() returns.
        recording = pendingRecording.start(ContextCompat.getMainExecutor(getContext()), event -> {
            if (event instanceof VideoRecordEvent.Start) {
                Log.d(TAG, "开始录像");
                if (callback != null) {
                    callback.invoke(returnSuccess(new JSONObject()));
                }
            }

            if (event instanceof VideoRecordEvent.Finalize) {
                Log.d(TAG, "录像完成");
                VideoRecordEvent.Finalize finalizeEvent = (VideoRecordEvent.Finalize) event;
                // On error the file is neither registered nor returned, and only _onRecorded is
                // told.
                if (finalizeEvent.hasError()) {
                    Log.e(TAG, "录像失败: " + finalizeEvent.getError(), finalizeEvent.getCause());
                    if (_onRecorded != null) {
                        _onRecorded.invoke(returnError("录像失败: " + finalizeEvent.getError()));
                    }
                    return;
                }
                // Only album saves are inserted into MediaStore; cache saves are not registered.
                if(saveTo.equals("album")) {
                    // 将录像文件登记到MediaStore
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
                    values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                    values.put(MediaStore.Video.Media.TITLE, file.getName());
                    getContext().getContentResolver().insert(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            values
                    );
                 }
                if (_onRecorded != null) {
                    JSONObject data = new JSONObject();
                    // Reports an absolute file path, whereas takePhoto returns a file URI string.
                    data.put("filename", file.getAbsolutePath());
                    _onRecorded.invoke(returnSuccess(data));
                }
            }
        });
    }

    @UniJSMethod
    public void stopRecord(@Nullable UniJSCallback callback) {
        // 录像完成后通过此回调返回文件路径
        _onRecorded = callback;
        // Without a prior successful startRecord, an error is reported. The recording field is
        // never cleared, so a second call stops the same recording again.
        if (recording == null) {
            if (callback != null) {
                callback.invoke(returnError("当前没有录像"));
            }
            return;
        }
        recording.stop();
    }

    @UniJSMethod
    public void takePhoto(JSONObject options, UniJSCallback callback) {
        // Mirrors the guards in startRecord: photo mode and a bound ImageCapture are both
        // required.
        if (isVideoMode) {
            if(callback != null){
                callback.invoke(returnError("当前为视频模式"));
            }
            return;
        }
        if(imageCapture == null) {
            if (callback != null) {
                callback.invoke(returnError("请先开启摄像头"));
            }
            return;
        }
        Log.d(TAG, "开始拍照: " + options.toString());
        String flashMode = (options.containsKey("flashMode")
                ? options.getString("flashMode")
                : "auto");
        // Any flashMode other than "off" or "on", including unknown strings, means auto; the mode
        // is set on the shared use case, so it stays in effect for later captures on it.
        if(flashMode.equals("off")) {
            imageCapture.setFlashMode(ImageCapture.FLASH_MODE_OFF);
        } else  if(flashMode.equals("on")) {
            imageCapture.setFlashMode(ImageCapture.FLASH_MODE_ON);
        } else {
            imageCapture.setFlashMode(ImageCapture.FLASH_MODE_AUTO);
        }
        String saveTo = options.containsKey("saveTo")
                ? options.getString("saveTo")
                : "album";
        // Pictures go under the public Pictures directory unless saveTo is "cache".
        File dir = getSaveDir(saveTo, Environment.DIRECTORY_PICTURES);
        String filename = options.containsKey("filename")
                ? options.getString("filename")
                : getRandomName() + ".jpg";
        final File file = new File(dir, filename);
        // Same containment check as startRecord; a name like "../x.jpg" is refused.
        if (!isInsideDir(dir, file)) {
            if (callback != null) {
                callback.invoke(returnError("文件名无效"));
            }
            return;
        }

        ImageCapture.OutputFileOptions outputOptions =
                new ImageCapture.OutputFileOptions.Builder(file).build();
        // Saving is asynchronous, and the result arrives through one of the two callbacks below on
        // the main thread.
        imageCapture.takePicture(outputOptions, ContextCompat.getMainExecutor(getContext()),
                new ImageCapture.OnImageSavedCallback() {
                    @Override
                    public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                        Uri uri = Uri.fromFile(file);
                        Log.d(TAG, "照片拍摄完成: " + uri);
                        if (callback != null) {
                            JSONObject data = new JSONObject();
                            data.put("filename", uri.toString());
                            callback.invoke(returnSuccess(data));
                        }
                        // Unbinds the camera after every saved photo and clears imageCapture, so
                        // another photo needs a fresh openCamera.
                        closeCamera(null);
                    }

                    @Override
                    public void onError(@NonNull ImageCaptureException e) {
                        Log.e(TAG, "照片拍摄出错: ", e);
                        if (callback != null) {
                            // On failure the camera stays bound, so takePhoto can be called again.
                            callback.invoke(returnError(e.getMessage()));
                        }
                    }
                }
        );
    }

    @UniJSMethod
    public void closeCamera(UniJSCallback callback) {
        // 关闭摄像头
        Log.d(TAG, "关闭摄像头");
        try {
            // Blocks on the provider future. Called before openCamera, cameraProviderFuture is
            // null and this throws, which is why onActivityDestroy checks it. Both use cases are
            // cleared, so a later takePhoto or startRecord asks to open the camera first.
            cameraProviderFuture.get().unbindAll();

            imageCapture = null;
            videoCapture = null;

            // 成功回调
            if (callback != null) {
                callback.invoke(returnSuccess(new JSONObject()));
            }
        } catch (ExecutionException | InterruptedException e) {
            // The use-case fields are cleared only after unbindAll succeeds, so on failure they
            // keep their values.
            Log.e(TAG, "关闭摄像头失败", e);
            // 错误回调
            if (callback != null) {
                callback.invoke(returnError(e.getMessage()));
            }
        }
    }

    @Override
    public void onActivityResume() {
        // Resume and pause only delegate; the bound use cases follow the activity lifecycle they
        // were bound to.
        super.onActivityResume();
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
    }

    @Override
    public void onActivityDestroy() {
        // 摄像头未开启过时无需关闭
        if (cameraProviderFuture != null) {
            closeCamera(null);
        }
        super.onActivityDestroy();
    }


    @UniJSMethod
    public void getSupportedResolutions(JSONObject options, UniJSCallback callback) {
        Log.d(TAG, "获取摄像头分辨率: " + options.toString());
        // Queries camera2 directly, so it works without openCamera and does not depend on the
        // bound use cases.
        CameraManager cameraManager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
        String position = (options.containsKey("position")
                ? options.getString("position")
                : "back");
        int lensFacing = position.equals("front")
                ? CameraCharacteristics.LENS_FACING_FRONT
                : CameraCharacteristics.LENS_FACING_BACK;
        try {
            // Used when no camera with the requested facing is found.
            String cameraId = "0"; // 默认摄像头ID
            // 遍历所有摄像头，找到前置或后置摄像头
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // The first camera with a matching facing wins; later ones with the same facing
                // are ignored.
                if (facing != null && facing == lensFacing) {
                    cameraId = id;
                    break;
                }
            }

            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            JSONArray supportedResolutions = new JSONArray();
            // A missing configuration map yields an empty array, which is still reported as
            // success.
            if (configurationMap != null) {
                // JPEG output sizes, listed in the order the map returns them.
                Size[] sizes = configurationMap.getOutputSizes(ImageFormat.JPEG); // 获取支持的图像尺寸

                for (Size size : sizes) {
                    JSONObject object = new JSONObject();
                    object.put("width", size.getWidth());
                    object.put("height", size.getHeight());
                    supportedResolutions.add(object);
                }
            }
            if (callback != null) {
                callback.invoke(returnSuccess(supportedResolutions));
            }
        } catch (CameraAccessException e) {
            Log.e(TAG, "获取摄像头分辨率失败", e);
            if (callback != null) {
                callback.invoke(returnError(e.getMessage()));
            }
        }
    }

    /**
     * Builds the photo use case with the same rotation and portrait target size used for the
     * preview.
     */
    private ImageCapture createImageCapture(Size size, int rotation) {
        ImageCapture.Builder builder = new ImageCapture.Builder();
        // 设置目标旋转
        builder.setTargetRotation(rotation);
        // 设置目标分辨率
        builder.setTargetResolution(size);
        return builder.build();
    }

    /**
     * Maps the resolution string to a CameraX Quality, with FHD for unknown strings, checks it
     * against _cameraInfo and builds a Recorder-backed VideoCapture. It also stores the result in
     * the videoCapture field before returning it.
     */
    private VideoCapture<Recorder> createVideoCapture(
            String resolution,
            int rotation
    ) {
        // 定义分辨率映射关系
        Map<String, Quality> resolutionMap = new HashMap<>();
        resolutionMap.put("480p" , Quality.SD);
        resolutionMap.put("720p" , Quality.HD);
        resolutionMap.put("1080p", Quality.FHD);
        resolutionMap.put("4k"   , Quality.UHD);

        Quality quality = resolutionMap.getOrDefault(resolution, Quality.FHD);

        // 检查是否支持该分辨率
        if (!QualitySelector.isQualitySupported(_cameraInfo, quality)) {
            // Propagates to the provider listener in openCamera, whose catch reports it to the
            // caller.
            throw new RuntimeException("不支持的视频分辨率");
        }

        // 设置视频质量选择器
        QualitySelector selector = QualitySelector.from(quality);

        Recorder recorder = new Recorder.Builder()
                .setQualitySelector(selector)
                .build();

        videoCapture = VideoCapture.withOutput(recorder);

        videoCapture.setTargetRotation(rotation);
        return videoCapture;
    }


    // 获取或创建保存目录
    private File getSaveDir(String saveTo, String directoryType) {
        File baseDir;
        if (saveTo.equals("cache")) {
            baseDir = getContext().getCacheDir();
        } else {
            // Any saveTo other than "cache", not only "album", lands in public external storage.
            baseDir = Environment.getExternalStoragePublicDirectory(directoryType);
        }
        String appName = getContext().getPackageName();
        // Files go in a subfolder named after the package, for example cache/<package>/ or
        // Pictures/<package>/; a failed mkdirs throws RuntimeException to the caller.
        File appDir = new File(baseDir, appName);
        if (!appDir.exists()) {
            if (!appDir.mkdirs()) {
                Log.e(TAG, "文件夹创建失败: " + appDir.getAbsolutePath());
                throw new RuntimeException("保存文件夹创建失败");
            }
        }
        return appDir;
    }

    private boolean isInsideDir(File dir, File file) {
        try {
            // Canonical paths resolve ".." and symbolic links, so the prefix test compares where
            // the file really lands.
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            // Requiring the trailing separator keeps the directory itself and look-alike siblings
            // out; with base /a/pkg, /a/pkg/v.mp4 passes but /a/pkgx/v.mp4 does not.
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside, so the capture is refused.
            return false;
        }
    }

    private Size getResolution(String resolution) {
        Map<String, Size> resolutionMap = new HashMap<>();
        resolutionMap.put("480p", new Size(640, 480));
        resolutionMap.put("720p", new Size(1280, 720));
        resolutionMap.put("1080p", new Size(1920, 1080));
        resolutionMap.put("4k", new Size(3840, 2160));
        Size size = resolutionMap.getOrDefault(resolution, new Size(1920, 1080));

        // Width and height are swapped to give a portrait target; for example, "4k" yields 2160 by
        // 3840.
        return new Size(
                size.getHeight(),
                size.getWidth()
        );
    }

    private String getRandomName() {
        // Fourteen digits from year to second, taken from the device clock in the default time
        // zone; Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
                .format(System.currentTimeMillis());
    }

    private Activity getActivity() {
        // The cast requires the instance context to be an Activity; openCamera additionally casts
        // it to LifecycleOwner to bind the camera.
        return (Activity)(mUniSDKInstance.getContext());
    }

    private JSONObject returnSuccess(Object data) {
        // Success envelope: success is true, the message is empty, and data holds the payload,
        // which may be an object or an array.
        JSONObject res = new JSONObject();
        res.put("success", true);
        res.put("message", "");
        res.put("data", data);
        return res;
    }

    private JSONObject returnError(String message) {
        JSONObject res = new JSONObject();
        // The error envelope keeps the same keys, with an empty string in data, so callers can
        // check success first.
        res.put("success", false);
        res.put("message", message);
        res.put("data", "");
        return res;
    }
}
