// Stand-in for the uni-app runtime, which no registry serves: only the members this project calls.
package io.dcloud.feature.uniapp;

import android.content.Context;
import android.content.Intent;

import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the host: its Context, and the modules and components that the host created for it.
 * The host's activity hands its results and lifecycle on to them through this instance.
 */
public class UniSDKInstance {
    private final Context mContext;
    private final List<UniModule> mModules = new ArrayList<>();
    private final List<UniComponent<?>> mComponents = new ArrayList<>();

    public UniSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void addModule(UniModule module) {
        module.mUniSDKInstance = this;
        mModules.add(module);
    }

    public void addComponent(UniComponent<?> component) {
        mComponents.add(component);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (UniModule module : mModules) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (UniModule module : mModules) {
            module.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onActivityResume() {
        for (UniComponent<?> component : mComponents) {
            component.onActivityResume();
        }
    }

    public void onActivityPause() {
        for (UniComponent<?> component : mComponents) {
            component.onActivityPause();
        }
    }

    public void onActivityDestroy() {
        for (UniComponent<?> component : mComponents) {
            component.onActivityDestroy();
        }
    }
}
