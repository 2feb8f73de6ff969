/*
 * Exercises VelrotorScreenModule's features other than recording: the record and file permission
 * checks and how checkPermission chains them, screenshots returned as Base64 or saved to a file,
 * copying files into the album, and FLAG_SECURE for the current activity and for activities listed
 * by class name. Album inserts are read back from HostSystem.Album's rows, uris and files lists,
 * and HostSystem's static overrides are cleared after every test.
 */
package com.velrotor.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import uni.UNI1CD26CALIVE.HostSystem;

@RunWith(RobolectricTestRunner.class)
public class VelrotorScreenModuleTest {
    private HostSystem host;
    private VelrotorScreenModule module;

    @Before
    public void setUp() throws Exception {
        host = HostSystem.start();
        module = host.plugin("velrotor-screen");
    }

    @After
    public void tearDown() {
        HostSystem.clearOverrides();
    }

    @Test
    public void recordPermissionFollowsTheUsersAnswer() throws Exception {
        // With no permission allowed, the check answers false, and the permissions requested are
        // exactly RECORD_AUDIO.
        JSONObject refused = host.call(module::checkRecordPermission, 1000).last();
        assertEquals(false, refused.get("result"));
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);

        host.allowed.add(Manifest.permission.RECORD_AUDIO);
        assertEquals(true, host.call(module::checkRecordPermission, 1000).last().get("result"));
    }

    @Test
    public void filePermissionFollowsAllFilesAccess() throws Exception {
        HostSystem.Callback callback = new HostSystem.Callback();
        module.checkFilePermission(callback);
        // Opening the settings page means the runtime is Android 11 or later, the branch
        // PermissionUtil takes there instead of a runtime dialog.
        Intent page = shadowOf(host.activity).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, page.getAction());
        assertEquals("package:" + host.app.getPackageName(), page.getDataString());
        // A result for another request code does not complete it.
        module.onActivityResult(4321, Activity.RESULT_OK, null);
        assertTrue(callback.results.isEmpty());

        // The result arrives once access is granted, without the test forwarding onActivityResult
        // itself.
        host.allFilesAccess = true;
        host.settle(() -> !callback.results.isEmpty(), 1000);
        assertEquals(true, callback.last().get("result"));
        // Now on, it completes at once, without the settings page.
        HostSystem.Callback again = new HostSystem.Callback();
        module.checkFilePermission(again);
        assertEquals(true, again.last().get("result"));
        assertNull(shadowOf(host.activity).peekNextStartedActivityForResult());
    }

    @Test
    public void checkPermissionAsksForFilesOnlyAfterRecording() throws Exception {
        // With recording refused, checkPermission answers false and never opens the file settings
        // page.
        assertEquals(false, host.call(module::checkPermission, 1000).last().get("result"));
        assertNull(shadowOf(host.activity).peekNextStartedActivityForResult());

        host.allowed.add(Manifest.permission.RECORD_AUDIO);
        HostSystem.Callback callback = host.call(module::checkPermission, 1000);
        // A single answer with keptAlive false: the recording grant is not reported on its own,
        // and the refused file permission ends the chain with its message.
        assertEquals(Collections.singletonList(false), callback.keptAlive);
        assertEquals(false, callback.last().get("result"));
        assertEquals("文件权限被拒绝", callback.last().get("msg"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenShotsCarryTheWindowsPixels() throws Exception {
        View content = new View(host.activity);
        content.setBackgroundColor(Color.rgb(30, 136, 229));
        host.activity.setContentView(content);
        host.settle(() -> true, 0);
        View window = host.activity.getWindow().getDecorView();

        byte[] jpeg = Base64.decode(host.call(module::takeScreenShot, 0).last().getString("data"), Base64.DEFAULT);
        Bitmap shot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The shot covers the whole decor view, so its size equals the window's.
        assertEquals(window.getWidth(), shot.getWidth());
        assertEquals(window.getHeight(), shot.getHeight());
        int pixel = shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2);
        // The Base64 shot is compared within 8 per channel, while the .png file below must match
        // the colour exactly.
        assertTrue(Math.abs(Color.blue(pixel) - 229) < 8 && Math.abs(Color.red(pixel) - 30) < 8);

        String path = new File(host.app.getCacheDir(), "shots/shot.png").getPath();
        // The saved path comes back as data, and the "shots" folder, which the test never creates,
        // is made on the way.
        assertEquals(path, host.call(callback -> module.takeScreenShotWithFile(path, callback), 0).last().get("data"));
        Bitmap saved = BitmapFactory.decodeFile(path);
        assertEquals(Color.rgb(30, 136, 229), saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2));

        assertEquals("onFailed", host.call(callback -> module.takeScreenShotWithFile("", callback), 0).last().get("type"));
    }

    @Test
    public void albumKeepsTheFilesBytes() throws Exception {
        File image = new File(host.app.getCacheDir(), "photo.JPG");
        File video = new File(host.app.getCacheDir(), "clip.mp4");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        Files.write(video.toPath(), new byte[]{4, 5, 6, 7});

        module.saveImageToAlbum(image.getPath());
        module.saveVideoToAlbum(video.getPath());
        module.saveVideoToAlbum(new File(host.app.getCacheDir(), "missing.mp4").getPath());
        module.saveImageToAlbum("");

        // The missing file and the empty path are skipped, leaving two rows.
        assertEquals(2, HostSystem.Album.rows.size());
        // The upper-case .JPG still maps to image/jpeg because the extension is lowercased before
        // the lookup.
        assertRow(0, MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString(), "photo.JPG", "image/jpeg", new byte[]{1, 2, 3});
        assertRow(1, MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString(), "clip.mp4", "video/mp4", new byte[]{4, 5, 6, 7});
    }

    /**
     * Checks one album insert: its collection URI, the name and MIME type columns, and the bytes
     * written to it.
     */
    private static void assertRow(int index, String collection, String name, String mimeType, byte[] bytes) throws Exception {
        ContentValues row = HostSystem.Album.rows.get(index);
        assertTrue(HostSystem.Album.uris.get(index).toString().startsWith(collection));
        assertEquals(name, row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(mimeType, row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertArrayEquals(bytes, Files.readAllBytes(HostSystem.Album.files.get(index).toPath()));
    }

    @Test
    public void antiCaptureSetsFlagSecure() {
        // Open and close toggle FLAG_SECURE on the activity that is already showing.
        module.openAntiRecordScreen();
        assertTrue(isSecure(host.activity));
        module.closeAntiRecordScreen();
        assertFalse(isSecure(host.activity));

        // Activities opened while their class name is in the list are secured; with the list
        // emptied, newly opened ones are not.
        module.setAntiActivityList(Collections.singletonList("io.dcloud.PandoraEntryActivity"));
        assertTrue(isSecure(host.openActivity()));
        module.setAntiActivityList(Collections.emptyList());
        assertFalse(isSecure(host.openActivity()));
    }

    /**
     * True when the window's layout flags include FLAG_SECURE.
     */
    private static boolean isSecure(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }
}
