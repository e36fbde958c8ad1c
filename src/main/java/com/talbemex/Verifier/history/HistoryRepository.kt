/*
 * Exposes saved history sessions as paged LiveData and deletes or restores them through the DAO,
 * running each write on the injected dispatcher (IO by default). Deleting touches both database
 * rows and image files on disk. deleteAll and deleteImage both finish through deleteTemp, which
 * walks the temp image table and removes each file before its row.
 */
package com.talbemex.Verifier.history

import android.database.Cursor
import androidx.lifecycle.LiveData
import androidx.paging.DataSource
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import androidx.sqlite.db.SupportSQLiteQueryBuilder
import com.talbemex.Verifier.data.db.VerifyDao
import com.talbemex.Verifier.data.db.VerifyDb
import com.talbemex.Verifier.data.model.HistorySession
import com.talbemex.Verifier.util.FileUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

open class HistoryRepository constructor(private val fileUtils: FileUtils, private val db: VerifyDb, private val dispatcher: CoroutineContext = Dispatchers.IO) {

    private val verifyDao: VerifyDao = db.verifyDao()

    /**
     * Wraps the DAO's paging factory so pages of pageSize items load lazily as the LiveData is
     * observed.
     */
    open fun getSessions(pageSize: Int) = toLiveData(verifyDao.sessions, pageSize)

    open suspend fun deleteAll(): Unit = coroutineScope {
        withContext(dispatcher) {
            verifyDao.deleteAll()
            // Called with no arguments, deleteTemp clears every temp image file and row after the
            // sessions are gone.
            deleteTemp()
        }
    }

    open suspend fun deleteById(vararg selection: String): Unit = coroutineScope {
        withContext(dispatcher) {
            verifyDao.delete(*selection)
        }
    }

    open suspend fun deleteImage(path: String?): Unit = coroutineScope {
        withContext(dispatcher) {
            if (path != null) {
                fileUtils.deleteImage(path)
                // Also drops the matching temp table row, so the table no longer lists a file
                // already removed.
                deleteTemp(path)
            }
        }
    }

    // Deletes the given temp images (all of them when no path is given) from disk and the temp table
    open suspend fun deleteTemp(vararg selection: String): Unit = coroutineScope {
        withContext(dispatcher) {
            val queryBuilder = SupportSQLiteQueryBuilder.builder("temp_img_table")
                    .columns(arrayOf("img_path"))
            // An empty selection adds no WHERE clause, so every temp row is read.
            if (selection.isNotEmpty()) {
                queryBuilder.selection("img_path =?", selection)
            }
            val tempCursor: Cursor = db.query(queryBuilder.create())
            while (tempCursor.moveToNext()) {
                val imgPath = tempCursor.getString(0)
                fileUtils.deleteImage(imgPath)
                // Each row is removed by path right after its file, through the writable database
                // while the cursor is still open.
                db.openHelper.writableDatabase.execSQL("DELETE FROM temp_img_table WHERE img_path =?", arrayOf(imgPath))
            }
            tempCursor.close()
        }
    }

    /**
     * Unlike the other calls, this one has no withContext, so it runs on the caller's context.
     */
    open suspend fun getById(vararg selection: String) = verifyDao.getSessions(selection)

    open suspend fun restoreSession(session: HistorySession): Unit = coroutineScope {
        withContext(dispatcher) {
            verifyDao.restoreSession(session)
        }
    }

    private fun <K, V> toLiveData(factory: DataSource.Factory<K, V>, pageSize: Int): LiveData<PagedList<V>> =
            LivePagedListBuilder(factory, pageSize).build()
}
