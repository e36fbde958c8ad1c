/*
 * Drives the capture stack under Robolectric: the main activity's camera permission flow,
 * conversion of an NV21 frame to a rotated bitmap, the Camera2 wrapper over a shadow camera, and
 * re-initialization of the audio service. Asynchronous results are awaited by polling, with short
 * sleeps and the main looper drained on each pass, until a deadline passes. withCamera2 grants the
 * permission, declares a camera feature, adds a shadow back camera and builds a helper. It then
 * waits for the helper's setup to log, and afterwards stops the wrapper and clears the SDK context
 * and wrapper statics by reflection.
 */
package com.talbemex.Verifier

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Point
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.StreamConfiguration
import android.net.Uri
import android.provider.Settings
import android.util.Size
import android.view.Surface
import android.view.View
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.talbemex.Verifier.util.YuvHelper
import com.talbemex.Verifier.data.sharedprefs.SharedPrefsStorage
import com.talbemex.capture.audio.AudioService
import com.talbemex.capture.camera.AlertDialogActivity
import com.talbemex.capture.camera.Camera2Wrapper
import com.talbemex.capture.camera.CameraConfigurationListener
import com.talbemex.capture.camera.CameraHelper
import com.talbemex.capture.camera.CameraWrapperBase
import com.talbemex.capture.camera.ImagePlane
import com.talbemex.dms.internal.SdkInitProvider
import com.talbemex.dms.readers.ImageFrame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.LockSupport

/**
 * Native graphics mode gives bitmaps real pixel data, which the colour checks on the converted
 * bitmap read.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CaptureTest {
    @Before
    fun setUp() = resetAppSingletons()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Starts the app past onboarding, on the Verify screen (a CaptureReaderFragment). */
    private fun launch(block: (MainActivity) -> Unit) {
        // The onboard version is stored before the scenario starts, so the activity created by the
        // launch already finds it.
        SharedPrefsStorage.getInstance(app).setOnboardVersion(MainActivity.ONBOARD_VERSION)
        // The block runs on the main thread after idleMain, and use closes the scenario even when
        // an assertion in the block throws.
        ActivityScenario.launch(MainActivity::class.java).use { it.onActivity { activity -> idleMain(); block(activity) } }
    }

    @Test
    fun cameraDeniedShowsTheNoCameraLayoutWhoseButtonOpensTheAppSettings() = launch { activity ->
        val request = shadowOf(activity).lastRequestedPermission
        // The last permission request must be for the camera alone; its request code is reused
        // below to answer it.
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // Answering that request with a denial stands in for the user declining; idleMain lets the
        // resulting view changes run before the visibility check.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idleMain()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.no_camera_layout).visibility)

        val settings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", app.packageName, null))
        // Registering an activity for the settings intent lets the shadow package manager resolve
        // it when the button starts it.
        shadowOf(app.packageManager).addResolveInfoForIntent(settings, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "AppDetails" }
        })
        activity.findViewById<View>(R.id.system_settings_button).performClick()
        // nextStartedActivity is null if the click started nothing, and the dereference below then
        // throws.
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
            // The error report arrives asynchronously, so the loop drains the main looper, takes
            // any started intent and sleeps 20 ms, for up to 10 seconds; on timeout started stays
            // null and the assertion fails.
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
        // NV21 holds w*h luma bytes and then w*h/2 bytes of interleaved chroma: for 1100x600 that
        // is 660000 + 330000 = 990000 bytes.
        val nv21 = ByteArray(w * h * 3 / 2)
        for (y in 0 until h) for (x in 0 until w) nv21[y * w + x] = (if (x < w / 2) 81 else 128).toByte()
        // Each of the h/2 chroma rows is w bytes holding w/2 V,U pairs, so stepping x by 2 lands
        // on the first byte of each pair.
        for (y in 0 until h / 2) for (x in 0 until w step 2) {
            // V comes first in NV21; 240 and 90 over luma 81 make the red half, and 128 and 128
            // are neutral chroma for the grey half.
            val (v, u) = if (x < w / 2) 240 to 90 else 128 to 128
            nv21[w * h + y * w + x] = v.toByte()
            nv21[w * h + y * w + x + 1] = u.toByte()
        }
        // The whole frame is one plane with row stride 0 and pixel stride 1, the defaults of the
        // ByteBuffer constructor.
        return ImageFrame(w, h, arrayOf(ImagePlane(ByteBuffer.wrap(nv21))))
    }

    @Test
    fun yuvFrameBecomesScaledRotatedBitmap() {
        val helper = YuvHelper(ApplicationProvider.getApplicationContext())
        // 1100 px wide: (1100 + 1) / 550 = 2, so the frame is scaled by 1/3; 90 degrees swaps the sides.
        val bitmap = helper.yuvFrameToBitmap(frame(1100, 600), 90)
        // After the 90 degree turn the width comes from the frame height, 600 / 3 = 200, and the
        // height from 1100 / 3, about 366.7, so a range allows for rounding.
        assertEquals(200, bitmap.width)
        assertTrue(bitmap.height in 365..368)
        val red = bitmap.getPixel(100, 40)
        val grey = bitmap.getPixel(100, 320)
        // Loose bounds allow for the YUV to RGB conversion and scaling; grey is checked only by a
        // middling red channel close to blue.
        assertTrue(Color.red(red) > 200 && Color.green(red) < 60 && Color.blue(red) < 60)
        assertTrue(Color.red(grey) in 110..150 && Math.abs(Color.red(grey) - Color.blue(grey)) < 10)
    }

    /**
     * Adds a FULL-level back camera to the camera service, with YUV output at 1280x720 and no RAW output. It also lists
     * the output that Robolectric's surfaces report (format 0 at 0x0: they have no native buffer queue), so that the
     * camera can draw into them.
     */
    private fun addBackCamera() {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        // No RAW_SENSOR size is listed, so a RAW request against this camera cannot be met.
        val map = StreamConfigurationMapBuilder.newBuilder().addOutputSize(ImageFormat.YUV_420_888, Size(1280, 720))
            .addOutputSize(ImageFormat.PRIVATE, Size(1280, 720)).build()
        // The entry is changed in place after build, through the map's own array; first throws if
        // there is no PRIVATE entry.
        val surfaceOutput = ReflectionHelpers.getField<Array<StreamConfiguration>>(map, "mConfigurations").first { it.format == ImageFormat.PRIVATE }
        for (field in listOf("mFormat", "mWidth", "mHeight")) ReflectionHelpers.setField(surfaceOutput, field, 0)
        shadowOf(characteristics).apply {
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map)
        }
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
    }

    /**
     * Runs block with the Camera2 wrapper over that camera and a helper (asking for RAW frames when raw) whose errors
     * are collected; the preview goes to a new surface. The wrapper is stopped and dropped afterwards.
     */
    private fun withCamera2(raw: Boolean, block: (Camera2Wrapper, List<CameraHelper.CameraError>) -> Unit) {
        // The capture code reaches the app through the SDK's context, kept in a static from the first use.
        val sdkContext = SdkInitProvider::class.java.getDeclaredField("sAppContext").apply { isAccessible = true }
        // Clearing the static before the helper is built makes the SDK take this test's
        // application context on first use; the finally block clears it again.
        sdkContext.set(null, null)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        addBackCamera()
        // A copy-on-write list, as the error listener may be called on another thread while the
        // test reads the list.
        val errors = CopyOnWriteArrayList<CameraHelper.CameraError>()
        val builder = CameraHelper.Builder().setErrorListener { errors += it }
        // For raw, the helper asks for Camera2_Raw and the listener answers with "imageFormat=raw"
        // at 1280x720, which the shadow camera does not offer.
        if (raw) builder.setCameraLevel(CameraHelper.CameraLevel.Camera2_Raw).setConfigurationListener(object : CameraConfigurationListener {
            override fun onConfigureCamera(displayRotation: Int, characteristics: Any?): Any = "imageFormat=raw"
            override fun onConfigureResolution(displayRotation: Int) = Point(1280, 720)
        })
        // The wait below takes the first CameraHelper log entry as the sign that setup has created
        // the wrapper, so Camera2Wrapper.get runs only after it.
        val helper = builder.build()
        // The helper's init task creates the Camera2 wrapper, then wires the helper to it on the main thread.
        waitUntil { ShadowLog.getLogsForTag("CameraHelper").isNotEmpty() }
        val wrapper = Camera2Wrapper.get()
        wrapper.setSurface(Surface(SurfaceTexture(0)))
        try {
            block(wrapper, errors)
        } finally {
            // These steps run even when block fails, so the next withCamera2 call does not find
            // this call's wrapper or context.
            wrapper.stopPreview()
            helper.release()
            CameraWrapperBase::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
            sdkContext.set(null, null)
        }
    }

    /**
     * Polls every 20 ms for up to 5 seconds, then asserts the condition once more so a timeout
     * fails the test.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            idleMain()
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    @Test
    fun rawFramesAskedOfACameraWithoutRawOutputEndInTheConfigurationError() = withCamera2(raw = true) { wrapper, errors ->
        assertFalse(wrapper.startPreview())
        // Comparing whole lists checks that exactly this one error was reported.
        assertEquals(listOf(CameraHelper.CameraError.Error_Configuration_Failed), errors)
    }

    @Test
    fun previewStartedOffTheMainThreadOpensTheCameraAndStopReleasesIt() = withCamera2(raw = false) { wrapper, errors ->
        fun cameraThreads() = Thread.getAllStackTraces().keys.filter { it.name == "com.talbemex.capture.camera.Camera2Wrapper" }
        // Threads alive before the start are subtracted, so camera threads left by other tests are
        // not counted.
        val earlier = cameraThreads()
        // The caller's thread has no looper: the frame readers are served on the camera's own thread.
        var started: Result<Boolean>? = null
        // runCatching keeps an exception from the plain thread so getOrThrow rethrows it here;
        // join makes the assignment to started visible.
        Thread { started = runCatching { wrapper.startPreview() } }.apply { start(); join() }
        assertTrue(started!!.getOrThrow())
        waitUntil { wrapper.isPreviewing }
        // single asserts that exactly one new camera thread was started.
        val cameraThread = (cameraThreads() - earlier.toSet()).single()

        // Robolectric's capture session throws on abortCaptures, as one already closed does: the camera is still closed.
        wrapper.stopPreview()
        // The camera thread gets up to 2 seconds to end before the checks that the preview stopped
        // and the thread is gone.
        cameraThread.join(2_000)
        assertFalse(wrapper.isPreviewing)
        assertFalse(cameraThread.isAlive)
        assertEquals(emptyList<CameraHelper.CameraError>(), errors)
    }

    @Test
    fun audioInitializedAgainReleasesTheRecorderOfTheFirstCall() {
        // The microphone gives 5 ms of silence per read.
        val silence = object : ShadowAudioRecord.AudioRecordSource {
            // Each read parks for 5 ms and reports all sizeInShorts shorts read, leaving the array
            // untouched.
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                LockSupport.parkNanos(5_000_000)
                return sizeInShorts
            }
        }
        ShadowAudioRecord.setSourceProvider { silence }
        val binder = Robolectric.buildService(AudioService::class.java).create().get().onBind(Intent()) as AudioService.AudioServiceClientBinder
        // AudioConfiguration is the package's own type: mono, one second of buffer.
        val initialize = { binder.javaClass.getMethod("initialize", Class.forName("com.talbemex.capture.audio.AudioConfiguration")).let { m ->
            m.invoke(binder, m.parameterTypes[0].getDeclaredConstructor(Int::class.java, Int::class.java).apply { isAccessible = true }.newInstance(1, 1))
        } }
        // A concurrent set, because the listener is called on a thread other than the test's.
        val readers = ConcurrentHashMap.newKeySet<Thread>()
        binder.addListener { _, _ -> readers += Thread.currentThread() }
        try {
            assertEquals(true, initialize())
            binder.startRecording()
            waitUntil { readers.isNotEmpty() }
            val first = readers.single()

            // After a second initialize and start, the first reading thread must end within 2
            // seconds; clearing the set first means the next wait sees only threads reading after
            // the restart.
            assertEquals(true, initialize())
            binder.startRecording()
            first.join(2_000)
            assertFalse(first.isAlive)
            readers.clear()
            waitUntil { readers.isNotEmpty() }
        } finally {
            // Clearing the source provider keeps this silent source out of later tests.
            binder.release()
            ShadowAudioRecord.clearSource()
        }
    }
}
