/*
 * Tests the More tab. MainActivity is launched with onboarding marked done, More is selected in
 * the bottom bar, and the screen's RecyclerView is handed to each test. Rows are found by their
 * visible texts, collected recursively, and tapped by title. Every tap is followed by idleMain, so
 * navigation, started activities and toasts are in place before the asserts. The fixed screen size
 * is tall enough for all six rows to be laid out as list children, which is what reading and
 * tapping rely on.
 */
package com.talbemex.Verifier

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.talbemex.Verifier.data.sharedprefs.SharedPrefsStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** J13: the More tab, reached from the bottom bar of MainActivity as a person would. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MoreTest {
    /**
     * Runs before each test, so stored onboarding and consent values do not carry over.
     */
    @Before
    fun setUp() = resetAppSingletons()


    /**
     * Marks onboarding done first, so the launch lands on the main screens and the bottom bar is
     * usable.
     */
    private fun onMore(block: (MainActivity, RecyclerView) -> Unit) {
        SharedPrefsStorage.getInstance(ApplicationProvider.getApplicationContext())
            .setOnboardVersion(MainActivity.ONBOARD_VERSION)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                idleMain()
                // Selecting the item switches tabs as a tap would; the following idle lets the
                // More screen come up.
                activity.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.more_fragment
                idleMain()
                val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
                // The primary navigation fragment is the screen the nav host now shows, here More.
                block(activity, host.childFragmentManager.primaryNavigationFragment!!.requireView().findViewById(R.id.list))
            }
        }
    }

    /**
     * Only visible TextViews count, so hidden texts do not make a row match or appear in the
     * expected lists.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> if (v.visibility == View.VISIBLE) listOf(v.text.toString()) else emptyList()
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Takes the first laid-out row whose texts include the title; a missing row throws.
     */
    private fun tap(list: RecyclerView, title: String) {
        (0 until list.childCount).map { list.getChildAt(it) }.first { title in texts(it) }.performClick()
        idleMain()
    }

    private fun nav(activity: MainActivity) =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

    @Test
    fun listShowsTheItemsAndTheVersionFooter() = onMore { activity, list ->
        val rows = (0 until list.childCount).map { texts(list.getChildAt(it)) }
        // One list per row in display order; the last row is the version footer built from its
        // format string.
        assertEquals(
            listOf(
                listOf("How to use"), listOf("Contact us"), listOf("End User License Agreement"), listOf("Privacy Policy"),
                listOf("Location settings", "Verify shares location information to demonstrate that Examplecorp Barcode verification has occurred"),
                listOf(activity.getString(R.string.version_string, "3.1", 895))
            ), rows
        )
    }

    @Test
    fun howToUseOpensOnboardingWithoutTheConsentStep() = onMore { activity, list ->
        tap(list, "How to use")
        // How to use navigates inside the app instead of starting another activity.
        val entry = nav(activity).currentBackStackEntry!!
        assertEquals(R.id.onboard_fragment, entry.destination.id)
        // The default passed is true, so the check only passes if the argument is present and
        // false.
        assertEquals(false, entry.arguments!!.getBoolean(activity.getString(R.string.key_show_consent_flow), true))
        assertEquals(View.GONE, activity.findViewById<BottomNavigationView>(R.id.bottom_nav).visibility)
    }

    @Test
    fun linksOpenTheirIntentOrTheNoHandlerToast() = onMore { activity, list ->
        val started = shadowOf(activity)
        // Earlier started activities are drained first, so the asserts below see only what the
        // taps start.
        while (started.nextStartedActivity != null) Unit // the Verify tab's permission request
        // Nothing here handles the EULA link or the location settings: the toast, no activity.
        tap(list, "End User License Agreement")
        assertEquals(activity.getString(R.string.error_no_intent_handler), ShadowToast.getTextOfLatestToast())
        tap(list, "Location settings")
        // A second toast for Location settings, with no activity started for either row.
        assertEquals(2, ShadowToast.shownToastCount())
        assertNull(started.nextStartedActivity)

        // With a browser installed, Privacy Policy opens its link.
        val privacy = Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.privacy_policy_link)))
        // Registering a resolver for this exact intent makes a browser appear installed.
        shadowOf(activity.packageManager).addResolveInfoForIntent(privacy, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "browser.Main" }
        })
        tap(list, "Privacy Policy")
        val opened = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(privacy.data, opened.data)
        // The toast count is unchanged, so the link opened without the no-handler message.
        assertEquals(2, ShadowToast.shownToastCount())

        // Contact us is the graph's activity destination: an e-mail intent.
        tap(list, "Contact us")
        // Contact us starts an activity of its own: a mailto intent sent with ACTION_SENDTO.
        val mail = started.nextStartedActivity
        assertTrue(mail.toString(), mail.action == Intent.ACTION_SENDTO && mail.data!!.scheme == "mailto")
    }
}
