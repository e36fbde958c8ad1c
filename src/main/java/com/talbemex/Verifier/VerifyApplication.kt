/*
 * Supplies a custom WorkManager configuration whose worker factory receives shield and telemetry
 * repositories. Those repositories are built here from separate HTTP clients for two base paths,
 * shared preferences and the database DAO. WorkManager reads this configuration through
 * Configuration.Provider, and the factory then gives workers these repositories.
 */
package com.talbemex.Verifier

import android.app.Application
import androidx.work.Configuration
import com.talbemex.Verifier.data.HttpClient
import com.talbemex.Verifier.data.db.VerifyDb
import com.talbemex.Verifier.data.sharedprefs.SharedPrefsStorage
import com.talbemex.Verifier.data.shield.ShieldApi
import com.talbemex.Verifier.data.telemetry.TelemetryApi
import com.talbemex.Verifier.telemetry.ShieldRepository
import com.talbemex.Verifier.telemetry.TelemetryRepository
import com.talbemex.Verifier.telemetry.TelemetryWorkerFactory
import kotlinx.coroutines.GlobalScope

class VerifyApplication : Application(), Configuration.Provider  {
  companion object {
    private const val SHIELD_PATH = "https://signin.example/"
    private const val TELEMETRY_PATH = "https://resolver.example/"
  }
  /**
   * Exposes GlobalScope for application-wide coroutines; work launched there is not bound to any
   * component lifecycle.
   */
  val applicationScope = GlobalScope

  /**
   * Each call builds new API clients and repositories, while the database and shared preferences
   * come from their getDatabase and getInstance accessors.
   */
  override fun getWorkManagerConfiguration(): Configuration {
    val db = VerifyDb.getDatabase(this)
    val telemetryApi = TelemetryApi(HttpClient(TELEMETRY_PATH))
    val shieldApi = ShieldApi(HttpClient(SHIELD_PATH))
    // The application context is passed so the storage does not hold a shorter-lived context.
    val sharedPrefsStorage = SharedPrefsStorage.getInstance(this.applicationContext)
    val shieldRepository = ShieldRepository(shieldApi, sharedPrefsStorage)
    val telemetryRepository = TelemetryRepository(telemetryApi, sharedPrefsStorage, db.verifyDao())
    return Configuration.Builder()
        .setWorkerFactory(
          TelemetryWorkerFactory(
              shieldRepository = shieldRepository,
              telemetryRepository = telemetryRepository
          )
        )
        .build()
  }

}
