package com.talbemex.Verifier

import android.view.View
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.talbemex.Verifier.data.sharedprefs.SharedPrefsStorage
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Runs before each test, since launches share SharedPrefsStorage and the database across
     * tests.
     */
    @Before
    fun setUp() = resetAppSingletons()

    private val prefs get() = SharedPrefsStorage.getInstance(ApplicationProvider.getApplicationContext())

    private fun launch(block: (MainActivity, BottomNavigationView) -> Unit) {
        // use closes the scenario after the block, so two launch calls in a row are two separate
        // runs of the activity.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                idleMain()
                block(activity, activity.findViewById(R.id.bottom_nav))
            }
        }
    }

    /**
     * The current destination id of the nav host's controller; it fails if nothing has been
     * navigated to.
     */
    private fun destination(activity: MainActivity) =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController.currentDestination!!.id

    /**
     * On a first launch the onboarding screen shows its four headers and buttons while the bottom
     * bar is hidden.
     */
    @Test
    fun firstLaunchShowsOnboardingWithItemsAndHidesBottomBar() = launch { activity, bar ->
        assertEquals(View.GONE, bar.visibility)
        // Texts are collected from the whole decor view and compared as strings.
        val texts = composeTexts(activity.window.decorView)
        for (id in listOf(R.string.scan_header, R.string.inspect_header, R.string.sparkles_header, R.string.share_header))
            assertTrue(texts.toString(), texts.contains(activity.getString(id)))
        assertTrue(texts.containsAll(listOf("Verify", "New!", "Continue")))
    }

    @Test
    fun laterLaunchStartsAtVerifyAndTheTabsSwitchScreens() {
        // An empty first launch, so the second launch below is a later one.
        launch { _, _ -> }
        launch { activity, bar ->
            assertEquals(View.VISIBLE, bar.visibility)
            assertEquals(R.id.verify_fragment, destination(activity))
            for (tab in listOf(R.id.inspect_fragment, R.id.history_fragment, R.id.more_fragment, R.id.verify_fragment)) {
                bar.selectedItemId = tab
                idleMain()
                assertEquals(tab, destination(activity))
            }
        }
    }

    @Test
    fun consentStepStoresTheAnswerAndFinishingOpensVerify() {
        for (accept in listOf(true, false)) {
            // Clearing the stored onboarding version makes each pass start at onboarding with its
            // consent step.
            prefs.setOnboardVersion("")
            launch { activity, bar ->
                clickCompose(activity.window.decorView, "Continue")
                clickCompose(activity.window.decorView, if (accept) "Accept" else "Decline")
                assertEquals(accept, prefs.getTelemetryConsent())
                // A consent time is stored for both answers, not only for Accept.
                assertTrue(prefs.getLastConsentTime() > 0)
                assertEquals(R.id.verify_fragment, destination(activity))
                assertEquals(View.VISIBLE, bar.visibility)
            }
        }
    }
}
