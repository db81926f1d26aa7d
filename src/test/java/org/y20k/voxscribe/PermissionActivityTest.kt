/*
 * Tests PermissionActivity under Robolectric. The activity finishes at once when the microphone is
 * already granted. Otherwise it requests RECORD_AUDIO and finishes on the answer, even when the
 * answer is a denial.
 */
package org.y20k.voxscribe

import android.Manifest
import android.content.pm.PackageManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionActivityTest {

    @Test
    fun closesAtOnceWhenMicrophoneIsGranted() {
        // The grant comes before the activity is built, so it is already in place during setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertTrue(Robolectric.buildActivity(PermissionActivity::class.java).setup().get().isFinishing)
    }

    @Test
    fun asksForMicrophoneAndClosesOnTheAnswer() {
        val activity = Robolectric.buildActivity(PermissionActivity::class.java).setup().get()
        // The shadow keeps the last permission request, including its request code, which is
        // passed back in the answer below.
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions)
        assertFalse(activity.isFinishing)
        // The activity's result callback is deprecated, so calling it directly needs the warning
        // suppressed.
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(activity.isFinishing)
    }
}
