/*
 * Replays a JSON array of steps against a started HostSystem and prints what comes back. Each step
 * may change the simulated user's answers, let looper time pass, open another page or call a
 * plug-in method. After every step, printEffects reports changes the host can see without a
 * callback: the secure-window flag, new album rows and the recording service's foreground
 * notification. call finds the @UniJSMethod by reflection, fills callback parameters with
 * recording callbacks and settles until each one has been answered. The fields remember what was
 * last printed, so only changes are reported.
 */
package uni.UNI1CD26CALIVE;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ContentValues;
import android.provider.MediaStore;
import android.view.WindowManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: plays the uni-app host on the calls file that -Dcalls names, and prints what the
 * plug-ins give back.
 * mvn -q test -Dtest=HostExample -Dcalls=calls.json
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class HostExample {
    /**
     * Created in run; every step and the final teardown go through it.
     */
    private HostSystem host;
    /**
     * Starts as the entry activity and is replaced by each newActivity step; printEffects reads
     * the window of whichever page is current.
     */
    private Activity shownActivity;
    /**
     * Null until the first printEffects, so the flag is always printed once.
     */
    private Boolean secure;
    /**
     * Counts the album rows already printed; rows at this index and beyond are new.
     */
    private int albumRows;
    /**
     * The last notification reported, compared by reference.
     */
    private Notification notification;

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null) {
            throw new IllegalArgumentException("name a calls file: -Dcalls=<file>");
        }
        host = HostSystem.start();
        shownActivity = host.activity;
        // The file is read as UTF-8 and parsed as an array, and each item must be a JSON object or
        // the cast fails.
        for (Object item : JSON.parseArray(new String(Files.readAllBytes(Paths.get(calls)), "UTF-8"))) {
            JSONObject step = (JSONObject) item;
            // Keys are handled in this fixed order within a step, so answers and waits set in a
            // step apply before that step's call; e.g. {"allow":[...],"call":"x.y"} grants before
            // calling.
            if (step.containsKey("allow")) {
                // Replaces the whole set: any permission not named in the latest allow is refused.
                host.allowed.clear();
                host.allowed.addAll(step.getJSONArray("allow").toJavaList(String.class));
            }
            if (step.containsKey("allFilesAccess")) {
                host.allFilesAccess = step.getBooleanValue("allFilesAccess");
            }
            if (step.containsKey("consent")) {
                host.consent = step.getBooleanValue("consent");
            }
            if (step.containsKey("wait")) {
                // Only looper time passes; no dialogs are answered during the wait.
                host.pass(step.getLongValue("wait"));
            }
            if (step.getBooleanValue("newActivity")) {
                shownActivity = host.openActivity();
                System.out.println("opened " + shownActivity.getClass().getName());
            }
            if (step.containsKey("call")) {
                // Args default to an empty array, so every non-callback parameter is then cast
                // from null.
                call(step.getString("call"), step.containsKey("args") ? step.getJSONArray("args") : new JSONArray());
            }
            printEffects();
        }
        // Runs the entry page through pause, stop and destroy so components get those calls, then
        // lets 300 ms pass for work they posted.
        host.controller.pause().stop().destroy();
        // done never holds, so the full 300 ms always passes.
        host.settle(() -> false, 300);
    }

    @After
    public void tearDown() {
        // The Compatibility overrides set during start are process-wide; clearing them keeps later
        // tests in the same JVM unaffected.
        HostSystem.clearOverrides();
    }

    /** Calls plugin.method as JS would: arguments converted to the parameter types, a callback for each callback. */
    private void call(String name, JSONArray args) throws Exception {
        // Splits at the last dot, so "a.b.c" calls method c of plug-in "a.b"; a name with no dot
        // throws StringIndexOutOfBoundsException here.
        String plugin = name.substring(0, name.lastIndexOf('.'));
        String methodName = name.substring(name.lastIndexOf('.') + 1);
        // An unregistered plug-in name gives null, which fails at getClass below.
        Object target = host.plugin(plugin);
        Method method = null;
        // Only public methods are seen; when several annotated methods share the name, the last
        // one listed wins.
        for (Method candidate : target.getClass().getMethods()) {
            if (candidate.getName().equals(methodName) && candidate.isAnnotationPresent(UniJSMethod.class)) {
                method = candidate;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("no @UniJSMethod " + name);
        }
        Type[] types = method.getGenericParameterTypes();
        Object[] values = new Object[types.length];
        List<HostSystem.Callback> callbacks = new ArrayList<>();
        int next = 0;
        // Args are consumed only by non-callback parameters, in order: for (JSONObject opts,
        // UniJSCallback cb, String id) with args [{...},"x"], opts gets args[0], cb a new Callback
        // and id args[1]. Missing args are cast from null and extra ones are ignored.
        for (int i = 0; i < types.length; i++) {
            if (types[i] == UniJSCallback.class) {
                HostSystem.Callback callback = new HostSystem.Callback(name);
                callbacks.add(callback);
                values[i] = callback;
            } else {
                values[i] = TypeUtils.cast(next < args.size() ? args.get(next) : null, types[i], ParserConfig.getGlobalInstance());
                next++;
            }
        }
        System.out.println("call " + name + args);
        // An exception thrown by the plug-in arrives wrapped in InvocationTargetException and ends
        // the run.
        Object returned = method.invoke(target, values);
        if (method.getReturnType() != void.class) {
            System.out.println(name + " returned " + returned);
        }
        // Settles until every callback has at least one result, for up to 3 s; with no callbacks
        // it just lets 300 ms pass.
        host.settle(() -> callbacks.stream().noneMatch(callback -> callback.results.isEmpty()), callbacks.isEmpty() ? 300 : 3000);
    }

    /** What the host can see of a call that gives nothing back. */
    private void printEffects() throws Exception {
        // Reads the current page's window flags, so after newActivity the new page's flag is the
        // one reported.
        boolean nowSecure = (shownActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
        if (secure == null || secure != nowSecure) {
            System.out.println("window FLAG_SECURE " + nowSecure);
            secure = nowSecure;
        }
        // The album rows are static and only grow until the provider is created again; rows and
        // files share an index.
        for (; albumRows < HostSystem.Album.rows.size(); albumRows++) {
            ContentValues row = HostSystem.Album.rows.get(albumRows);
            System.out.println("album row " + row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) + " "
                    + row.getAsString(MediaStore.MediaColumns.MIME_TYPE) + " "
                    + HostSystem.Album.files.get(albumRows).length() + " bytes");
        }
        // A stopped foreground service counts as having no notification, even if one was posted
        // last.
        Notification shown = shadowOf(host.recordService).isForegroundStopped()
                ? null : shadowOf(host.recordService).getLastForegroundNotification();
        if (shown != notification) {
            System.out.println(shown == null ? "foreground notification removed" : "foreground notification "
                    + shown.extras.getString(Notification.EXTRA_TITLE) + ": " + shown.extras.getString(Notification.EXTRA_TEXT));
            notification = shown;
        }
    }
}
