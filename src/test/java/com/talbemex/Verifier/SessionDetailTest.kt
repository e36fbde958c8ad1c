/*
 * Stores verify sessions through the app's own VerifyRepository, then launches MainActivity past
 * onboarding and opens each session's detail screen from the History tab to check the rows it
 * lists. Each test reads the screen through rows(), which polls until the toolbar title names the
 * expected result and then returns the visible texts of every list row, scrolling each row into
 * view. tap() and find() walk the same rows to press a row or a button inside one. The app
 * singletons are reset before each test, so each test gets fresh database and preference
 * instances.
 */
package com.talbemex.Verifier

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.talbemex.Verifier.data.db.VerifyDb
import com.talbemex.Verifier.data.db.entity.CodeEntity
import com.talbemex.Verifier.data.db.entity.SessionType
import com.talbemex.Verifier.data.model.VerifySession
import com.talbemex.Verifier.data.sharedprefs.SharedPrefsStorage
import com.talbemex.Verifier.scancommon.VerifyRepository
import com.talbemex.Verifier.sessiondetail.SessionDetailFragment
import com.talbemex.dms.payload.Payload
import com.talbemex.dms.readers.DataDictionary
import com.talbemex.dms.readers.ImageFrame
import com.talbemex.dms.readers.ReaderResult
import com.talbemex.dms.resolver.ResolveListener
import com.talbemex.dms.resolver.ResolvedContent
import com.talbemex.dms.resolver.Resolver
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** J10 / J11: sessions stored through the app's VerifyRepository, opened from History. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SessionDetailTest {
    /**
     * Runs after the fields are initialised, but repo is lazy, so it is built from the freshly
     * reset singletons only on first use.
     */
    @Before
    fun setUp() = resetAppSingletons()

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * The watermark and the barcode carry different GTINs (00012345678905 and 00036000291452, as
     * the first test asserts), so a session holding both is a No Match.
     */
    private val watermark = "TBX:v7.0:00012345678905"
    private val barcode = "UPCA:036000291452"
    /**
     * Built on first use, after setUp has reset the singletons, and shared by store and
     * storeResolve so both write to the same database.
     */
    private val repo by lazy {
        // no location manager: sessions are stored without a location, as when location is denied
        VerifyRepository(WorkManager.getInstance(ctx), null, SharedPrefsStorage.getInstance(ctx), VerifyDb.getDatabase(ctx).verifyDao())
    }

    /**
     * Upserts each payload, in order, into one new session, each with a typed reader result, and
     * returns the session's id; runBlocking makes sure the rows exist before the activity is
     * launched.
     */
    private fun store(vararg payloads: String): String {
        val session = VerifySession()
        runBlocking { payloads.forEach { repo.upsert(session, Payload(it), typedResult(it)) } }
        return session.sessionId
    }

    /** Resolves the payload with the SDK's resolver and stores the answer, as the Verify screen does. */
    private fun storeResolve(sessionId: String, payload: String) {
        // Counted down by either the resolved answer or an error, so the wait below ends either
        // way; after an error content stays null and the !! below throws.
        val done = CountDownLatch(1)
        var content: ResolvedContent? = null
        Resolver.Builder().setResultListener(object : ResolveListener {
            override fun onPayloadResolved(resolvedContent: ResolvedContent) { content = resolvedContent; done.countDown() }
            override fun onError(payload: Payload?, error: Resolver.ResolveError?) = done.countDown()
        }).build().apply { start(); resolve(Payload(payload)) }
        // Fails the test if neither callback arrives within 10 seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS))
        runBlocking { repo.updateWithResolvedContent(sessionId, content!!) }
    }

    private fun launch(block: (MainActivity) -> Unit) {
        // Marks onboarding as seen so MainActivity opens on its main screens; block runs on the
        // main thread after the looper has idled, and the scenario is closed when block returns.
        SharedPrefsStorage.getInstance(ctx).setOnboardVersion(MainActivity.ONBOARD_VERSION)
        ActivityScenario.launch(MainActivity::class.java).use { it.onActivity { activity -> idleMain(); block(activity) } }
    }

    /**
     * The navigation host's controller, used both to navigate and to read the current destination.
     */
    private fun nav(activity: MainActivity) =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

    /**
     * The view of the fragment the host shows now; it changes with each navigation, so callers
     * look it up again every time.
     */
    private fun screen(activity: MainActivity): View =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment!!.requireView()

    /**
     * Depth-first texts of the visible TextViews under v, buttons included since they are
     * TextViews; only each TextView's own visibility is checked, not that of its parents.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> if (v.visibility == View.VISIBLE) listOf(v.text.toString()) else emptyList()
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Looked up on whichever screen is shown, so it follows navigation from History to a detail
     * screen.
     */
    private fun list(activity: MainActivity) = screen(activity).findViewById<RecyclerView>(R.id.list)

    /** Row i of the list, scrolled into view as a person would. */
    private fun row(list: RecyclerView, i: Int): View {
        // A RecyclerView has holders only for positions that are laid out, so scroll first and let
        // the layout pass run; the !! fails if position i still has none.
        list.scrollToPosition(i)
        idleMain()
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** The rows of the screen's list (texts per row) once it has loaded. */
    private fun rows(activity: MainActivity, title: (String) -> Boolean): List<List<String>> {
        // Polls for up to 20 seconds: the list fills asynchronously, and the title check keeps it
        // from reading the previous screen's list while navigation or loading is under way.
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            idleMain()
            val list = list(activity)
            val toolbarTitle = screen(activity).findViewById<Toolbar>(R.id.toolbar).title?.toString().orEmpty()
            // Reads every adapter position, not just the children now on screen, by scrolling each
            // one into view; one list of visible texts per row.
            if (list.childCount > 0 && title(toolbarTitle)) return (0 until list.adapter!!.itemCount).map { texts(row(list, it)) }
            assertTrue("nothing shown; toolbar '$toolbarTitle'", System.currentTimeMillis() < deadline)
            Thread.sleep(50)
        }
    }

    private fun openFromHistory(activity: MainActivity, sessionId: String, title: String): List<List<String>> {
        // Switches to the History tab first, as a person would, so the detail screen opens on top
        // of History.
        activity.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.history_fragment
        idleMain()
        // Passes the session id under the fragment's SESSION_KEY; title is the result the detail
        // toolbar should show, e.g. "No Match".
        nav(activity).navigate(R.id.action_history_to_details_fragment, bundleOf(SessionDetailFragment.SESSION_KEY to sessionId))
        return rows(activity) { it == title }
    }

    /**
     * First TextView, depth-first, whose text equals text exactly; unlike texts(), hidden views
     * match too.
     */
    private fun find(v: View, text: String): View? = when (v) {
        is TextView -> v.takeIf { it.text.toString() == text }
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    /** Taps the clickable view that shows text (the row, or a button in it). */
    private fun tap(activity: MainActivity, text: String) {
        val list = list(activity)
        // Takes the first row in adapter order whose visible texts contain text; first() throws if
        // no row does.
        val row = (0 until list.adapter!!.itemCount).asSequence().map { row(list, it) }.first { text in texts(it) }
        var v = find(row, text)!!
        // Climbs from the matching text to its nearest clickable ancestor, stopping at the row
        // itself, so a button inside a row gets the click and any other text clicks the row.
        while (!v.isClickable && v !== row) v = v.parent as View
        v.performClick()
        idleMain()
    }

    @Test
    fun mismatchShowsConflictingDataWithBothValuesAndDelete() {
        // Both sessions are stored before launch, so History already holds them: the first pairs
        // different GTINs, the second a watermark whose GTIN equals the barcode's.
        val mismatch = store(watermark, barcode)
        val match = store("TBX:v7.0:00036000291452", barcode)
        launch { activity ->
            val rows = openFromHistory(activity, mismatch, "No Match")
            // one row per scan (type, data), then the groups, then Delete
            assertEquals(setOf("Talbemex", "UPC-A"), rows.take(2).map { it.first() }.toSet())
            // The conflict header must follow the two scan rows directly, at index 2.
            val conflict = rows.indexOf(listOf("Conflicting Data"))
            assertTrue(rows.toString(), conflict == 2)
            assertEquals(listOf("GTIN"), rows[conflict + 1])
            // The GTIN header is followed by one row per differing value; their order is not
            // fixed, so the two rows are compared as a set.
            assertEquals(setOf(listOf("00012345678905"), listOf("00036000291452")), setOf(rows[conflict + 2], rows[conflict + 3]))
            assertEquals(listOf("Additional Data"), rows[conflict + 4])
            assertEquals(listOf("Delete"), rows.last())

            // Delete goes back to History
            tap(activity, "Delete")
            // Delete must pop the detail screen and leave History as the current destination.
            assertEquals(R.id.history_fragment, nav(activity).currentDestination!!.id)

            // A matching pair has no conflict group and no "Additional Data" header; its GTIN row
            // carries the badges of both scans.
            val matchRows = openFromHistory(activity, match, "Match")
            assertFalse(matchRows.toString(), matchRows.flatten().any { it == "Conflicting Data" || it == "Additional Data" })
            // The row after the GTIN header is the diff row: its only visible text is the shared
            // value, and diff_root holds one badge ImageView per scan, two here.
            val gtinRow = row(list(activity), matchRows.indexOf(listOf("GTIN")) + 1) as ViewGroup
            val diffRoot = gtinRow.findViewById<ViewGroup>(R.id.diff_root)
            assertEquals(listOf("00036000291452"), texts(gtinRow))
            assertEquals(2, (0 until diffRoot.childCount).count { diffRoot.getChildAt(it) is ImageView })
        }
    }

    @Test
    fun scanOfAStoredCodeShowsItsRowsAndItsResolveSection() {
        val sessionId = store(watermark, barcode)
        // Only the barcode is resolved, so only its scan details get a resolve section.
        storeResolve(sessionId, barcode)
        launch { activity ->
            val rows = openFromHistory(activity, sessionId, "No Match")
            // Scan numbers are one-based list positions: if the UPC-A row is at index 1, the scan
            // details toolbar must read "Scan 2".
            val badge = rows.indexOfFirst { "UPC-A" in it } + 1
            tap(activity, "UPC-A")
            assertEquals(R.id.scan_details_fragment, nav(activity).currentDestination!!.id)
            val scan = rows(activity) { it == "Scan $badge" }
            assertEquals(listOf("Scan Details"), scan.first())
            // The barcode's scan lists its GTIN and its UPC-A value among its rows.
            assertTrue(scan.toString(), scan.containsAll(listOf(listOf("GTIN", "00036000291452"), listOf("UPC-A", "036000291452"))))
            val resolver = scan.indexOf(listOf("GS1 Digital Link"))
            assertTrue(scan.toString(), resolver > 0)
            // The resolve section runs from its header to the end of the list: exactly the title,
            // subtitle and service URL rows, each as label and value.
            assertEquals(
                listOf(
                    listOf("Title", "GS1 Digital Link"),
                    listOf("Subtitle", "GTIN 00036000291452"),
                    listOf("Service URL", "https://id.gs1.org/01/00036000291452")
                ), scan.subList(resolver + 1, scan.size)
            )
        }
    }

    /** A diff row that is the last row on screen gets the divider above it, as the diff rows above it do. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun diffRowLastOnScreenGetsItsDivider() {
        // A matching pair, so the detail list has diff rows.
        val match = store("TBX:v7.0:00036000291452", barcode)
        launch { activity ->
            openFromHistory(activity, match, "Match")
            val list = list(activity)
            // The adapter uses layout ids as view types, so the diff rows are the positions whose
            // type is session_detail_diff.
            val diffs = (0 until list.adapter!!.itemCount).filter { list.adapter!!.getItemViewType(it) == R.layout.session_detail_diff }
            // a screen whose list ends with the last diff row
            val height = row(list, diffs.last()).bottom
            // Re-measures and re-lays out the list, width unchanged, at the height where the last
            // diff row, once scrolled into view, ends the screen.
            list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
            list.layout(list.left, list.top, list.right, list.top + height)
            // Checks that the last child now laid out really is the last diff row.
            assertEquals(diffs.last(), list.getChildAdapterPosition(list.getChildAt(list.childCount - 1)))
            val shown = Bitmap.createBitmap(list.width, height, Bitmap.Config.ARGB_8888).also { list.draw(Canvas(it)) }
            // The top edge of the first and the last diff row, where the divider above each is
            // drawn.
            val (first, last) = listOf(diffs.first(), diffs.last()).map { list.findViewHolderForAdapterPosition(it)!!.itemView.top }
            // A non-zero pixel (0 is fully transparent) means something is drawn above the first
            // diff row; the last diff row must show the same colour at its top.
            assertNotEquals(0, shown.getPixel(list.width / 2, first))
            assertEquals(shown.getPixel(list.width / 2, first), shown.getPixel(list.width / 2, last))
        }
    }

    /** A scan row recycled for a scan stored without image or payload (as older versions kept) shows nothing of the scan before. */
    @Test
    fun recycledScanRowKeepsNothingOfThePreviousScan() {
        // Session "old" is opened below with the title Match.
        storeSession("old", 1_000, SessionType.Verify, UPC, TBX_SAME_GTIN)
        // A code with no image path and no payload, stored under session "old"; its row shows two
        // empty texts.
        runBlocking { dao().insertCode(CodeEntity(0, "old", null, null, 0.0, 0.0)) }
        launch { activity ->
            val bare = openFromHistory(activity, "old", "Match").indexOf(listOf("", ""))
            val list = list(activity)
            // The holder at position 0 shows the first scan, its thumbnail described as "Scan 1";
            // binding it to the bare code reuses a holder that had content, as recycling would.
            val recycled = list.findViewHolderForAdapterPosition(0)!!
            assertEquals("Scan 1", recycled.itemView.findViewById<ImageView>(R.id.scan_thumbnail).contentDescription)
            list.adapter!!.bindViewHolder(recycled, bare)
            idleMain()
            // After the rebind, no text, thumbnail, description or badge of Scan 1 may remain.
            assertEquals(listOf("", ""), texts(recycled.itemView))
            with(recycled.itemView.findViewById<ImageView>(R.id.scan_thumbnail)) {
                assertNull(drawable)
                assertNull(contentDescription)
            }
            assertNull(recycled.itemView.findViewById<ImageView>(R.id.scan_badge).drawable)
        }
    }
}
