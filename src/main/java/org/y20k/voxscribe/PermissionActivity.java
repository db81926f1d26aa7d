/*
 * Asks for the RECORD_AUDIO permission and closes itself if it is already granted. The launcher is
 * registered in the constructor, and the result callback receives the user's answer.
 */
package org.y20k.voxscribe;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

public final class PermissionActivity extends ComponentActivity {

    /* Main class variables */
    public final ActivityResultLauncher<String> permissionLauncher;


    public PermissionActivity() {
        // The user's answer closes the activity, granted or not.
        ActivityResultCallback<Boolean> callback = granted -> finish();
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), callback);
    }


    /* Overrides onCreate */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the saved state is non-null, so the permission request is not sent a
        // second time.
        if (savedInstanceState == null) {
            int audioStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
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
