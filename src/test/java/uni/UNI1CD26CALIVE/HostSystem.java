/*
 * Builds a simulated Android host for uni-app plug-ins on Robolectric and plays the system and the
 * user around them. start prepares storage, a resolvable screen-capture dialog, the recording
 * service's binding, two cameras, two encoders and a MediaStore provider. It then runs the
 * registered hooks, builds the entry activity and creates each registered module and component.
 * After that, settle drives the main looper, and on each round answerDialogs answers permission
 * requests and result-started pages using allowed, consent and allFilesAccess, which callers may
 * change between calls. Callback records what plug-ins send back, and Album keeps inserted media
 * rows and files in static lists.
 */
package uni.UNI1CD26CALIVE;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AppOpsManager;
import android.app.Application;
import android.compat.Compatibility;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.ViewGroup;

import cn.alralio.screenrecord.ScreenRecordService;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.PandoraEntryActivity;
import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The host's part, shared by the example and the tests: the uni-app runtime's start as the stand-in
 * in stubs/ allows it, and what the system and the user do, played with Robolectric's shadows.
 */
public class HostSystem {
    /** MediaProjection's rule that a callback is registered before capture; targets below 34 are spared it. */
    private static final long MEDIA_PROJECTION_CALLBACK_RULE = 269849258L;
    /**
     * Each camera offers these for each of three output formats, largest first, so every camera
     * lists 12 size entries.
     */
    public static final Size[] JPEG_SIZES = {new Size(4032, 3024), new Size(1920, 1080), new Size(1280, 720), new Size(640, 480)};

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set once by start; answerDialogs reads requests and started pages only from this activity.
     */
    public PandoraEntryActivity activity;
    /** Drives the entry activity's lifecycle, as the system would. */
    public ActivityController<PandoraEntryActivity> controller;
    /** The plug-ins of dcloud_uniplugins.json by name: modules and components. */
    public final Map<String, Object> plugins = new LinkedHashMap<>();
    /**
     * Created in playSystem, and its onBind result is what bindService hands out; its shadow shows
     * the foreground notification.
     */
    public ScreenRecordService recordService;
    /** Permissions the user allows when asked; the others are refused. */
    public final Set<String> allowed = new HashSet<>();
    /** The user's answer to the screen-capture dialog. */
    public boolean consent = true;
    /** What the user leaves all-files access at on its settings page. */
    public boolean allFilesAccess = false;
    /**
     * The last permission request that was answered. The shadow keeps returning its latest
     * request, and this reference stops that request being answered again on every round.
     */
    private ShadowActivity.PermissionsRequest answered;

    /** Starts the host as the runtime does: hook, entry activity, then the registered plug-ins. */
    public static HostSystem start() throws Exception {
        HostSystem host = new HostSystem();
        // The system pieces go in first, so hooks, the activity and plug-ins find the cameras,
        // encoders, provider and service binding already in place.
        host.playSystem();
        JSONObject registration;
        try (InputStream in = host.app.getAssets().open("dcloud_uniplugins.json")) {
            registration = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Each nativePlugins entry may name a hooksClass and lists plugins; the list is walked
        // twice.
        List<JSONObject> entries = registration.getJSONArray("nativePlugins").toJavaList(JSONObject.class);
        for (JSONObject entry : entries) {
            // All hooks run with the Application before the activity exists, as they would at
            // application start.
            if (entry.containsKey("hooksClass")) {
                ((UniAppHookProxy) Class.forName(entry.getString("hooksClass")).getConstructor().newInstance()).onCreate(host.app);
            }
        }
        // setup() takes the activity through create, start and resume, so the plug-ins added below
        // join a page that is already resumed.
        host.controller = Robolectric.buildActivity(PandoraEntryActivity.class).setup();
        host.activity = host.controller.get();
        for (JSONObject entry : entries) {
            for (JSONObject plugin : entry.getJSONArray("plugins").toJavaList(JSONObject.class)) {
                Class<?> type = Class.forName(plugin.getString("class"));
                Object instance;
                // Any type other than "module" is treated as a component, which needs the
                // three-argument constructor and gets a null parent and null data.
                if ("module".equals(plugin.getString("type"))) {
                    UniModule module = (UniModule) type.getConstructor().newInstance();
                    // addModule also gives the module this instance, through which it reaches the
                    // activity's context.
                    host.activity.getUniSDKInstance().addModule(module);
                    instance = module;
                } else {
                    UniComponent<?> component = (UniComponent<?>) type.getConstructor(UniSDKInstance.class,
                            AbsVContainer.class, AbsComponentData.class).newInstance(host.activity.getUniSDKInstance(), null, null);
                    // Asking for the host view creates it, and the view is added over the whole
                    // content area.
                    host.activity.addContentView(component.getHostView(), new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    instance = component;
                }
                // A repeated name replaces the earlier instance under that key.
                host.plugins.put(plugin.getString("name"), instance);
            }
        }
        // A single round with no wait flushes what the plug-ins posted while they were being
        // created.
        host.settle(() -> true, 0);
        return host;
    }

    @SuppressWarnings("unchecked")
    public <T> T plugin(String name) {
        // Null for an unknown name; a wrong T fails with ClassCastException where the result is
        // assigned.
        return (T) plugins.get(name);
    }

    public PandoraEntryActivity openActivity() {
        // The new page has its own empty UniSDKInstance with no plug-ins, and its controller is
        // not kept.
        return Robolectric.buildActivity(PandoraEntryActivity.class).setup().get();
    }

    /** Lets the main looper run, and real time pass for the camera's threads, until done or maxMillis. */
    public void settle(BooleanSupplier done, long maxMillis) throws InterruptedException {
        // A wall-clock deadline: the loop runs at least once even when maxMillis is 0, then stops
        // once done holds or the time is up.
        long end = System.currentTimeMillis() + maxMillis;
        do {
            answerDialogs();
            // Looper time moves 10 ms per round while the sleep below lets real time pass, so
            // posted delays and work on other threads advance roughly together.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) {
                break;
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        // Runs whatever is already due before returning, including work posted during the last
        // check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls a plug-in method with a new callback, and settles until it is answered or maxMillis. */
    public Callback call(Consumer<Callback> method, long maxMillis) throws InterruptedException {
        // It has no name, so its answers are not printed.
        Callback callback = new Callback();
        method.accept(callback);
        // Returns even if the callback was never answered, in which case results is empty.
        settle(() -> !callback.results.isEmpty(), maxMillis);
        return callback;
    }

    /** Lets ms pass on the main looper. */
    public void pass(long ms) {
        // Only looper time moves: no dialogs are answered and no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void setAllFilesAccess(boolean on) {
        // Off maps to MODE_IGNORED and on to MODE_ALLOWED, for this app's uid and package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), on ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /** Answers what the code asked of the user: permission requests, then started pages and dialogs. */
    public void answerDialogs() {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            // Entries start at 0, which is PERMISSION_GRANTED, so only the refused ones are set.
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                String permission = request.requestedPermissions[i];
                if (allowed.contains(permission)) {
                    // Granting or denying on the application keeps later permission checks in line
                    // with this answer.
                    shadowOf(app).grantPermissions(permission);
                } else {
                    shadowOf(app).denyPermissions(permission);
                    results[i] = PackageManager.PERMISSION_DENIED;
                }
            }
            // The result is delivered straight to the activity, which hands it on to every module.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        ShadowActivity.IntentForResult started;
        // Drains every page started for a result since the last round and answers each in order.
        while ((started = shadow.getNextStartedActivityForResult()) != null) {
            Intent intent = started.intent;
            if (Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION.equals(intent.getAction())) {
                // The settings page returns RESULT_CANCELED either way, so the result carries no
                // answer; only the app op reflects allFilesAccess.
                setAllFilesAccess(allFilesAccess);
                shadow.receiveResult(intent, Activity.RESULT_CANCELED, null);
            } else if (consent) {
                // Each allowed capture gets a new token under EXTRA_MEDIA_PROJECTION.
                Intent token = new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Projection().asBinder());
                shadow.receiveResult(intent, Activity.RESULT_OK, token);
            } else {
                shadow.receiveResult(intent, Activity.RESULT_CANCELED, null);
            }
        }
    }

    private void playSystem() {
        ShadowEnvironment.addExternalDir("storage");
        // Access starts refused until a settings-page answer changes it.
        setAllFilesAccess(false);
        // The screen-capture dialog resolves.
        Intent capture = app.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent();
        // Registers an activity for the capture intent's component so that starting the intent
        // resolves.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(capture.getComponent());
        // ScreenRecordService binds with its own binder.
        recordService = Robolectric.buildService(ScreenRecordService.class).create().get();
        Intent bind = new Intent(app, ScreenRecordService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, ScreenRecordService.class), recordService.onBind(bind));
        // The manifest targets 30, where MediaProjection does not ask for a callback.
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.emptySet(), Collections.singleton(MEDIA_PROJECTION_CALLBACK_RULE)));
        // Both cameras have the same characteristics and differ only in facing.
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK);
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT);
        addEncoder("video/avc");
        addEncoder("audio/mp4a-latm");
        // MediaStore inserts and openFile calls for this authority go to Album; creating it clears
        // its static lists, so each start begins with an empty album.
        Robolectric.setupContentProvider(Album.class, MediaStore.AUTHORITY);
    }

    public static void clearOverrides() {
        // Called after each test, because the override set in playSystem outlives the host.
        Compatibility.clearOverrides();
    }

    private void addCamera(String id, int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : JPEG_SIZES) {
            sizes.addOutputSize(0x21, size).addOutputSize(0x22, size).addOutputSize(35, size);
        }
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        // The orientation in degrees, reported by both cameras.
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[]{0, 1, 2, 3});
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{0, 1, 3, 4});
        shadow.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[]{0, 1});
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-2, 2));
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 1));
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        // Registered with the camera manager under the given id.
        shadowOf(app.getSystemService(CameraManager.class)).addCamera(id, characteristics);
    }

    private static void addEncoder(String mime) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        // The MIME prefix chooses between the video and audio profiles below.
        boolean video = mime.startsWith("video/");
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = video ? MediaCodecInfo.CodecProfileLevel.AVCProfileHigh : MediaCodecInfo.CodecProfileLevel.AACObjectLC;
        // Audio gets level 0.
        level.level = video ? MediaCodecInfo.CodecProfileLevel.AVCLevel52 : 0;
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setIsEncoder(true).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level});
        if (video) {
            // Only the video encoder advertises surface input.
            capabilities.setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface});
        }
        // The codec is named "encoder." plus the MIME type, e.g. "encoder.video/avc".
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("encoder." + mime)
                .setIsEncoder(true).setCapabilities(capabilities.build()).build());
    }

    /** A JS callback that keeps what it is called with, and prints it when it has a name. */
    public static class Callback implements UniJSCallback {
        /**
         * Every argument, in call order; keptAlive holds the matching flag at the same index.
         */
        public final List<Object> results = new ArrayList<>();
        public final List<Boolean> keptAlive = new ArrayList<>();
        /**
         * Null for callbacks made through call, which print nothing.
         */
        private final String name;

        public Callback() {
            this(null);
        }

        public Callback(String name) {
            this.name = name;
        }

        @Override
        public void invoke(Object data) {
            called(data, false);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            called(data, true);
        }

        private void called(Object data, boolean keepAlive) {
            // Both lists grow together so their indexes stay matched.
            results.add(data);
            keptAlive.add(keepAlive);
            if (name != null) {
                System.out.println(name + " callback" + (keepAlive ? " (kept alive) " : " ") + data);
            }
        }

        public JSONObject last() {
            // Throws when nothing has arrived yet, and throws ClassCastException if the last
            // result is not a JSONObject.
            return (JSONObject) results.get(results.size() - 1);
        }
    }

    /** The album: MediaStore keeping each inserted row and the bytes written to it. */
    public static class Album extends ContentProvider {
        /**
         * Static so the example and the tests can read them without the provider instance; entries
         * of rows, files and uris share an index.
         */
        public static final List<ContentValues> rows = new ArrayList<>();
        public static final List<File> files = new ArrayList<>();
        public static final List<Uri> uris = new ArrayList<>();

        @Override
        public boolean onCreate() {
            rows.clear();
            files.clear();
            uris.clear();
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // A copy, so later changes the caller makes to values do not show in the row.
            rows.add(new ContentValues(values));
            // File names count from 1 while ids count from 0, so the first insert stores album-1
            // under id 0.
            files.add(new File(getContext().getCacheDir(), "album-" + rows.size()));
            uris.add(ContentUris.withAppendedId(uri, rows.size() - 1));
            return uris.get(rows.size() - 1);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The id is an index into files, so id 0 opens album-1; an id beyond the list throws
            // IndexOutOfBoundsException, and the mode string is converted by parseMode.
            return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // No queries are answered; callers get null.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Nothing is deleted or updated; both methods report 0 rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** The token that the screen-capture dialog returns when the user allows it. */
    private static class Projection extends IMediaProjection.Stub {
        /**
         * -1 until setTaskId is called.
         */
        private int taskId = -1;
        private ActivityOptions.LaunchCookie cookie;

        /**
         * Callbacks are accepted and dropped, so nothing is ever reported back through them.
         */
        @Override public void start(IMediaProjectionCallback callback) {}
        @Override public void stop() {}
        @Override public boolean canProjectAudio() { return false; }
        /**
         * Video only: audio and secure video are refused.
         */
        @Override public boolean canProjectVideo() { return true; }
        @Override public boolean canProjectSecureVideo() { return false; }
        /**
         * Flags pass through unchanged.
         */
        @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
        @Override public void registerCallback(IMediaProjectionCallback callback) {}
        @Override public void unregisterCallback(IMediaProjectionCallback callback) {}
        @Override public ActivityOptions.LaunchCookie getLaunchCookie() { return cookie; }
        @Override public int getTaskId() { return taskId; }
        @Override public void setLaunchCookie(ActivityOptions.LaunchCookie launchCookie) { cookie = launchCookie; }
        @Override public void setTaskId(int id) { taskId = id; }
        /**
         * Always valid, so the token never ends a capture on its own.
         */
        @Override public boolean isValid() { return true; }
        @Override public void notifyVirtualDisplayCreated(int displayId) {}
    }
}
