package com.talbemex.Verifier

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as a person would (MainActivity, the launcher) and writes what it shows as PNGs:
 * mvn -B test -Dtest=ScreenshotTest [-Dscreenshot.dir=DIR] (default target/screenshots), and with
 * -Dbuild.type=espresso -Dpayloads=P1,P2 the Verify screen after each typed payload (usage reports accepted).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ScreenshotTest {
    @Before
    fun setUp() = resetAppSingletons()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        connectValidatedNetwork(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleMain()
        val root = activity.window.decorView
        assertTrue("start screenshot is blank", save(root, "start") > 1)
        // -Dpayloads=P1,P2,... (with -Dbuild.type=espresso): goes on as a person would, past onboarding
        // (accepting usage reports), then types each payload into Verify's input and presses submit, and
        // waits for the telemetry upload of each stored code to end.
        val payloads = System.getProperty("payloads")?.split(',') ?: return
        clickCompose(root, "Continue")
        clickCompose(root, "Accept")
        payloads.forEachIndexed { i, payload ->
            activity.findViewById<EditText>(R.id.espressoInputPayload).setText(payload)
            activity.findViewById<View>(R.id.espressoSubmitPayload).performClick()
            repeat(20) { idleMain(); Thread.sleep(50) }
            save(root, "verify-${i + 1}")
        }
        val telemetry = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("telemetry").get() }
        repeat(400) { if (telemetry().all { it.state.isFinished }) return; idleMain(); Thread.sleep(25) }
        throw AssertionError("the telemetry work did not end: ${telemetry()}")
    }

    /** Draws the view into a bitmap, writes a PNG, returns the number of distinct colours. */
    private fun save(root: View, name: String): Int {
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val dir = File(System.getProperty("screenshot.dir", "target/screenshots")).apply { mkdirs() }
        val file = File(dir, "$name.png")
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val colours = HashSet<Int>()
        for (y in 0 until bmp.height step 4) for (x in 0 until bmp.width step 4) colours += bmp.getPixel(x, y)
        println("screenshot ${file.absolutePath} ${bmp.width}x${bmp.height}")
        return colours.size
    }
}
