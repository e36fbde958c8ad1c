/*
 * Hosts the app's navigation. onCreate inflates the navigation graph, picks onboarding or verify
 * as the start destination, and connects the bottom navigation bar to the NavController.
 * Onboarding is chosen only on a fresh launch whose stored onboard version differs from
 * ONBOARD_VERSION, and that check records the current version at once. The bottom bar is hidden
 * while the onboarding screen is shown.
 */
package com.talbemex.Verifier

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.setupWithNavController
import com.talbemex.Verifier.data.sharedprefs.SharedPrefsStorage
import com.google.android.material.bottomnavigation.BottomNavigationView

class MainActivity : AppCompatActivity() {
  companion object {
    /**
     * Changing this string shows onboarding again on existing installs, because any stored value
     * that differs from it triggers onboarding.
     */
    const val ONBOARD_VERSION = "3.1"
  }

  private val sharedPrefs by lazy { SharedPrefsStorage.getInstance(this) }
  private val bottomNavigationView by lazy { findViewById<BottomNavigationView>(R.id.bottom_nav) }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main)
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    window.statusBarColor = Color.BLACK
    val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
    val navController = navHostFragment.navController
    // Handle intro/onboarding of first time users or new versions
    val startDest = if (savedInstanceState == null && shouldOnboard()) R.id.onboard_fragment else R.id.verify_fragment
    val graph = navController.navInflater.inflate(R.navigation.app)
    // The start destination is set before the graph is assigned, because assigning the graph
    // navigates to its start.
    graph.setStartDestination(startDest)
    navController.graph = graph
    navController.addOnDestinationChangedListener { _, destination, _ ->
      if (destination.id == R.id.onboard_fragment) {
        bottomNavigationView.visibility = View.GONE
      } else {
        bottomNavigationView.visibility = View.VISIBLE
      }
    }
    bottomNavigationView.setupWithNavController(navController)
    // With a reselect listener set, tapping the current tab does not navigate to it again.
    bottomNavigationView.setOnNavigationItemReselectedListener { /** noop */ }
  }

  private fun shouldOnboard(): Boolean {
    // The version is saved right after the comparison, so onboarding shows once per
    // ONBOARD_VERSION value and never again until it changes.
    val shouldOnboard = sharedPrefs.getOnboardVersion() != ONBOARD_VERSION
    sharedPrefs.setOnboardVersion(ONBOARD_VERSION)
    return shouldOnboard
  }
}
