/*
 * Builds the foreground notification shown while recording, reading optional settings from the
 * recording config: channel lights and badge, small and large icons as file paths or Base64
 * images, and title and text. On Android O and later, a channel whose id is the package name is
 * created once per process, and the NotificationManager is cached in static fields.
 * buildNotification returns null instead of throwing when any step fails. The two getters supply
 * defaults for absent keys.
 */
package cn.alralio.screenrecord.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;

public class NotificationUtil {
    /**
     * notification id
     */
    public final static int NOTIFY_ID = 2023;
    private static final String NOTIFICATION_CHANNEL_NAME = "BackgroundMediaProjection";
    /**
     * Set after the first channel is created; later calls skip creation, so lights and badge
     * settings in later configs have no effect within the process.
     */
    private static boolean isCreatedChannel = false;
    private static NotificationManager notificationManager = null;

    public static Notification buildNotification(Context context, JSONObject config) {
        Notification notification = null;
        try {
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (notificationManager == null) {
                    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                }
                String channelId = context.getPackageName();
                if (!isCreatedChannel) {
                    NotificationChannel channel = new NotificationChannel(channelId, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                    channel.enableLights(NotificationUtil.getBooleanValue(config, "enableLights", true));
                    String lightColor = NotificationUtil.getString(config, "lightColor", "#0000FF");
                    // Color.parseColor throws on a string that is neither a valid hex color nor a
                    // known color name; the outer catch then turns that into a null notification.
                    channel.setLightColor(Color.parseColor(lightColor));
                    channel.setShowBadge(NotificationUtil.getBooleanValue(config, "showBadge", true));
                    notificationManager.createNotificationChannel(channel);
                    isCreatedChannel = true;
                }
                builder = new Notification.Builder(context, channelId);
            } else {
                builder = new Notification.Builder(context);
            }
            String appName = "应用";
            PackageInfo packageInfo;
            // Stays 0 if the package lookup fails; the small icon is then set from resource id 0.
            int resourceId = 0;
            try {
                packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                resourceId = packageInfo.applicationInfo.icon;
                // labelRes is 0 when the app label is a literal string; getString(0) then throws,
                // and appName keeps its fallback.
                int stringId = packageInfo.applicationInfo.labelRes;
                appName = context.getResources().getString(stringId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // config must be non-null here. A small-icon file path wins over a Base64 small icon,
            // and a Base64 value that does not decode falls back to the app icon.
            if (config.containsKey("smallIconPath")) {
                String smallIconPath = config.getString("smallIconPath");
                Icon smallIcon = Icon.createWithFilePath(smallIconPath);
                builder.setSmallIcon(smallIcon);
            } else if (config.containsKey("smallIcon")) {
                String smallIconBase64 = config.getString("smallIcon");
                Bitmap smallIconBitmap = ConvertUtil.convertToBitmap(smallIconBase64);
                if (smallIconBitmap != null) {
                    builder.setSmallIcon(Icon.createWithBitmap(smallIconBitmap));
                } else {
                    builder.setSmallIcon(resourceId);
                }
            } else {
                builder.setSmallIcon(resourceId);
            }
            // A largeIcon that does not decode is skipped, leaving the notification without a
            // large icon.
            if (config.containsKey("largeIcon")) {
                String largeIconBase64 = config.getString("largeIcon");
                Bitmap largeIconBitmap = ConvertUtil.convertToBitmap(largeIconBase64);
                if (largeIconBitmap != null) {
                    builder.setLargeIcon(largeIconBitmap);
                }
            }
            // The title defaults to the app name resolved above.
            String contentTitle = NotificationUtil.getString(config, "contentTitle", appName);
            String contentText = NotificationUtil.getString(config, "contentText", "正在后台运行");
            builder.setContentTitle(contentTitle);
            builder.setContentText(contentText);
            builder.setWhen(System.currentTimeMillis());
            // The target activity is looked up by class name at run time; if that class is absent,
            // Class.forName throws and the catch returns a null notification.
            Intent intent = new Intent(context, Class.forName("io.dcloud.PandoraEntryActivity"));
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            builder.setContentIntent(pendingIntent);
            notification = builder.build();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return notification;
    }

    /**
     * Same label lookup as buildNotification, but it returns an empty string on any failure.
     */
    public static String getAppName(Context context) {
        String appName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int stringId = packageInfo.applicationInfo.labelRes;
            appName = context.getResources().getString(stringId);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return appName;
    }

    /**
     * Defaults apply only to a null object or an absent key; a key that is present but holds null
     * reads as false.
     */
    public static boolean getBooleanValue(JSONObject jsonObject, String key, boolean defaultValue) {
        if (jsonObject != null && jsonObject.containsKey(key)) {
            return jsonObject.getBooleanValue(key);
        }
        return defaultValue;
    }

    /**
     * A key that is present but holds null returns null, not the default; non-string values come
     * back in their string form.
     */
    public static String getString(JSONObject jsonObject, String key, String defaultValue) {
        if (jsonObject != null && jsonObject.containsKey(key)) {
            return jsonObject.getString(key);
        }
        return defaultValue;
    }
}
