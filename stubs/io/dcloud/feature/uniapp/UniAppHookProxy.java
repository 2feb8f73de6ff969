// Stand-in for the uni-app runtime, which no registry serves: only the members this project calls.
package io.dcloud.feature.uniapp;

import android.app.Application;

/**
 * The hooksClass of dcloud_uniplugins.json; the runtime calls it when the Application is created.
 */
public interface UniAppHookProxy {
    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}
