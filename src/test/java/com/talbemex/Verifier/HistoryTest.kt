/*
 * Drives the History tab of MainActivity under Robolectric against the app's real database. The
 * top-level helpers seed sessions, each with its codes and a JPEG per code, through the DAO. They
 * open the activity past onboarding, and read the visible rows and the selection-mode menu
 * straight from the view tree. Each test seeds data first, opens History, and then polls with
 * waitFor, because loading, deletion and restoring finish on later main-looper turns and
 * background work rather than inside the triggering call. The helpers are internal, so
 * PdfReportTest in the same package reuses them.
 */
package com.talbemex.Verifier

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Looper
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.talbemex.Verifier.data.db.VerifyDb
import com.talbemex.Verifier.data.db.entity.CodeEntity
import com.talbemex.Verifier.data.db.entity.SessionEntity
import com.talbemex.Verifier.data.db.entity.SessionType
import com.talbemex.Verifier.data.sharedprefs.SharedPrefsStorage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** Payload strings in the grammar of the dms stand-in (stubs/com/talbemex/dms/internal/CpmPath.java). */
internal const val UPC = "UPCA:012345678905"
/**
 * Carries the same GTIN as UPC, so a session holding both is titled Match; TBX_OTHER_GTIN does
 * not, and its session is titled No Match.
 */
internal const val TBX_SAME_GTIN = "TBX:v7.0:00012345678905"
internal const val TBX_OTHER_GTIN = "TBX:v7.0:00099999999997"

@RunWith(RobolectricTestRunner::class)
class HistoryTest {

    /**
     * Called on both sides of each test, because the helpers below go through app-wide instances,
     * VerifyDb.getDatabase and SharedPrefsStorage.getInstance.
     */
    @Before
    fun setUp() = resetAppSingletons()

    @After
    fun tearDown() = resetAppSingletons()

    /** J9: the History tab lists the stored sessions newest first with their titles. */
    @Test
    fun listShowsStoredSessionsNewestFirstWithTitles() {
        // Timestamps rise 1000, 2000, 3000 in insertion order, so newest first must reverse them:
        // Match, No Match, Inspect.
        storeSession("inspect", 1_000, SessionType.Inspect, TBX_SAME_GTIN)
        storeSession("nomatch", 2_000, SessionType.Verify, UPC, TBX_OTHER_GTIN)
        storeSession("match", 3_000, SessionType.Verify, UPC, TBX_SAME_GTIN)

        val activity = openHistory()
        // The list fills after the database read completes, so the row count is polled rather than
        // read once.
        waitFor("three rows") { historyTitles(activity).size == 3 }

        assertEquals(listOf("Match", "No Match", "Inspect"), historyTitles(activity))
        // Row 0 is the newest session, Match, whose subtitle shows the GTIN its two payloads
        // share.
        assertEquals("GTIN: 00012345678905", historyRows(activity)[0].findViewById<TextView>(R.id.history_subtitle).text.toString())
        // With at least one row the empty-list placeholder stays hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.history_placeholder).visibility)
    }

    /** Delete from the selection menu, then Undo on the snackbar: the session is back with its codes and images. */
    @Test
    fun deleteThenUndoRestoresTheSessionWithItsCodes() {
        // Only this session's image files are kept, since it is the one deleted and restored
        // below.
        val images = storeSession("nomatch", 2_000, SessionType.Verify, UPC, TBX_OTHER_GTIN)
        storeSession("match", 3_000, SessionType.Verify, UPC, TBX_SAME_GTIN)
        val activity = openHistory()
        waitFor("two rows") { historyTitles(activity).size == 2 }

        // Rows are sorted by screen position, so index 1 is No Match, the older session; a long
        // click starts selection mode with it selected.
        historyRows(activity)[1].performLongClick()
        actionModeMenu(activity).performIdentifierAction(R.id.menu_delete, 0)
        // The row disappears before Undo is pressed, so the list must already reflect the
        // deletion.
        waitFor("the deleted row to go") { historyTitles(activity) == listOf("Match") }

        // The Material snackbar's action button is the Undo offered after the delete.
        activity.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        waitFor("the restored row") { historyTitles(activity) == listOf("Match", "No Match") }
        // Waiting for the snackbar to go means the database check below runs after the snackbar
        // has closed, not while Undo is still on screen.
        waitFor("the snackbar to close") { activity.findViewById<View>(com.google.android.material.R.id.snackbar_action) == null }

        val restored = runBlocking { dao().getSessions(arrayOf("nomatch")) }.single()
        // The codes come back in their stored order with their payloads unchanged.
        assertEquals(listOf(UPC, TBX_OTHER_GTIN), restored.codes.map { it.cpmPath })
        // Undo must also leave the JPEG files on disk, not only the database rows.
        assertTrue(images.all { it.exists() })
    }

    /** Delete all asks first, then leaves an empty list (placeholder shown) and removes the codes' images. */
    @Test
    fun deleteAllLeavesAnEmptyListAndNoImages() {
        // The two returned lists are joined, giving all four image files, two per session.
        val images = storeSession("nomatch", 2_000, SessionType.Verify, UPC, TBX_OTHER_GTIN) +
            storeSession("match", 3_000, SessionType.Verify, UPC, TBX_SAME_GTIN)
        val activity = openHistory()
        waitFor("two rows") { historyTitles(activity).size == 2 }

        // A long click enters selection mode, which is where the delete-all item lives.
        historyRows(activity)[0].performLongClick()
        actionModeMenu(activity).performIdentifierAction(R.id.menu_delete_all, 0)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Delete all only asks at this point: both rows are still listed until the dialog is
        // answered.
        assertEquals(2, historyTitles(activity).size)
        // The positive button confirms the deletion.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitFor("an empty list") { historyTitles(activity).isEmpty() && activity.findViewById<View>(R.id.history_placeholder).visibility == View.VISIBLE }
        // File removal is checked in its own wait, since the list can empty before the files are
        // gone.
        waitFor("the images to be removed") { images.none { it.exists() } }
        // Neither id returns a session, so the rows are gone from the database as well as from the
        // list.
        assertEquals(emptyList<Any>(), runBlocking { dao().getSessions(arrayOf("nomatch", "match")) })
    }
}

/**
 * A getter, so every use asks ApplicationProvider again and gets the application of the test now
 * running.
 */
private val context: Context get() = ApplicationProvider.getApplicationContext()

/**
 * Fetched on each call, so it follows whichever database instance the app holds at that moment.
 */
internal fun dao() = VerifyDb.getDatabase(context).verifyDao()


/** Stores a session with one code (and its JPEG in filesDir) per payload; returns the image files. */
internal fun storeSession(id: String, timestamp: Long, type: SessionType, vararg payloads: String): List<File> = runBlocking {
    // The session row goes in first, and each code then refers to it by the same id.
    dao().insertSession(SessionEntity(id, timestamp, type))
    payloads.mapIndexed { i, payload ->
        val image = File(context.filesDir, "$id-$i.jpg")
        // A blank 40x30 bitmap written as JPEG at quality 90: the content does not matter, only
        // that a real image file exists.
        image.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Only the file name is stored; the file itself sits in filesDir.
        dao().insertCode(CodeEntity(0, id, payload, image.name, 1.0, 0.0))
        image
    }
}

/** Starts the app past onboarding and taps History in the bottom bar. */
internal fun openHistory(): Activity {
    // Storing the current onboarding version makes MainActivity skip onboarding and show the
    // bottom bar.
    SharedPrefsStorage.getInstance(context).setOnboardVersion(MainActivity.ONBOARD_VERSION)
    // setup() takes the activity through create, start and resume to a visible state.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    activity.findViewById<BottomNavigationView>(R.id.bottom_nav).findViewById<View>(R.id.history_fragment).performClick()
    // The placeholder view exists once the History screen's layout is inflated, which happens
    // after navigation on a later looper turn.
    waitFor("the history list") { activity.findViewById<View>(R.id.history_placeholder) != null }
    return activity
}

internal fun historyRows(activity: Activity): List<View> {
    // Before the list is inflated there are no rows rather than an error.
    val list = activity.findViewById<RecyclerView>(R.id.list) ?: return emptyList()
    // Views being removed report NO_POSITION and are dropped, and sorting by top gives on-screen
    // order, which child order need not match after animations.
    return (0 until list.childCount).map { list.getChildAt(it) }.filter { list.getChildAdapterPosition(it) != RecyclerView.NO_POSITION }.sortedBy { it.top }
}

/**
 * Rows without a title view are skipped rather than failing.
 */
internal fun historyTitles(activity: Activity) = historyRows(activity).mapNotNull { it.findViewById<TextView>(R.id.history_title)?.text?.toString() }

/** The menu of the selection mode (action mode) bar, whose items a tap would trigger. */
internal fun actionModeMenu(activity: Activity): Menu {
    // Depth-first walk over a view and every descendant, lazily.
    fun views(v: View): Sequence<View> = sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())
    // Both the AppCompat and the framework ActionMenuView are checked, and the menu holding
    // menu_share is picked so that other menus, such as the toolbar's, are passed over.
    return views(activity.window.decorView).mapNotNull {
        (it as? androidx.appcompat.widget.ActionMenuView)?.menu ?: (it as? android.widget.ActionMenuView)?.menu
    }.first { it.findItem(R.id.menu_share) != null }
}

/** Runs the main looper (advancing the clock a little) until cond holds. */
internal fun waitFor(what: String, cond: () -> Boolean) {
    // A 30-second wall-clock limit, so a condition that never holds fails with its description
    // instead of hanging.
    val deadline = System.currentTimeMillis() + 30_000
    while (!cond()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        // idleFor moves the paused main-looper clock 10 ms and runs what falls due; the real sleep
        // gives background threads time to finish their work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}
