/*
 * Bound service that lends its context to turn the user's permission result into a
 * MediaProjection. Clients reach the service instance itself through MyBinder and call it
 * directly, which works only within the same process.
 */
package cn.alralio.screenrecord;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IBinder;

public class ScreenRecordService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new MyBinder();
    }

    /**
     * Each call asks the system for a new projection from the given result code and Intent.
     */
    public MediaProjection getMediaProjection(int resultCode, Intent data) {
        MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        return projectionManager.getMediaProjection(resultCode, data);
    }

    public class MyBinder extends Binder {
        public ScreenRecordService getService() {
            return ScreenRecordService.this;
        }

    }
}
