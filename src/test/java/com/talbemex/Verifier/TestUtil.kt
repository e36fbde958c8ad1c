package com.talbemex.Verifier

import android.content.Context
import android.graphics.Point
import android.net.ConnectivityManager
import android.net.ConnectivityManager.TYPE_WIFI
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.net.NetworkInfo.DetailedState
import android.net.NetworkInfo.State
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.trackers.Trackers
import com.talbemex.Verifier.data.db.VerifyDb
import com.talbemex.Verifier.data.sharedprefs.SharedPrefsStorage
import com.talbemex.Verifier.detailcommon.DetailRepository
import com.talbemex.dms.payload.Payload
import com.talbemex.dms.readers.DataDictionary
import com.talbemex.dms.readers.ImageFrame
import com.talbemex.dms.readers.ReaderResult
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/** Runs the main looper until it is idle (several rounds, for work that posts more work). */
fun idleMain() = repeat(5) { shadowOf(Looper.getMainLooper()).idle() }

private fun composeNodes(root: View): List<SemanticsNode> {
    val out = mutableListOf<SemanticsNode>()
    fun walk(v: View) {
        if (v is ViewRootForTest) out += v.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(root)
    return out
}

/** The texts Compose shows under root. */
fun composeTexts(root: View): List<String> =
    composeNodes(root).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

/** Clicks the Compose node (e.g. a Button) that shows text, as a tap would. */
fun clickCompose(root: View, text: String) {
    val node = composeNodes(root).first { n ->
        n.config.getOrNull(SemanticsActions.OnClick) != null &&
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
    }
    node.config[SemanticsActions.OnClick].action!!.invoke()
    idleMain()
}

/**
 * The app's singletons (database, preferences, detail cache, WorkManager and its constraint trackers) live in statics that
 * outlive a test's application: each test starts without them.
 */
fun resetAppSingletons() {
    for ((type, field) in listOf(VerifyDb::class.java to "INSTANCE", SharedPrefsStorage::class.java to "instance",
            DetailRepository::class.java to "instance",
            WorkManagerImpl::class.java to "sDelegatedInstance", WorkManagerImpl::class.java to "sDefaultInstance",
            Trackers::class.java to "sInstance"))
        type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
}

/** Marks the device's network connected: telemetry work needs one, which WorkManager takes to be a validated one. */
fun connectValidatedNetwork(context: Context) {
    val cm = shadowOf(context.getSystemService(ConnectivityManager::class.java))
    cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, TYPE_WIFI, 0, true, State.CONNECTED))
    cm.setNetworkCapabilities(context.getSystemService(ConnectivityManager::class.java).activeNetwork,
        ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NET_CAPABILITY_VALIDATED) })
}

/** A reader result holding one typed payload (with optional reader metadata), as the espresso input makes it. */
fun typedResult(text: String, metadata: DataDictionary? = null): ReaderResult {
    val payload = Payload(text)
    val dictionaries = metadata?.let { listOf(it) }
    return object : ReaderResult {
        override fun getFrameNumber(): Int = 0
        override fun getImageFrame(): ImageFrame? = null
        override fun getSymbologiesProcessed(): Int = 0
        override fun getPayloads(): List<Payload> = listOf(payload)
        override fun getImageSize(): Point = Point()
        override fun getNewPayloads(): List<Payload> = payloads
        override fun getMetadata(p0: Payload): List<DataDictionary>? = dictionaries
        override fun getMetadataForAllPayloads(): Map<Payload, List<DataDictionary>> =
            dictionaries?.let { mapOf(payload to it) } ?: emptyMap()
    }
}
