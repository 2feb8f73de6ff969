/*
 * Tracks whether the app is in the foreground and applies screen protection to chosen activity
 * classes, by listening to every activity's lifecycle once init has registered the callbacks with
 * the Application. A running count of started activities turns the first start into an
 * onBecomeActive broadcast and the last stop into onEnterBackground for all registered listeners.
 * Activities whose class name is in the configured list get FLAG_SECURE when created and have it
 * cleared when destroyed.
 */
package com.velrotor.screen.anti;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class ActivityLifecycleManager {
    private static ActivityLifecycleManager instance;

    public static ActivityLifecycleManager getInstance() {
        if (instance == null) {
            synchronized (ActivityLifecycleManager.class) {
                if (instance == null) {
                    instance = new ActivityLifecycleManager();
                }
            }
        }
        return instance;
    }

    public interface OnActivityLifecycleListener {
        void onBecomeActive();
        void onEnterBackground();
    }

    /**
     * Counts activities started and not yet stopped, and only the 0-to-1 and 1-to-0 transitions
     * notify listeners. Example: A starts (0 to 1, active), B starts (2), A stops (1), B stops (0,
     * background).
     */
    private int mActivityCount = 0;
    private List<OnActivityLifecycleListener> mListeners = new ArrayList<>();
    private ActivityLifecycleManager() {
    }

    private List<String> mAntiActivitys = new ArrayList<>();

    /**
     * Nothing is counted or flagged until this registers the callbacks; the app proxy calls it
     * when the application is created.
     */
    public void init(Application application) {
        application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }

    /**
     * Replaces rather than merges: the old list is cleared first, so null or an empty list turns
     * protection off for activities created afterwards.
     */
    public void setAntiActivityList(List<String> antiActivitys) {
        mAntiActivitys.clear();
        if (antiActivitys != null && antiActivitys.size() > 0) {
            mAntiActivitys.addAll(antiActivitys);
        }
    }

    /**
     * Duplicate registrations are ignored, so a listener is notified once per transition;
     * listeners run in registration order.
     */
    public void addActivityLifecycleListener(OnActivityLifecycleListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeActivityLifecycleListener(OnActivityLifecycleListener listener) {
        if (mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
    }

    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if (activity != null) {
                String actName = activity.getClass().getName();
                if (mAntiActivitys.contains(actName)) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Listeners are notified before the increment, so they see the transition while the
            // count still reads zero.
            if (mActivityCount == 0) {//应用进入前台
                for (OnActivityLifecycleListener listener : mListeners) {
                    listener.onBecomeActive();
                }
            }
            mActivityCount++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            mActivityCount--;
            if (mActivityCount == 0) {//应用进入后台
                for (OnActivityLifecycleListener listener : mListeners) {
                    listener.onEnterBackground();
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activity != null) {
                String actName = activity.getClass().getName();
                if (mAntiActivitys.contains(actName)) {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
            }
        }
    };
}
