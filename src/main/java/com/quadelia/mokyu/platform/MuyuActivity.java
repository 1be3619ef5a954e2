/*
 * The activity that the Android host launches. It hands its permission answers and its end on to
 * MuyuScreenshotBridge; the native engine calls start and cancel.
 */
package com.quadelia.mokyu.platform;

import android.app.Activity;

public class MuyuActivity extends Activity {

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        MuyuScreenshotBridge.permissions(this, request, permissions, results);
    }

    @Override
    protected void onDestroy() {
        MuyuScreenshotBridge.destroyed(this);
        super.onDestroy();
    }
}
