/*
 * Registers the activity lifecycle tracker with the application when the uni-app host creates the
 * main process; sub-process creation does nothing.
 */
package com.velrotor.screen;

import android.app.Application;

import com.velrotor.screen.anti.ActivityLifecycleManager;

import io.dcloud.feature.uniapp.UniAppHookProxy;

public class VelrotorScreenAppProxy implements UniAppHookProxy {
    @Override
    public void onCreate(Application application) {
        ActivityLifecycleManager.getInstance().init(application);
    }

    @Override
    public void onSubProcessCreate(Application application) {

    }
}
