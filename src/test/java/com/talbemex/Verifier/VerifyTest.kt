/*
 * Drives the Verify tab of a started MainActivity through ScanApp and checks its result card, the
 * codes and sessions it stores, and the controls around the card. Each test gets a fresh app from
 * start() and tears it down in stop(). In between it feeds payloads with submit() or camera frames
 * with sendFrame(). It then waits with waitUntil() or waitForTitle() for the card or the database
 * to reach the expected state, since the reader, coroutines and database run off the main thread.
 * Database checks run raw SQL through query() and count(), using the table and column names kept
 * in the companion.
 */
package com.talbemex.Verifier

import android.Manifest
import android.app.Application
import android.graphics.Point
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.oned.UPCAWriter
import com.talbemex.Verifier.data.db.VerifyDb
import com.talbemex.Verifier.data.db.entity.LocationEntity
import com.talbemex.Verifier.data.db.entity.ScanMode
import com.talbemex.Verifier.data.sharedprefs.SharedPrefsStorage
import com.talbemex.Verifier.scancommon.CaptureReaderFragment
import com.talbemex.Verifier.verify.VerifyFragment
import com.talbemex.capture.camera.CameraHelper
import com.talbemex.capture.camera.HelperCaptureFormat
import com.talbemex.capture.camera.ImageData
import com.talbemex.capture.camera.ImagePlane
import com.talbemex.dms.payload.Payload
import com.talbemex.dms.readers.BaseReader
import com.talbemex.dms.readers.DataDictionary
import com.talbemex.dms.readers.ImageFrame
import com.talbemex.dms.readers.ReaderResult
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import java.util.Collections

/**
 * Verify tab (J4, J6, J7, J8) started as the app starts: MainActivity after onboarding, camera
 * permission granted. Payloads go in as the espresso build's typed input does (a ReaderResult
 * holding the typed payload, handed to the fragment's onReaderResult), or as camera frames handed
 * to the CameraHelper that feeds the VideoCaptureReader.
 */
@RunWith(RobolectricTestRunner::class)
class VerifyTest {
    /**
     * Set fresh for every test by start() and released by stop().
     */
    private lateinit var app: ScanApp
    private lateinit var fragment: VerifyFragment

    @Before
    fun start() {
        app = ScanApp.start()
        // The visible fragment is cast to VerifyFragment, so the test fails at once if the app
        // opens on another screen.
        fragment = app.shown()
    }

    @After
    fun stop() = app.stop()

    private fun title() = fragment.requireView().findViewById<TextView>(R.id.card_title).text.toString()
    private fun subtitle() = fragment.requireView().findViewById<TextView>(R.id.card_subtitle).text.toString()
    /**
     * Resolves the resource against the app context, so assertions compare the same text the
     * screen shows.
     */
    private fun string(id: Int) = app.context.getString(id)

    /** (type, value) of the visible code cells of the card. */
    private fun rows(): List<Pair<String, String>> {
        // Only visible cells count, and each cell's tags are looked up by its position among the
        // visible cells: the i-th visible cell must hold typeView-i and valueView-i.
        val root = fragment.requireView().findViewById<LinearLayout>(R.id.card_root)
        return (0 until root.childCount).map { root.getChildAt(it) }
            .filter { it.visibility == View.VISIBLE }
            .mapIndexed { i, cell ->
                cell.findViewWithTag<TextView>("typeView-$i").text.toString() to
                    cell.findViewWithTag<TextView>("valueView-$i").text.toString()
            }
    }

    /**
     * Polls until the card title equals the given string resource, for up to the 20 seconds
     * waitUntil allows by default.
     */
    private fun waitForTitle(id: Int) = app.waitUntil("card title ${string(id)}") { title() == string(id) }

    // J4: typed payloads

    @Test
    fun j4_barcodeThenWatermarkOfSameGtin_showsMatchWithTwoRows_andStoresBothCodes() {
        // A UPC-A barcode alone moves the card to step 2, which waits for the watermark, and fills
        // one row.
        app.submit(fragment, UPC)
        waitForTitle(R.string.card_title_step_2)
        assertEquals(string(R.string.card_subtitle_need_watermark), subtitle())
        assertEquals(listOf("UPC-A" to "012345678905"), rows())

        // Passing metadata makes submit hand over a ReaderResult, so the stored code carries scale
        // 1.5 and rotation 30.
        app.submit(fragment, WATERMARK_SAME_GTIN, metadata(scale = 1.5, rotation = 30.0))
        waitForTitle(R.string.card_title_match)
        assertEquals(string(R.string.card_subtitle_match), subtitle())
        assertEquals(listOf("UPC-A" to "012345678905", "Talbemex" to "012345678905"), rows())
        // A match fills the progress bar to 100 and keeps the red X hidden.
        assertEquals(100, fragment.requireView().findViewById<ProgressBar>(R.id.card_progress).progress)
        assertEquals(View.GONE, fragment.requireView().findViewById<ImageView>(R.id.no_match_image).visibility)

        // one session holding both codes, with the reader's scale and rotation
        assertEquals(1, app.count("SELECT * FROM $SESSIONS"))
        // Codes in insertion order by id: the barcode, typed without metadata, is stored with 0.0
        // scale and rotation; the columns come back as strings and are parsed.
        assertEquals(
            listOf(Triple(UPC, 0.0, 0.0), Triple(WATERMARK_SAME_GTIN, 1.5, 30.0)),
            app.query("SELECT cpm_path, scale, rotation FROM codes_table ORDER BY $CODE_ID")
                .map { (payload, scale, rotation) -> Triple(payload, scale!!.toDouble(), rotation!!.toDouble()) }
        )
    }

    @Test
    fun j4_watermarkOfAnotherGtin_showsNoMatchWithRedX() {
        app.submit(fragment, UPC)
        waitForTitle(R.string.card_title_step_2)
        // A watermark whose GTIN differs from the barcode's ends the session as No Match with the
        // red X shown.
        app.submit(fragment, "TBX:v7.0:00098765432109")
        waitForTitle(R.string.card_title_no_match)
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<ImageView>(R.id.no_match_image).visibility)
        assertEquals(listOf("UPC-A" to "012345678905", "Talbemex" to "098765432109"), rows())
        // a stopped session takes no further codes
        app.submit(fragment, WATERMARK_SAME_GTIN)
        // Settles instead of waiting for a title, since nothing on the card is expected to change.
        app.settle()
        // The matching watermark after a No Match must not add a third code.
        assertEquals(2, app.count("SELECT * FROM codes_table"))
    }

    @Test
    fun j4_watermarkWithoutAGtinAfterAMatch_leavesOnlyTheBarcodeRow() {
        app.submit(fragment, UPC)
        waitForTitle(R.string.card_title_step_2)
        app.submit(fragment, WATERMARK_SAME_GTIN)
        waitForTitle(R.string.card_title_match)
        // a GIAI watermark has no GTIN to show: its row goes, and the match's watermark row with it
        app.submit(fragment, "TBX:v8.1:0614141:12345")
        waitForTitle(R.string.card_title_no_match)
        // Only the barcode row remains.
        assertEquals(listOf("UPC-A" to "012345678905"), rows())
    }

    @Test
    fun j4_watermarkFirst_asksForTheBarcode() {
        // Watermark first: step 2 then asks for the 1D barcode rather than the watermark.
        app.submit(fragment, WATERMARK_SAME_GTIN)
        waitForTitle(R.string.card_title_step_2)
        assertEquals(string(R.string.card_subtitle_need_1d), subtitle())
    }

    @Test
    fun j4_printWatermark_showsPrintMediaWithPayloadId() {
        // This watermark version is shown as print media, with a single Payload ID row whose value
        // is 6699.
        app.submit(fragment, "TBX:v5.0:1A2B")
        waitForTitle(R.string.card_title_print_media)
        assertEquals(listOf("Payload ID" to "6699"), rows())
    }

    @Test
    fun j4_secondBarcode_doesNotAdvanceTheCard() {
        app.submit(fragment, UPC)
        waitForTitle(R.string.card_title_step_2)
        // A second barcode before any watermark leaves the card at step 2 and is not stored: the
        // codes table still holds only the first UPC.
        app.submit(fragment, "EAN13:4006381333931")
        app.settle()
        assertEquals(string(R.string.card_subtitle_need_watermark), subtitle())
        assertEquals(listOf(listOf(UPC)), app.query("SELECT cpm_path FROM codes_table"))
    }

    @Test
    fun j4_cardTap_opensThatSessionsDetail() {
        app.submit(fragment, UPC)
        waitForTitle(R.string.card_title_step_2)
        app.submit(fragment, WATERMARK_SAME_GTIN)
        waitForTitle(R.string.card_title_match)
        // Exactly one session exists, so its single row and column is the id.
        val sessionId = app.query("SELECT $SESSION_ID FROM $SESSIONS").single().single()
        // Tapping the card opens that session's detail screen, passing its id under the "session"
        // argument.
        fragment.requireView().findViewById<View>(R.id.card).performClick()
        app.waitUntil("session detail shown") { app.navController().currentDestination?.id == R.id.session_details_fragment }
        assertEquals(sessionId, app.navController().currentBackStackEntry?.arguments?.getString("session"))
    }

    // J4 camera path

    @Test
    fun j4_cameraFrameShowingABarcode_advancesTheCard() {
        // The frame goes to the CameraHelper as a preview frame, which feeds the reader; a decoded
        // UPC-A advances the card as a typed one does.
        app.sendFrame(fragment, barcodeFrame("012345678905"))
        waitForTitle(R.string.card_title_step_2)
        assertEquals(listOf("UPC-A" to "012345678905"), rows())
    }

    // J6

    @Test
    fun j6_signalSightOnAMatch_recordsSignalSight_andResetStartsANewSession() {
        // Looked up once; it is the same view while the card changes state.
        val signalSight = fragment.requireView().findViewById<View>(R.id.signal_sight_button)
        app.submit(fragment, UPC)
        waitForTitle(R.string.card_title_step_2)
        assertFalse("Signal Sight is enabled only for a match", signalSight.isEnabled)

        app.submit(fragment, WATERMARK_SAME_GTIN)
        waitForTitle(R.string.card_title_match)
        assertTrue(signalSight.isEnabled)
        signalSight.performClick()
        // The click records SignalSight in the session's scan modes asynchronously, so it is
        // polled from the DAO.
        val sessionId = app.query("SELECT $SESSION_ID FROM $SESSIONS").single().single()!!
        app.waitUntil("scan mode SignalSight") {
            runBlocking { app.dao().getVerifySession(sessionId)?.scanMode }?.contains(ScanMode.SignalSight) == true
        }
        // The reader option OptionEntry11 reads "1" while Signal Sight is on.
        assertEquals("1", fragment.readerOptions.getValue("OptionEntry11"))

        // Reset takes the card back to step 1 with no rows and sets OptionEntry11 back to "0".
        fragment.requireView().findViewById<View>(R.id.reset_button).performClick()
        waitForTitle(R.string.card_title_step_1)
        assertEquals(emptyList<Pair<String, String>>(), rows())
        assertEquals("0", fragment.readerOptions.getValue("OptionEntry11"))

        // A barcode after reset starts a second session, and the first session keeps SignalSight
        // in its scan modes.
        app.submit(fragment, UPC)
        waitForTitle(R.string.card_title_step_2)
        app.waitUntil("second session stored") { app.count("SELECT * FROM $SESSIONS") == 2 }
        val modes = runBlocking { app.dao().getVerifySession(sessionId)!!.scanMode }
        assertTrue(modes.contains(ScanMode.SignalSight))
    }

    @Test
    fun j6_signalSightOn_sparklesAtTheWatermarksFineLocation() {
        app.submit(fragment, UPC)
        waitForTitle(R.string.card_title_step_2)
        app.submit(fragment, WATERMARK_SAME_GTIN)
        waitForTitle(R.string.card_title_match)
        // Turns Signal Sight on; the region call and settle then set up the preview region the
        // sparkles are placed in.
        fragment.requireView().findViewById<View>(R.id.signal_sight_button).performClick()
        fragment.onVisibleRegionChanged() // as the camera's region listener reports the preview region
        app.settle()

        // the emitter adds its drawing to particle_view and removes it when the particles have died
        val particles = fragment.requireView().findViewById<ViewGroup>(R.id.particle_view)
        // Records, in order, each child added to or removed from particle_view.
        val changes = mutableListOf<String>()
        particles.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) { changes += "added" }
            override fun onChildViewRemoved(parent: View, child: View) { changes += "removed" }
        })
        // A repeat watermark with a fine location of (540, 960) sets off the sparkles; the card
        // must stay at Match.
        app.submit(fragment, WATERMARK_SAME_GTIN, metadata(scale = 1.0, rotation = 0.0, fineX = 540, fineY = 960))
        // Passes only when exactly one drawing was added and then removed.
        app.waitUntil("sparkles drawn and gone") { changes == listOf("added", "removed") }
        assertEquals(0, particles.childCount)
        assertEquals(string(R.string.card_title_match), title())
    }

    @Test
    fun j6_torchButton_isHiddenWhenTheCameraHasNoTorch() {
        // cameraAvailable reports the camera as opened; this test expects the camera here to offer
        // no torch, so the button must be gone.
        app.cameraAvailable(fragment)
        assertEquals(View.GONE, fragment.requireView().findViewById<View>(R.id.torch_button).visibility)
    }

    // J7

    @Test
    fun j7_newCodesFrame_becomesAJpegAndTheCodesImgPath_andItsResolveIsStored() {
        app.sendFrame(fragment, barcodeFrame("012345678905"))
        // The JPEG is written off the main thread, so wait until the single code has a non-empty
        // img_path.
        app.waitUntil("img_path stored") {
            app.query("SELECT img_path FROM codes_table").singleOrNull()?.single().isNullOrEmpty().not()
        }
        val imgPath = app.query("SELECT img_path FROM codes_table").single().single()!!
        // img_path is stored relative to the app's filesDir.
        val jpeg = File(app.context.filesDir, imgPath)
        assertTrue("$jpeg exists", jpeg.isFile)
        val head = jpeg.readBytes().take(2)
        // A JPEG file starts with the bytes FF D8, its start-of-image marker.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), head)

        // Resolving the new code stores one resolve row, whose title the next line checks.
        app.waitUntil("resolve row stored") { app.count("SELECT * FROM resolve_table") == 1 }
        assertEquals(listOf(listOf("GS1 Digital Link")), app.query("SELECT title FROM resolve_table"))
    }

    // J8

    @Test
    fun j8_pendingConsent_showsTheDialog_denyStoresFalse_andIsNotAskedAgain() {
        // With no consent stored yet, the camera becoming available shows the location consent
        // dialog.
        app.cameraAvailable(fragment)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // Deny: consent is stored as false and no permission is requested.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        app.settle()
        assertEquals(false, SharedPrefsStorage.getInstance(app.context).getShareLocationConsent())
        assertNull(shadowOf(app.activity).lastRequestedPermission)

        // reset() clears the recorded dialogs, so a null latest dialog means the second
        // cameraAvailable showed none.
        ShadowDialog.reset()
        app.cameraAvailable(fragment)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun j8_acceptingConsent_storesTrue_andAsksForTheLocationPermission() {
        app.cameraAvailable(fragment)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Accept: consent is stored as true and the activity requests ACCESS_FINE_LOCATION.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.settle()
        assertEquals(true, SharedPrefsStorage.getInstance(app.context).getShareLocationConsent())
        val request = shadowOf(app.activity).lastRequestedPermission
        assertNotNull(request)
        assertTrue(request.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
    }

    @Test
    fun j8_withoutTheLocationPermission_storedLocationsAreDeletedOnResume() {
        app.submit(fragment, UPC)
        waitForTitle(R.string.card_title_step_2)
        val sessionId = app.query("SELECT $SESSION_ID FROM $SESSIONS").single().single()
        // A location is inserted by hand, since none is captured without the permission.
        runBlocking { app.dao().insertLocation(LocationEntity(sessionId, 52.37, 4.89, 10f)) }
        assertEquals(1, app.count("SELECT * FROM location_table"))

        // Pausing and resuming runs the activity's resume work; with no location permission it
        // deletes the stored locations but keeps the session.
        app.controller.pause().resume()
        app.waitUntil("locations deleted") { app.count("SELECT * FROM location_table") == 0 }
        assertEquals(1, app.count("SELECT * FROM $SESSIONS"))
    }

    @Test
    fun j8_withTheLocationPermission_butNoFix_theSessionIsStoredWithoutALocation() {
        // Google Play services is absent here, so the fused location provider delivers no fix
        // (and must fail without crashing any of its threads).
        val crashes = Collections.synchronizedList(mutableListOf<Throwable>())
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Collects uncaught exceptions from every thread; the previous handler is put back in
        // finally so later tests keep it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            // Grant the permission, then resume so the app starts asking for a location.
            shadowOf(app.context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            app.controller.pause().resume()
            app.settle()
            app.submit(fragment, UPC)
            waitForTitle(R.string.card_title_step_2)
            app.waitUntil("code stored") { app.count("SELECT * FROM codes_table") == 1 }
            // The code is stored, but no location row is stored for its session.
            assertEquals(0, app.count("SELECT * FROM location_table"))
            // Gives the failing location threads time to throw before checking that none did.
            app.settle()
            assertEquals(emptyList<Throwable>(), crashes.toList())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }

    companion object {
        /**
         * Test payloads: a UPC-A barcode and a watermark that carries the same GTIN, 012345678905.
         */
        const val UPC = "UPCA:012345678905"
        const val WATERMARK_SAME_GTIN = "TBX:v7.0:00012345678905"
        /** Names of the session table and columns as the migrations and the DAO name them. */
        const val SESSIONS = "verify_table"
        const val SESSION_ID = "_id"
        /**
         * Both the session table and the codes table name their id column _id.
         */
        const val CODE_ID = "_id"

        /**
         * Reader metadata under the keys for scale, rotation and fine location; the fine location
         * values are null unless given.
         */
        fun metadata(scale: Double, rotation: Double, fineX: Int? = null, fineY: Int? = null) = DataDictionary().apply {
            setValue("ImageTalbemex_Scale", scale)
            setValue("ImageTalbemex_Rotation", rotation)
            setValue("ImageTalbemex_FineLocationX", fineX)
            setValue("ImageTalbemex_FineLocationY", fineY)
        }

        /** A 640x480 NV21 camera frame showing the UPC-A barcode, drawn with ZXing's writer. */
        fun barcodeFrame(digits: String, width: Int = 640, height: Int = 480): ImageData {
            // Encodes the digits into a bit matrix of at least 480x200, with true for each dark
            // module.
            val bars = UPCAWriter().encode(digits, BarcodeFormat.UPC_A, 480, 200)
            // NV21 size: a full luma plane plus a half-size interleaved chroma plane, 640 * 480 *
            // 3 / 2 = 460800 bytes at the default size; luma starts light (0xF0) and chroma at
            // 0x80, which carries no colour.
            val nv21 = ByteArray(width * height * 3 / 2) { if (it < width * height) 0xF0.toByte() else 0x80.toByte() }
            // Centres the bars: for a 480x200 matrix in a 640x480 frame, left = (640 - 480) / 2 =
            // 80 and top = (480 - 200) / 2 = 140.
            val left = (width - bars.width) / 2
            val top = (height - bars.height) / 2
            for (y in 0 until bars.height) for (x in 0 until bars.width) {
                // Dark modules set luma to 0x10; only the luma plane changes.
                if (bars[x, y]) nv21[(top + y) * width + left + x] = 0x10
            }
            // One plane holding the whole buffer, with a row stride equal to the width.
            return ImageData(arrayOf(ImagePlane(ByteBuffer.wrap(nv21))), width, height, width, HelperCaptureFormat.YUV420P, false)
        }
    }
}

/** The started app (MainActivity) and what the scan tests do with it. */
internal class ScanApp private constructor(val controller: ActivityController<MainActivity>) {
    /**
     * Read through the controller each time, so it follows the activity the controller currently
     * holds.
     */
    val activity: MainActivity get() = controller.get()
    val context: Application get() = ApplicationProvider.getApplicationContext()

    companion object {
        /** Starts MainActivity as a returning user (onboarding seen) with the camera permission. */
        fun start(): ScanApp {
            // Reset before writing the onboarding flag, so the flag goes into the new
            // SharedPrefsStorage that the activity will read.
            resetAppSingletons()
            val app = ApplicationProvider.getApplicationContext<Application>()
            SharedPrefsStorage.getInstance(app).setOnboardVersion(MainActivity.ONBOARD_VERSION)
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            // setup() brings the activity up to resumed; settle lets the first screen and its
            // startup work run.
            return ScanApp(Robolectric.buildActivity(MainActivity::class.java).setup()).also { it.settle() }
        }

    }

    fun stop() {
        // Brings the lifecycle down first and runs what that posts, then closes the database
        // before dropping the singletons, so the next test opens a new one; dialogs are cleared so
        // getLatestDialog only sees those of the next test.
        controller.pause().stop().destroy()
        settle()
        VerifyDb.getDatabase(context).close()
        resetAppSingletons()
        ShadowDialog.reset()
    }

    /** The fragment the navigation host shows. */
    inline fun <reified F : Fragment> shown(): F {
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // single() fails unless exactly one child fragment is visible, and the reified cast throws
        // if it is not an F.
        return host.childFragmentManager.fragments.single { it.isVisible } as F
    }

    fun navController() =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

    /** Runs the main looper (with a little clock) until nothing is left for now. */
    fun settle() {
        // Ten rounds of 20 ms of looper time each, 200 ms in all, with 10 ms of real sleep per
        // round so background threads can post back to the main looper.
        repeat(10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    /** Lets the app's coroutines, database and reader threads run until [condition] holds. */
    fun waitUntil(what: String, timeoutMillis: Long = 20_000, condition: () -> Boolean) {
        // The timeout is wall-clock time, while each round moves the looper clock by 20 ms; the
        // condition is checked after each idle, so one that already holds returns after a single
        // round.
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /**
     * Hands a typed payload to the screen as the espresso build's input does: through its
     * text field and submit button when the build has them, otherwise as the same ReaderResult
     * (here optionally with reader metadata).
     */
    fun submit(fragment: CaptureReaderFragment, payload: String, metadata: DataDictionary? = null) {
        val input = fragment.view?.findViewById<EditText>(R.id.espressoInputPayload)
        // The text field carries no metadata, so the UI path is used only when the screen has the
        // espresso input and no metadata is given.
        if (input != null && metadata == null) {
            input.setText(payload)
            fragment.requireView().findViewById<View>(R.id.espressoSubmitPayload).performClick()
        } else {
            // Otherwise the fragment gets the ReaderResult directly, as an Image result.
            fragment.onReaderResult(typedResult(payload, metadata), BaseReader.ResultType.Image)
        }
        // Idles once so what the submit posts to the main looper runs; callers wait separately for
        // off-thread work.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A camera preview frame, handed to the fragment's CameraHelper as the camera does. */
    fun sendFrame(fragment: CaptureReaderFragment, frame: ImageData) {
        // The fragment only has a CameraHelper when the camera is usable; without one, the test
        // fails with this message.
        val helper = fragment.cameraHelper ?: throw AssertionError("no CameraHelper: camera permission not granted?")
        // dispatchPreviewFrame is private in CameraHelper, so it is reached by reflection.
        CameraHelper::class.java.getDeclaredMethod("dispatchPreviewFrame", ImageData::class.java)
            .apply { isAccessible = true }
            .invoke(helper, frame)
    }

    /** The camera reports that it is available, as CameraHelper does once it opened. */
    fun cameraAvailable(fragment: CaptureReaderFragment) {
        // Calls the fragment's callback directly, then settles, so the dialogs or views it changes
        // are in place when the caller checks them.
        fragment.onCameraAvailable()
        settle()
    }

    fun dao() = VerifyDb.getDatabase(context).verifyDao()

    /**
     * Runs raw SQL on Room's readable database and returns every row as a list of column strings,
     * null for SQL NULL; use() closes the cursor.
     */
    fun query(sql: String): List<List<String?>> =
        VerifyDb.getDatabase(context).openHelper.readableDatabase.query(sql).use { c ->
            val rows = mutableListOf<List<String?>>()
            while (c.moveToNext()) rows += (0 until c.columnCount).map { c.getString(it) }
            rows
        }

    /**
     * Counts the rows the query returns, so callers pass SELECT * rather than COUNT(*).
     */
    fun count(sql: String) = query(sql).size
}
