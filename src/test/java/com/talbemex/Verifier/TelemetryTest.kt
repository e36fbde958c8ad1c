package com.talbemex.Verifier

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.Schedulers
import androidx.work.impl.WorkManagerImpl
import com.talbemex.Verifier.data.db.VerifyDb
import com.talbemex.Verifier.data.db.entity.SessionType
import com.talbemex.Verifier.data.model.HistorySession
import com.talbemex.Verifier.data.sharedprefs.SharedPrefsStorage
import com.talbemex.Verifier.scancommon.VerifyRepository
import com.talbemex.dms.payload.Payload
import com.talbemex.dms.readers.ReaderResult
import java.io.File
import java.lang.reflect.Proxy
import java.util.Collections
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * J14: VerifyRepository.upsert → WorkManager (VerifyApplication's configuration) → TelemetryWorker →
 * HttpClient → the stand-in server (stubs/com/talbemex/standin), started here as its own process on
 * port 443. The app's unchanged URLs reach it through the surefire argLine (hosts file, trust store).
 */
@RunWith(RobolectricTestRunner::class)
class TelemetryTest {
    companion object {
        private const val BARCODE = "UPCA:012345678905"
        private val reportDir = File("target/standin-reports-test")
        private val serverLog: MutableList<String> = Collections.synchronizedList(mutableListOf())
        private lateinit var server: Process

        @BeforeClass @JvmStatic fun startServer() {
            reportDir.deleteRecursively()
            server = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "-cp", "target/classes",
                "com.talbemex.standin.StandInServer", "443", reportDir.path).redirectErrorStream(true).start()
            Thread { server.inputStream.bufferedReader().forEachLine { println(it); serverLog += it } }
                .apply { isDaemon = true }.start()
            awaitLog("listening on")
        }

        @AfterClass @JvmStatic fun stopServer() = server.destroy()

        private fun awaitLog(text: String) {
            repeat(400) { if (serverLog.any { text in it }) return; Thread.sleep(25) }
            fail("the stand-in server did not log '$text': $serverLog")
        }
    }

    private val app = ApplicationProvider.getApplicationContext<VerifyApplication>()
    private val prefs get() = SharedPrefsStorage.getInstance(app)

    @Before @After fun resetSingletons() = resetAppSingletons()

    @Before fun connectNetwork() = connectValidatedNetwork(app)

    /** Stores a new session with one code as the Verify (or Inspect) screen does; returns its id. */
    private fun store(consent: Boolean, type: SessionType = SessionType.Verify): String {
        prefs.setTelemetryConsent(consent)
        val id = UUID.randomUUID().toString()
        val noMetadata = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ReaderResult::class.java)) { _, _, _ -> null }
        val repository = VerifyRepository(WorkManager.getInstance(app), null, prefs, VerifyDb.getDatabase(app).verifyDao())
        runBlocking { repository.upsert(HistorySession(id, emptyList(), type), Payload(BARCODE), noMetadata as ReaderResult) }
        return id
    }

    private fun works() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("telemetry").get()

    /** Waits until there are count telemetry works and each is done: by default ended or waiting for a retry. */
    private fun awaitWorks(count: Int, done: (WorkInfo) -> Boolean = { it.state.isFinished || it.runAttemptCount > 0 &&
            it.state == WorkInfo.State.ENQUEUED }): List<WorkInfo> {
        repeat(800) {
            shadowOf(Looper.getMainLooper()).idle()
            val works = works()
            if (works.size == count && works.all(done)) return works
            Thread.sleep(25)
        }
        throw AssertionError("the telemetry work did not end: ${works()}")
    }

    /** The reports the stand-in server kept for a session: the token each came with, and its JSON body. */
    private fun reportsFor(id: String) = reportDir.listFiles()!!.filter { it.name.endsWith(".query") }
        .map { it.readLines() to File(it.path.removeSuffix(".query") + ".json") }
        .filter { (query, _) -> "CustomKeyIdentifier=$id" in query }
        .map { (query, body) -> query.last().removePrefix("token=") to JSONObject(body.readText()) }

    @Test fun withConsentStoringASessionDeliversOneReportForIt() {
        val id = store(consent = true)
        assertEquals(WorkInfo.State.SUCCEEDED, awaitWorks(1).single().state)
        val (token, report) = reportsFor(id).single()
        assertEquals(prefs.getToken(), token)
        assertTrue(serverLog.any { "issued token $token" in it })
        assertEquals(id, report.getJSONObject("reportContext").getString("reportId"))
        assertEquals("Scan", report.getJSONObject("reportContext").getString("selectedAnalyses"))
        assertEquals(BARCODE, report.getJSONArray("payloads").getJSONObject(0).getString("payload"))
        assertTrue(report.getJSONObject("matchData").has("matchState"))
    }

    @Test fun anInspectSessionsReportCarriesItsMatchStateAndAttributesWithoutRecords() {
        val id = store(consent = true, SessionType.Inspect)
        assertEquals(WorkInfo.State.SUCCEEDED, awaitWorks(1).single().state)
        val matchData = reportsFor(id).single().second.getJSONObject("matchData")
        assertEquals(listOf("attributeMap", "matchState"), matchData.keys().asSequence().sorted().toList())
    }

    @Test fun aRevokedTokenGets401AndTheRetryWithANewTokenIsAccepted() {
        store(consent = true)
        awaitWorks(1)
        val revoked = prefs.getToken()!!
        server.outputStream.apply { write("revoke $revoked\n".toByteArray()); flush() }
        awaitLog("revoked $revoked")

        val id = store(consent = true)
        val retry = awaitWorks(2).single { !it.state.isFinished }
        assertTrue(serverLog.any { "refused a report (401): token $revoked" in it })
        assertEquals(1, retry.runAttemptCount)
        assertNull(prefs.getToken())
        assertTrue(reportsFor(id).isEmpty())

        // WorkManager runs the retry after the request's one-minute backoff, timed by System.currentTimeMillis,
        // which Robolectric does not move: let that minute have passed. First run what the 401 attempt posted to the
        // (paused) main looper: its late Processor.onExecuted would drop the retry's run from the Processor and start
        // it a second time, which puts the running retry back to ENQUEUED.
        shadowOf(Looper.getMainLooper()).idle()
        val wm = WorkManagerImpl.getInstance(app)
        thread {
            wm.workDatabase.workSpecDao().setPeriodStartTime(retry.id.toString(), System.currentTimeMillis() - 60_000)
            Schedulers.schedule(wm.configuration, wm.workDatabase, wm.schedulers)
        }.join()
        assertTrue(awaitWorks(2) { it.state.isFinished }.all { it.state == WorkInfo.State.SUCCEEDED })
        val (token, report) = reportsFor(id).single()
        assertEquals(prefs.getToken(), token)
        assertNotEquals(revoked, token)
        assertEquals(id, report.getJSONObject("reportContext").getString("reportId"))
    }

    @Test fun withoutConsentNothingIsSent() {
        val logged = serverLog.size
        val id = store(consent = false)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(works().isEmpty())
        assertNull(prefs.getToken())
        assertTrue(reportsFor(id).isEmpty())
        assertEquals(logged, serverLog.size)
    }
}
