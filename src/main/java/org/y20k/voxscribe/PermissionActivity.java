/*
 * Asks for the RECORD_AUDIO permission and closes itself if it is already granted. The launcher is
 * registered in the constructor, and the result callback receives the user's answer.
 */
package org.y20k.voxscribe;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import unnamed.CompatUtils;
import unnamed.RegistryActivity;
import unnamed.ResultCallback;
import unnamed.ResultContract;
import unnamed.ResultLauncher;
import unnamed.ResultRegistry;

public final class PermissionActivity extends RegistryActivity {

    public static final int NO_VALUE = 0;


    /* Main class variables */
    public final ResultLauncher permissionLauncher;


    public PermissionActivity() {
        ResultContract contract = new ResultContract((byte) 2);
        ResultCallback callback = new ResultCallback(this, (byte) 3);
        ResultRegistry registry = this.resultRegistry;
        // Each instance takes the next counter value, so registration keys differ, for example
        // activity_rq#0 and then activity_rq#1.
        permissionLauncher = registry.register("activity_rq#" + requestCounter.getAndIncrement(), this, contract, callback);
    }


    /* Overrides onCreate */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the saved state is non-null, so the permission request is not sent a
        // second time.
        if (savedInstanceState == null) {
            int audioStatus = CompatUtils.checkPermission(this, Manifest.permission.RECORD_AUDIO);
            if (audioStatus == PackageManager.PERMISSION_GRANTED) {
                // If the permission is already granted, there is nothing to ask, so the activity
                // closes at once.
                finish();
            } else {
                permissionLauncher.launch(Manifest.permission.RECORD_AUDIO);
            }
        }
    }


}
