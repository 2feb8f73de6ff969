/*
 * Drives the screen-record plugin obtained from HostSystem and checks a full start and stop, reuse
 * of an earlier capture grant, refusal and bad input, failed setups, and a MediaProjection
 * capture. Results are read from HostSystem.Callback, whose results and keptAlive lists record
 * each answer and whether it kept the callback open. Internal state is checked through Robolectric
 * shadows and by reading ScreenRecordManager's mediaRecorder field by reflection. Each test starts
 * from a config with screenCaptureIntent false.
 */
package com.velrotor.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.MediaRecorder;
import android.view.Display;

import cn.alralio.screenrecord.ScreenRecordManager;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

import uni.UNI1CD26CALIVE.HostSystem;

/**
 * Recording and MediaProjection capture, on a display larger than the recorder's 1080x1920 cap.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxxhdpi")
public class ScreenRecordTest {
    private HostSystem host;
    private VelrotorScreenModule module;

    @Before
    public void setUp() throws Exception {
        host = HostSystem.start();
        module = host.plugin("velrotor-screen");
        // The baseline for every test; recordingRunsInTheForegroundService replaces it with a
        // fuller config that still sets screenCaptureIntent false.
        module.setRecordConfig(JSONObject.parseObject("{\"screenCaptureIntent\":false}"));
    }

    @After
    public void tearDown() {
        // HostSystem's overrides are static, so clearing them here keeps one test's settings out
        // of the next.
        HostSystem.clearOverrides();
    }

    @Test
    public void recordingRunsInTheForegroundService() throws Exception {
        module.setRecordConfig(JSONObject.parseObject("{\"contentTitle\":\"录屏\",\"contentText\":\"录制中\","
                + "\"videoFrameRate\":24,\"videoEncodingBitRate\":4000000,\"screenCaptureIntent\":false,\"smallIcon\":\"iVBORw0KG\"}"));
        module.setAudioEnabled(true);
        String path = new File(host.app.getCacheDir(), "videos/screen.mp4").getPath();
        HostSystem.Callback callback = host.call(c -> module.startScreenRecordWithFile(path, c), 2000);

        assertEquals("onStart", callback.last().get("type"));
        // keptAlive holds one flag per answer; onStart must go through the keep-alive path so
        // later events can still reach the same callback.
        assertEquals(Arrays.asList(true), callback.keptAlive);
        assertTrue(module.isScreenRecording());
        ShadowService service = shadowOf(host.recordService);
        // 2023 is the id under which the record service posts its foreground notification.
        assertEquals(2023, service.getLastForegroundNotificationId());
        assertEquals("录屏", service.getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("录制中", service.getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        // A smallIcon that is neither Base64 nor an image path falls back to the app icon.
        assertEquals(host.app.getApplicationInfo().icon, service.getLastForegroundNotification().getSmallIcon().getResId());
        // The module binds to the record service while recording; the matching unbind is checked
        // after stopScreenRecord.
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(ScreenRecordManager.getInstance(), "mediaRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(24, recorder.getVideoFrameRate());
        assertEquals(4000000, recorder.getVideoEncodingBitRate());
        // The display is 411x891 dp at xxxhdpi, i.e. 1644x3564 pixels, so the recorder size is
        // clamped to the 1080x1920 cap.
        assertEquals(1080, recorder.getVideoWidth());
        assertEquals(1920, recorder.getVideoHeight());
        // setAudioEnabled(true) is what puts the microphone on the recorder as its audio source.
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(path, recorder.getOutputPath());
        // The output sits in a "videos" folder the test never creates, so starting must have made
        // it.
        assertTrue(new File(path).getParentFile().isDirectory());

        module.stopScreenRecord();
        // Stopping sends onEnd through the keep-alive path and then onSuccess as the final answer,
        // which releases the callback and carries the output path.
        assertEquals(Arrays.asList("onStart", "onEnd", "onSuccess"), types(callback));
        assertEquals(Arrays.asList(true, true, false), callback.keptAlive);
        assertEquals(path, callback.last().get("data"));
        assertTrue(service.isForegroundStopped());
        assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());
        assertFalse(module.isScreenRecording());
    }

    @Test
    public void aKeptGrantSkipsTheDialog() throws Exception {
        String path = new File(host.app.getCacheDir(), "screen.mp4").getPath();
        // A first full start and stop, so the next start can reuse what this one obtained.
        host.call(c -> module.startScreenRecordWithFile(path, c), 2000);
        module.stopScreenRecord();

        module.setRecordConfig(JSONObject.parseObject("{\"screenCaptureIntent\":true}"));
        HostSystem.Callback callback = new HostSystem.Callback();
        module.startScreenRecordWithFile(path, callback);
        // No activity is started for a result, so no consent dialog appears even though
        // screenCaptureIntent is now true.
        assertNull(shadowOf(host.activity).peekNextStartedActivityForResult());
        // The start completes asynchronously, so the test waits up to 2000 ms for its first
        // result.
        host.settle(() -> !callback.results.isEmpty(), 2000);
        assertEquals("onStart", callback.last().get("type"));
        // Without a title or text in the config, the notification shows the app's label and the default text.
        Notification notification = shadowOf(host.recordService).getLastForegroundNotification();
        assertEquals("Velrotor", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("正在后台运行", notification.extras.getString(Notification.EXTRA_TEXT));
        module.stopScreenRecord();
    }

    @Test
    public void refusalAndBadInputEndTheRecording() throws Exception {
        host.consent = false;
        // With consent refused, recording ends in onCancel, not onFailed.
        assertEquals("onCancel", host.call(c -> module.startScreenRecordWithFile("/sdcard/a.mp4", c), 1000).last().get("type"));
        // An empty path fails before any request is made, so no wait is given.
        JSONObject failed = host.call(c -> module.startScreenRecordWithFile("", c), 0).last();
        assertEquals("onFailed", failed.get("type"));
        assertEquals("path is null", failed.get("data"));
        assertFalse(module.isScreenRecording());
    }

    @Test
    @Config(shadows = ScreenRecordTest.RecorderThatCannotStart.class)
    public void aFailedSetupLetsTheServiceGo() throws Exception {
        String path = new File(host.app.getCacheDir(), "screen.mp4").getPath();
        // A grant that gives no projection fails before the recorder starts.
        HostSystem.Callback callback = new HostSystem.Callback();
        module.startScreenRecordWithFile(path, callback);
        ShadowActivity activity = shadowOf(host.activity);
        // The empty Intent holds none of the data a real consent result carries.
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        host.settle(() -> !callback.results.isEmpty(), 1000);
        assertEquals("onFailed", callback.last().get("type"));
        assertTrue(shadowOf(host.recordService).isForegroundStopped());
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        // After the failure the manager holds no recorder.
        assertNull(ReflectionHelpers.getField(ScreenRecordManager.getInstance(), "mediaRecorder"));

        // A recorder that cannot start fails the same way.
        assertEquals("onFailed", host.call(c -> module.startScreenRecordWithFile(path, c), 2000).last().get("type"));
        assertTrue(shadowOf(host.recordService).isForegroundStopped());
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        assertFalse(module.isScreenRecording());
    }

    @Implements(MediaRecorder.class)
    public static class RecorderThatCannotStart extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void start() {
            throw new IllegalStateException();
        }
    }

    @Test
    public void captureRunsUpToTheVirtualDisplay() throws Exception {
        host.consent = false;
        // With consent refused, both the capture without a path and the one with an empty path end
        // in onFailed, unlike recording, which reports onCancel.
        assertEquals("onFailed", host.call(module::takeScreenCapture, 1000).last().get("type"));
        assertEquals("onFailed", host.call(c -> module.takeScreenCaptureWithFile("", c), 0).last().get("type"));

        host.consent = true;
        HostSystem.Callback callback = new HostSystem.Callback();
        module.takeScreenCapture(callback);
        // Answers the consent dialog so the capture goes on to create its virtual display.
        host.answerDialogs();
        assertNotNull(mirror());
        // Robolectric's ImageReader hands no frame: the display is released and the capture fails.
        host.pass(200);
        assertNull(mirror());
        assertEquals("onFailed", callback.last().get("type"));
    }

    /**
     * Returns the display named "screen-mirror", which the capture creates, or null when none
     * exists.
     */
    private Display mirror() {
        for (Display display : host.app.getSystemService(DisplayManager.class).getDisplays()) {
            if ("screen-mirror".equals(display.getName())) {
                return display;
            }
        }
        return null;
    }

    /**
     * Collects the type of each callback result in arrival order.
     */
    private static java.util.List<Object> types(HostSystem.Callback callback) {
        java.util.List<Object> types = new java.util.ArrayList<>();
        for (Object result : callback.results) {
            types.add(((JSONObject) result).get("type"));
        }
        return types;
    }
}
