package com.talbemex.Verifier

import android.view.View
import androidx.test.core.app.ActivityScenario
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() = resetAppSingletons()

    @Test
    fun firstLaunchShowsOnboardingWithItemsAndHidesBottomBar() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                idleMain()
                assertEquals(View.GONE, activity.findViewById<BottomNavigationView>(R.id.bottom_nav).visibility)
                val texts = composeTexts(activity.window.decorView)
                for (id in listOf(R.string.scan_header, R.string.inspect_header, R.string.sparkles_header, R.string.share_header))
                    assertTrue(texts.toString(), texts.contains(activity.getString(id)))
                assertTrue(texts.containsAll(listOf("Verify", "New!", "Continue")))
            }
        }
    }
}
