package com.talbemex.Verifier

import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import com.talbemex.Verifier.util.YuvHelper
import com.talbemex.capture.camera.ImagePlane
import com.talbemex.dms.readers.ImageFrame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CaptureTest {
    /** An NV21 frame: left half pure red, right half mid grey. */
    private fun frame(w: Int, h: Int): ImageFrame {
        val nv21 = ByteArray(w * h * 3 / 2)
        for (y in 0 until h) for (x in 0 until w) nv21[y * w + x] = (if (x < w / 2) 81 else 128).toByte()
        for (y in 0 until h / 2) for (x in 0 until w step 2) {
            val (v, u) = if (x < w / 2) 240 to 90 else 128 to 128
            nv21[w * h + y * w + x] = v.toByte()
            nv21[w * h + y * w + x + 1] = u.toByte()
        }
        return ImageFrame(w, h, arrayOf(ImagePlane(ByteBuffer.wrap(nv21))))
    }

    @Test
    fun yuvFrameBecomesScaledRotatedBitmap() {
        val helper = YuvHelper(ApplicationProvider.getApplicationContext())
        // 1100 px wide: (1100 + 1) / 550 = 2, so the frame is scaled by 1/3; 90 degrees swaps the sides.
        val bitmap = helper.yuvFrameToBitmap(frame(1100, 600), 90)
        assertEquals(200, bitmap.width)
        assertTrue(bitmap.height in 365..368)
        val red = bitmap.getPixel(100, 40)
        val grey = bitmap.getPixel(100, 320)
        assertTrue(Color.red(red) > 200 && Color.green(red) < 60 && Color.blue(red) < 60)
        assertTrue(Color.red(grey) in 110..150 && Math.abs(Color.red(grey) - Color.blue(grey)) < 10)
    }
}
