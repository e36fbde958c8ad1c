/*
 * Gives WorkManager TelemetryWorker instances wired to the shared shield and telemetry
 * repositories, which WorkManager's default constructor-based creation cannot pass in.
 */
package com.talbemex.Verifier.telemetry

import android.content.Context

import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters

class TelemetryWorkerFactory(
        private val shieldRepository: ShieldRepository,
        private val telemetryRepository: TelemetryRepository
) : WorkerFactory() {

    override fun createWorker(
            appContext: Context,
            workerClassName: String,
            workerParameters: WorkerParameters
    ): ListenableWorker? = when (workerClassName) {
        // Matching is by fully qualified class name; returning null for other names leaves them to
        // WorkManager's default creation.
        TelemetryWorker::class.java.name -> TelemetryWorker(
                shieldRepository,
                telemetryRepository,
                appContext,
                workerParameters
        )
        else -> null
    }
}
