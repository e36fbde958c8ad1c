/*
 * Writes bitmaps as JPEG files and deletes files, each at a path relative to baseDir, running the
 * blocking file work on the IO dispatcher instead of the caller's thread.
 */
package com.talbemex.Verifier.util

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class FileUtils(val baseDir: File) {

    suspend fun saveImage(bitmap: Bitmap, path: String) = coroutineScope {
        withContext(Dispatchers.IO) {
            val imageFile = File(baseDir, path)
            val out = FileOutputStream(imageFile)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            out.close()
        }
    }

    suspend fun deleteImage(path: String) = coroutineScope {
        withContext(Dispatchers.IO) {
            val imageFile = File(baseDir, path)
            // The Boolean from delete, false when nothing was removed, becomes the method's
            // result.
            imageFile.delete()
        }
    }
}
