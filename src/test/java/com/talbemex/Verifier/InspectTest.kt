/*
 * Tests the Inspect tab through ScanApp. Each test starts the app, selects Inspect in the bottom
 * bar and keeps the shown InspectFragment. It then submits payload strings and checks the card's
 * rows, the stored sessions and navigation. Rows are read by calling the RecyclerView adapter's
 * create and bind methods for every position, so the checks do not depend on which rows are laid
 * out on screen. Sessions are read with raw SQL through app.query and app.count and through the
 * DAO. Most steps poll with app.waitUntil, since results arrive after submit returns.
 */
package com.talbemex.Verifier

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.talbemex.Verifier.VerifyTest.Companion.SESSIONS
import com.talbemex.Verifier.VerifyTest.Companion.SESSION_ID
import com.talbemex.Verifier.VerifyTest.Companion.UPC
import com.talbemex.Verifier.VerifyTest.Companion.WATERMARK_SAME_GTIN
import com.talbemex.Verifier.data.db.entity.ScanMode
import com.talbemex.Verifier.data.db.entity.SessionType
import com.talbemex.Verifier.inspect.InspectFragment
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Inspect tab (J5, J6 on Inspect), reached through the bottom navigation of MainActivity.
 * Payloads go in as the espresso build's typed input does (see [ScanApp.submit]).
 */
@RunWith(RobolectricTestRunner::class)
class InspectTest {
    /**
     * Set in start before each test and released in stop after it.
     */
    private lateinit var app: ScanApp
    private lateinit var fragment: InspectFragment

    @Before
    fun start() {
        app = ScanApp.start()
        // Selecting the item switches tabs the way a tap would; settle lets the navigation finish
        // before the fragment is fetched.
        app.activity.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.inspect_fragment
        app.settle()
        fragment = app.shown()
    }

    @After
    fun stop() = app.stop()

    private fun subtitle() = fragment.requireView().findViewById<TextView>(R.id.card_subtitle).text.toString()

    /** (title, value) of the inspect card's rows, bound by the screen's own adapter. */
    private fun rows(): List<Pair<String, String>> {
        // The adapter is used directly rather than the laid-out children, so rows off screen still
        // count.
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.list)
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Each position gets its own holder of the right view type, bound as the list would bind
        // it.
        return (0 until adapter.itemCount).map { position ->
            val holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(position))
            adapter.onBindViewHolder(holder, position)
            holder.itemView.findViewById<TextView>(R.id.scan_detail_title).text.toString() to
                holder.itemView.findViewById<TextView>(R.id.scan_detail_value).text.toString()
        }
    }

    /**
     * The first column of each row is the session id; the DAO then gives each one's type, in query
     * order.
     */
    private fun sessionTypes() = app.query("SELECT $SESSION_ID FROM $SESSIONS").map { (id) ->
        runBlocking { app.dao().getSessions(arrayOf(id!!)) }.single().sessionType
    }

    @Test
    fun j5_onePayload_showsItsRows_andIsStoredAsAnInspectSession() {
        app.submit(fragment, UPC)
        app.waitUntil("inspect rows") { rows().isNotEmpty() }
        assertEquals(app.context.getString(R.string.card_subtitle_inspect), subtitle())
        // A plain barcode leaves the Signal Sight button disabled on Inspect.
        assertFalse("no Signal Sight on Inspect for a barcode", fragment.requireView().findViewById<View>(R.id.signal_sight_button).isEnabled)
        val rows = rows()
        assertTrue(rows.toString(), rows.contains("UPC-A" to "012345678905"))
        assertTrue(rows.toString(), rows.any { (title, value) -> title.contains("GTIN") && value == "00012345678905" })
        // The session is written after the rows appear, so it is waited for separately.
        app.waitUntil("session stored") { app.count("SELECT * FROM $SESSIONS") == 1 }
        assertEquals(listOf(SessionType.Inspect), sessionTypes())

        // the first payload stops the session: a second one changes nothing
        app.submit(fragment, WATERMARK_SAME_GTIN)
        // Nothing is expected to change, so there is no condition to wait for; settle only gives a
        // change the chance to appear.
        app.settle()
        assertEquals(rows, rows())
        // Still one code in the database, so the second payload was not stored either.
        assertEquals(1, app.count("SELECT * FROM codes_table"))
    }

    @Test
    fun j5_headerTap_opensThatSessionsDetail() {
        app.submit(fragment, UPC)
        app.waitUntil("inspect rows") { rows().isNotEmpty() }
        app.waitUntil("session stored") { app.count("SELECT * FROM $SESSIONS") == 1 }
        // Exactly one session with one selected column; single() fails on any other count.
        val sessionId = app.query("SELECT $SESSION_ID FROM $SESSIONS").single().single()
        fragment.requireView().findViewById<View>(R.id.header).performClick()
        app.waitUntil("session detail shown") { app.navController().currentDestination?.id == R.id.session_details_fragment }
        // The session detail destination receives the stored id in its session argument.
        assertEquals(sessionId, app.navController().currentBackStackEntry?.arguments?.getString("session"))
    }

    @Test
    fun j6_onInspect_signalSightForAWatermark_recordsSignalSight() {
        app.submit(fragment, WATERMARK_SAME_GTIN)
        app.waitUntil("inspect rows") { rows().isNotEmpty() }
        val signalSight = fragment.requireView().findViewById<View>(R.id.signal_sight_button)
        assertTrue(signalSight.isEnabled)
        signalSight.performClick()
        val id = app.query("SELECT $SESSION_ID FROM $SESSIONS").single().single()!!
        // The scan mode is saved in the background, so the DAO is polled until it includes
        // SignalSight.
        app.waitUntil("scan mode SignalSight") {
            runBlocking { app.dao().getVerifySession(id)?.scanMode }?.contains(ScanMode.SignalSight) == true
        }
        // Pressing Signal Sight also sets a reader option on the fragment, checked here by key.
        assertEquals("1", fragment.readerOptions.getValue("OptionEntry11"))
    }

    @Test
    fun j5_reset_startsANewInspectSession() {
        app.submit(fragment, UPC)
        app.waitUntil("inspect rows") { rows().isNotEmpty() }
        val first = app.query("SELECT $SESSION_ID FROM $SESSIONS").single().single()

        // Reset clears the card, which shows as an empty row list.
        fragment.requireView().findViewById<View>(R.id.reset_button).performClick()
        app.waitUntil("card cleared") { rows().isEmpty() }

        app.submit(fragment, WATERMARK_SAME_GTIN)
        app.waitUntil("second session stored") { app.count("SELECT * FROM $SESSIONS") == 2 }
        val rows = rows()
        // The new card shows only the second payload's rows, none left from the first.
        assertTrue(rows.toString(), rows.none { it.first == "UPC-A" })
        val ids = app.query("SELECT $SESSION_ID FROM $SESSIONS").map { it.single() }
        // The first session stays stored, and the second has a different id.
        assertTrue(ids.contains(first))
        assertNotEquals(ids[0], ids[1])
        assertEquals(listOf(SessionType.Inspect, SessionType.Inspect), sessionTypes())
    }
}
