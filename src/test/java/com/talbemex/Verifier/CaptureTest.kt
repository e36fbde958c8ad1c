package com.talbemex.Verifier

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.net.Uri
import android.provider.Settings
import android.view.View
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.talbemex.Verifier.util.YuvHelper
import com.talbemex.Verifier.data.sharedprefs.SharedPrefsStorage
import com.talbemex.capture.camera.AlertDialogActivity
import com.talbemex.capture.camera.ImagePlane
import com.talbemex.dms.readers.ImageFrame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CaptureTest {
    @Before
    fun setUp() = resetAppSingletons()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Starts the app past onboarding, on the Verify screen (a CaptureReaderFragment). */
    private fun launch(block: (MainActivity) -> Unit) {
        SharedPrefsStorage.getInstance(app).setOnboardVersion(MainActivity.ONBOARD_VERSION)
        ActivityScenario.launch(MainActivity::class.java).use { it.onActivity { activity -> idleMain(); block(activity) } }
    }

    @Test
    fun cameraDeniedShowsTheNoCameraLayoutWhoseButtonOpensTheAppSettings() = launch { activity ->
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idleMain()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.no_camera_layout).visibility)

        val settings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", app.packageName, null))
        shadowOf(app.packageManager).addResolveInfoForIntent(settings, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "AppDetails" }
        })
        activity.findViewById<View>(R.id.system_settings_button).performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(settings.action, started.action)
        assertEquals(settings.data, started.data)
    }

    @Test
    fun cameraGrantedBuildsTheCameraPathWhichReportsTheMissingCamera() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        launch { activity ->
            assertEquals(View.GONE, activity.findViewById<View>(R.id.no_camera_layout).visibility)
            // There is no camera device here: the helper's start ends in its error report.
            var started: Intent? = null
            val deadline = System.currentTimeMillis() + 10_000
            while (started == null && System.currentTimeMillis() < deadline) {
                idleMain()
                started = shadowOf(app).nextStartedActivity
                Thread.sleep(20)
            }
            assertEquals(AlertDialogActivity::class.java.name, started?.component?.className)
        }
    }
    /** An NV21 frame: left half pure red, right half mid grey. */
    private fun frame(w: Int, h: Int): ImageFrame {
        val nv21 = ByteArray(w * h * 3 / 2)
        for (y in 0 until h) for (x in 0 until w) nv21[y * w + x] = (if (x < w / 2) 81 else 128).toByte()
        for (y in 0 until h / 2) for (x in 0 until w step 2) {
            val (v, u) = if (x < w / 2) 240 to 90 else 128 to 128
            nv21[w * h + y * w + x] = v.toByte()
            nv21[w * h + y * w + x + 1] = u.toByte()
        }
        return ImageFrame(w, h, arrayOf(ImagePlane(ByteBuffer.wrap(nv21))))
    }

    @Test
    fun yuvFrameBecomesScaledRotatedBitmap() {
        val helper = YuvHelper(ApplicationProvider.getApplicationContext())
        // 1100 px wide: (1100 + 1) / 550 = 2, so the frame is scaled by 1/3; 90 degrees swaps the sides.
        val bitmap = helper.yuvFrameToBitmap(frame(1100, 600), 90)
        assertEquals(200, bitmap.width)
        assertTrue(bitmap.height in 365..368)
        val red = bitmap.getPixel(100, 40)
        val grey = bitmap.getPixel(100, 320)
        assertTrue(Color.red(red) > 200 && Color.green(red) < 60 && Color.blue(red) < 60)
        assertTrue(Color.red(grey) in 110..150 && Math.abs(Color.red(grey) - Color.blue(grey)) < 10)
    }
}
