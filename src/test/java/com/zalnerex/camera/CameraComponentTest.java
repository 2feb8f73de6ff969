/*
 * Tests the camera component against Robolectric's shadow camera: opening in photo or video mode
 * with a lens and resolution, closing on request or when the activity is destroyed, listing
 * supported sizes, and the argument checks and device calls of takePhoto and
 * startRecord/stopRecord. The shadow camera delivers no frames, so photos and recordings are
 * followed only as far as their failure results.
 */
package com.zalnerex.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.video.VideoRecordEvent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import uni.UNI1CD26CALIVE.HostSystem;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class CameraComponentTest {
    private HostSystem host;
    private CameraComponent camera;

    @Before
    public void setUp() throws Exception {
        host = HostSystem.start();
        camera = host.plugin("zalnerex-camera");
    }

    @After
    public void tearDown() {
        HostSystem.clearOverrides();
    }

    /**
     * Runs the named component method with the parsed options through host.call, allowing up to
     * 10000 ms, and returns the last answer; an unknown name throws.
     */
    private JSONObject call(String method, String options) throws Exception {
        JSONObject json = JSONObject.parseObject(options);
        return host.call(callback -> {
            switch (method) {
                case "openCamera": camera.openCamera(json, callback); break;
                case "takePhoto": camera.takePhoto(json, callback); break;
                case "startRecord": camera.startRecord(json, callback); break;
                case "getSupportedResolutions": camera.getSupportedResolutions(json, callback); break;
                default: throw new IllegalArgumentException(method);
            }
        }, 10000).last();
    }

    /**
     * Failures come back as success false with a message.
     */
    private static void assertError(String message, JSONObject result) {
        assertEquals(false, result.get("success"));
        assertEquals(message, result.get("message"));
    }

    @Test
    public void openAndCloseTheCamera() throws Exception {
        // Mode 0 is the photo mode and 1 the video mode, going by the errors takePhoto and
        // startRecord give in each.
        assertEquals(true, call("openCamera", "{\"mode\":0,\"position\":\"front\",\"resolution\":\"480p\"}").get("success"));
        assertEquals(CameraSelector.LENS_FACING_FRONT, camera._cameraInfo.getLensFacing());
        assertEquals(true, host.call(camera::closeCamera, 2000).last().get("success"));
        assertError("请先开启摄像头", call("takePhoto", "{}"));

        // An unsupported video resolution is refused; without a position, opening uses the back
        // lens.
        assertError("不支持的视频分辨率", call("openCamera", "{\"mode\":1,\"resolution\":\"4k\"}"));
        assertEquals(true, call("openCamera", "{\"mode\":1,\"resolution\":\"1080p\"}").get("success"));
        assertEquals(CameraSelector.LENS_FACING_BACK, camera._cameraInfo.getLensFacing());
    }

    @Test
    public void destroyingTheActivityClosesTheCamera() throws Exception {
        call("openCamera", "{\"mode\":0}");
        // Driving the activity through destroy closes the camera, so a later photo finds none
        // open.
        host.controller.pause().stop().destroy();
        assertError("请先开启摄像头", call("takePhoto", "{}"));
    }

    @Test
    public void supportedResolutionsAreTheJpegSizes() throws Exception {
        JSONArray sizes = call("getSupportedResolutions", "{\"position\":\"back\"}").getJSONArray("data");
        // The list mirrors HostSystem.JPEG_SIZES entry for entry, checked on the second entry's
        // width and height.
        assertEquals(HostSystem.JPEG_SIZES.length, sizes.size());
        assertEquals(HostSystem.JPEG_SIZES[1].getWidth(), sizes.getJSONObject(1).getIntValue("width"));
        assertEquals(HostSystem.JPEG_SIZES[1].getHeight(), sizes.getJSONObject(1).getIntValue("height"));
    }

    @Test
    public void takePhotoChecksThenAsksTheDevice() throws Exception {
        assertError("请先开启摄像头", call("takePhoto", "{}"));
        call("openCamera", "{\"mode\":1}");
        assertError("当前为视频模式", call("takePhoto", "{}"));
        call("openCamera", "{\"mode\":0}");
        // A filename containing a path segment such as "../" is refused.
        assertError("文件名无效", call("takePhoto", "{\"filename\":\"../a.jpg\"}"));

        HostSystem.Callback photo = new HostSystem.Callback();
        camera.takePhoto(JSONObject.parseObject("{\"flashMode\":\"on\",\"saveTo\":\"cache\",\"filename\":\"a.jpg\"}"), photo);
        ImageCapture capture = ReflectionHelpers.getField(camera, "imageCapture");
        assertEquals(ImageCapture.FLASH_MODE_ON, capture.getFlashMode());
        // Saving to cache uses a folder named after the package, created before the picture is
        // taken.
        assertTrue(new File(host.app.getCacheDir(), host.app.getPackageName()).isDirectory());
        // Waits the full 300 ms to show that no answer comes while the camera stays open.
        host.settle(() -> false, 300);
        assertTrue(photo.results.isEmpty());
        // The shadow camera delivers no frame: closing reports the pending picture's error.
        host.call(camera::closeCamera, 2000);
        host.settle(() -> !photo.results.isEmpty(), 2000);
        assertError("Camera is closed.", photo.last());
    }

    @Test
    public void recordChecksThenRecords() throws Exception {
        assertError("当前没有录像", host.call(camera::stopRecord, 0).last());
        // Before any openCamera, the component counts as being in photo mode.
        assertError("当前为拍照模式", call("startRecord", "{}"));
        call("openCamera", "{\"mode\":1}");
        assertError("文件名无效", call("startRecord", "{\"filename\":\"../a.mp4\"}"));
        // The filename is checked before the audio permission; with none given, the check still
        // reaches the permission.
        assertError("没有录音权限", call("startRecord", "{\"saveTo\":\"cache\"}"));

        Shadows.shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        camera.startRecord(JSONObject.parseObject("{\"saveTo\":\"cache\",\"filename\":\"a.mp4\"}"), new HostSystem.Callback());
        // The recording field is set as soon as startRecord begins.
        assertNotNull(ReflectionHelpers.getField(camera, "recording"));
        // The shadow camera gives no frames, so the recording ends with no valid data.
        assertError("录像失败: " + VideoRecordEvent.Finalize.ERROR_NO_VALID_DATA, host.call(camera::stopRecord, 5000).last());
    }
}
