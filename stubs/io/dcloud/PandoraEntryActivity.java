// Stand-in for the uni-app runtime, which no registry serves: the host app's entry activity.
package io.dcloud;

import android.content.Intent;

import androidx.activity.ComponentActivity;

import io.dcloud.feature.uniapp.UniSDKInstance;

/**
 * The host's page: a LifecycleOwner that hands its results and lifecycle on to the modules and
 * components of its UniSDKInstance.
 */
public class PandoraEntryActivity extends ComponentActivity {
    private final UniSDKInstance mUniSDKInstance = new UniSDKInstance(this);

    public UniSDKInstance getUniSDKInstance() {
        return mUniSDKInstance;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mUniSDKInstance.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mUniSDKInstance.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUniSDKInstance.onActivityResume();
    }

    @Override
    protected void onPause() {
        mUniSDKInstance.onActivityPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mUniSDKInstance.onActivityDestroy();
        super.onDestroy();
    }
}
