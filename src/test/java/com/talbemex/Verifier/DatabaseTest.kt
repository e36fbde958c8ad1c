/*
 * Checks the verification database under Robolectric: files written with plain SQL at versions 1
 * to 4 must open through VerifyDb at version 5 with their sessions intact, and a failing migration
 * must leave its file as it was. Stored sessions must survive upsert, delete and restore, and
 * legacy codes must keep their equality through hashing and parcelling. write builds each old
 * file, open resets singletons and opens VerifyDb, and openAndDump renders sessions with dump, so
 * one string comparison covers every migrated field.
 */
package com.talbemex.Verifier

import android.content.Context
import android.database.DatabaseUtils
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.os.Parcel
import androidx.test.core.app.ApplicationProvider
import com.talbemex.Verifier.data.db.VerifyDb
import com.talbemex.Verifier.data.db.entity.CodeEntity
import com.talbemex.Verifier.data.db.entity.LocationEntity
import com.talbemex.Verifier.data.db.entity.ResolveDataEntity
import com.talbemex.Verifier.data.db.entity.ScanMode
import com.talbemex.Verifier.data.db.entity.SessionEntity
import com.talbemex.Verifier.data.db.entity.SessionType
import com.talbemex.Verifier.data.db.legacy.CodeFactory
import com.talbemex.Verifier.data.db.legacy.LegacyVerifyContract
import com.talbemex.Verifier.data.db.legacy.Verification
import com.talbemex.Verifier.data.db.legacy.VerificationStatus
import com.talbemex.Verifier.data.model.HistorySession
import com.talbemex.Verifier.history.HistoryRepository
import com.talbemex.Verifier.util.FileUtils
import com.talbemex.dms.payload.Payload
import java.io.File
import java.util.EnumSet
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J15: VerifyDb opens fresh and old databases at version 5; the storage rules the scan and history jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val wm = "TBX:v7.0:00012345678905"
    private val bc = "UPCA:012345678905"
    /**
     * Codes table as versions 2 and 3 left it, shared by three of the old files; its foreign key
     * names verify_table_v2 in the version 3 file too.
     */
    private val v2Codes = "CREATE TABLE codes_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, verify_id TEXT, cpm_path TEXT, img_path TEXT, scale FLOAT, rotation FLOAT, FOREIGN KEY (verify_id) REFERENCES verify_table_v2(_id))"

    /** A database file written with plain SQL, as the app at [version] left it. */
    private fun write(name: String, version: Int, vararg sql: String) =
        SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath(name).apply { parentFile!!.mkdirs() }, null).use { db ->
            sql.forEach(db::execSQL)
            // The version is set after the statements, so VerifyDb treats the file as written at
            // that version and migrates from there; use closes the file first.
            db.version = version
        }

    /** VerifyDb.getDatabase keeps one instance per process; each database here is opened afresh. */
    private fun open(name: String): VerifyDb {
        // Without the reset, later calls would return the database opened first instead of the
        // named file.
        resetAppSingletons()
        return VerifyDb.getDatabase(ctx, name)
    }

    /**
     * Returns the first column of the first row as a string; every query here yields one row.
     */
    private fun VerifyDb.value(sql: String) = openHelper.writableDatabase.query(sql).use { it.moveToFirst(); it.getString(0) }

    /**
     * Renders "id timestamp scanModes type latitude:" then, per code, " cpmPath imgPath scale
     * rotation" and, per resolve, " [title content thumbnail]", codes separated by commas; a
     * missing location prints null.
     */
    private fun HistorySession.dump() = "$sessionId $timestamp $scanMode $sessionType ${location?.latitude}:" +
        codes.joinToString(",") { c -> " ${c.cpmPath} ${c.imgPath} ${c.scale} ${c.rotation}" + c.resolves.joinToString("") { " [${it.getTitle()} ${it.getContent()} ${it.getThumbnailUrl()}]" } }

    private suspend fun openAndDump(name: String, vararg ids: String): List<String> {
        val db = open(name)
        // Sessions are compared in the DAO's order, which in the version 1 case puts b before a.
        return db.verifyDao().getSessions(arrayOf(*ids)).map { it.dump() }.also {
            // The version is read after the DAO query has opened and migrated the file, and must
            // be 5 whatever version it started at.
            assertEquals(5, db.openHelper.readableDatabase.version)
            db.close()
        }
    }

    @Test
    fun databasesWrittenAtVersions1To4OpenAtVersion5WithTheirData() = runBlocking {
        // Version 1 columns are the contract's COLUMN_ constants, read by reflection and joined
        // with commas, without types.
        val v1Columns = LegacyVerifyContract.V1_VerifyEntry::class.java.fields.filter { it.name.startsWith("COLUMN_") }.joinToString { it.get(null) as String }
        write("v1.db", 1, "CREATE TABLE verify_table (_id TEXT PRIMARY KEY, $v1Columns)",
            "INSERT INTO verify_table (_id, timestamp, dwm_payload, dwm_payload_type, dwm_camera_capture_path, dwm_scale, dwm_rotation, barcode_payload, barcode_camera_capture_path, match_status, dwm_service_title, dwm_service_subtitle, dwm_service_url, dwm_service_image_path) " +
                "VALUES ('a', 100, '$wm', 'v7', 'wm.jpg', 1.5, 90.0, '$bc', 'bc.jpg', 1, 'Title', 'Sub', 'http://x', 'thumb.png')",
            "INSERT INTO verify_table (_id, timestamp, dwm_payload, dwm_payload_type, dwm_payload_subtype, dwm_camera_capture_path, dwm_scale, dwm_rotation, barcode_payload) " +
                "VALUES ('b', 200, 'TBX:v9.1:00012345678905:LOT', 'v9', 1, 'v9.jpg', 2.0, 0.0, '')")
        // Row a becomes two codes: the watermark with one resolve built from title, URL and image
        // path, and the barcode at 0.0 0.0 with none. Row b, with an empty barcode payload, gets
        // only its watermark and a resolve of nulls. All sessions come out as Scan, Verify,
        // without location.
        assertEquals(listOf(
            "b 200 [Scan] Verify null: TBX:v9.1:00012345678905:LOT v9.jpg 2.0 0.0 [null null null]",
            "a 100 [Scan] Verify null: $wm wm.jpg 1.5 90.0 [Title http://x thumb.png], $bc bc.jpg 0.0 0.0"), openAndDump("v1.db", "a", "b"))

        // The barcode's NULL scale and rotation become 0.0, and the verify row's service columns
        // turn into a resolve on the watermark only.
        write("v2.db", 2, v2Codes,
            "CREATE TABLE verify_table_v2 (_id TEXT PRIMARY KEY, dwm_service_title TEXT, dwm_service_subtitle TEXT, dwm_service_description TEXT, dwm_service_url TEXT, dwm_service_image_path TEXT, match_status INTEGER, timestamp INTEGER)",
            "INSERT INTO verify_table_v2 VALUES ('c', 'T2', 'S2', 'D2', 'u2', 'i2', 1, 300)",
            "INSERT INTO codes_table (verify_id, cpm_path, img_path, scale, rotation) VALUES ('c', '$bc', 'c1.jpg', NULL, NULL), ('c', '$wm', 'c2.jpg', 0.5, 45)")
        assertEquals(listOf("c 300 [Scan] Verify null: $bc c1.jpg 0.0 0.0, $wm c2.jpg 0.5 45.0 [T2 u2 i2]"), openAndDump("v2.db", "c"))

        // Resolves live in their own table keyed by code id, so the code is inserted with the id 7
        // its resolve refers to.
        write("v3.db", 3, v2Codes,
            "CREATE TABLE verify_table_v3 (_id TEXT PRIMARY KEY, match_status INTEGER, timestamp INTEGER)",
            "CREATE TABLE resolve_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, code_id INTEGER, dwm_service_title TEXT, dwm_service_subtitle TEXT, dwm_service_description TEXT, dwm_service_url TEXT, dwm_service_image_path TEXT, FOREIGN KEY (code_id) REFERENCES codes_table(_id))",
            "INSERT INTO verify_table_v3 VALUES ('d', 1, 400)",
            "INSERT INTO codes_table VALUES (7, 'd', '$wm', 'd.jpg', 1.0, 2.0)",
            "INSERT INTO resolve_table (code_id, dwm_service_title, dwm_service_url, dwm_service_image_path) VALUES (7, 'T3', 'u3', 'i3')")
        assertEquals(listOf("d 400 [Scan] Verify null: $wm d.jpg 1.0 2.0 [T3 u3 i3]"), openAndDump("v3.db", "d"))

        // The stored scan mode 3 comes back as Scan and SignalSight, and the location row supplies
        // latitude 52.5.
        write("v4.db", 4,
            "CREATE TABLE verify_table (_id TEXT NOT NULL PRIMARY KEY, scan_mode INTEGER NOT NULL DEFAULT 1, timestamp INTEGER)",
            "CREATE TABLE codes_table (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, verify_id TEXT, cpm_path TEXT, img_path TEXT, scale REAL NOT NULL DEFAULT 0, rotation REAL NOT NULL DEFAULT 0, FOREIGN KEY (verify_id) REFERENCES verify_table (_id) ON DELETE CASCADE)",
            "CREATE TABLE resolve_table (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, code_id INTEGER NOT NULL, title TEXT, subtitle TEXT, contentl TEXT, img_path TEXT, FOREIGN KEY (code_id) REFERENCES codes_table (_id) ON DELETE CASCADE)",
            "CREATE INDEX index_codes_table_verify_id ON codes_table (verify_id)",
            "CREATE INDEX index_resolve_table_code_id ON resolve_table (code_id)",
            "CREATE TABLE location_table (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, verify_id TEXT, latitude REAL, longitude REAL, accuracy REAL, FOREIGN KEY (verify_id) REFERENCES verify_table (_id) ON UPDATE NO ACTION ON DELETE CASCADE)",
            "CREATE UNIQUE INDEX index_location_table_verify_id ON location_table (verify_id)",
            "INSERT INTO verify_table VALUES ('e', 3, 500)",
            "INSERT INTO codes_table VALUES (1, 'e', '$wm', 'e.jpg', 1.0, 0.0)",
            "INSERT INTO resolve_table VALUES (1, 1, 'T4', 'S4', 'u4', 'i4')",
            "INSERT INTO location_table VALUES (1, 'e', 52.5, 13.4, 5.0)")
        assertEquals(listOf("e 500 [Scan, SignalSight] Verify 52.5: $wm e.jpg 1.0 0.0 [T4 u4 i4]"), openAndDump("v4.db", "e"))
    }

    @Test
    fun aFailingMigrationStepLeavesTheDatabaseAtItsVersionWithItsData() {
        // A v2 file whose verify table lacks the service columns: the step that reads them fails.
        write("v2-short.db", 2, v2Codes,
            "CREATE TABLE verify_table_v2 (_id TEXT PRIMARY KEY, match_status INTEGER, timestamp INTEGER)",
            "INSERT INTO verify_table_v2 VALUES ('f', 1, 600)",
            "INSERT INTO codes_table (verify_id, cpm_path, img_path) VALUES ('f', '$bc', 'f.jpg')")
        // The migration's SQLException escapes openAndDump; runBlocking is needed for the suspend
        // call.
        assertThrows(SQLException::class.java) { runBlocking { openAndDump("v2-short.db", "f") } }
        // Reopened read-only with plain SQLite, the file must still be at version 2 with its one
        // verify row.
        SQLiteDatabase.openDatabase(ctx.getDatabasePath("v2-short.db").path, null, SQLiteDatabase.OPEN_READONLY).use {
            assertEquals("2 1", "${it.version} ${DatabaseUtils.queryNumEntries(it, "verify_table_v2")}")
        }
    }

    @Test
    fun storedSessionsKeepCodesImagesAndLocationsThroughUpsertDeleteAndRestore() = runBlocking {
        val db = open("fresh.db")
        val dao = db.verifyDao()
        // A second code upserted into a session keeps the first code, its image and the scan mode.
        dao.upsertSession(SessionEntity("s", SessionType.Verify), CodeEntity("s", wm, 1.0, 2.0))
        // The first code's id is needed for the image path and resolve updates that follow.
        val first = dao.getVerifySession("s")!!.codes.single()
        // One updated row shows the id matched the stored code.
        assertEquals(1, dao.updateImagePath(first.id, "one.jpg"))
        dao.insertResolves(listOf(ResolveDataEntity(first.id, "thumb.png", "T", "S", "C")))
        dao.updateScanMode("s", EnumSet.of(ScanMode.Scan, ScanMode.SignalSight))
        // Upserting session s again adds the barcode and a location; the watermark keeps its
        // image, its resolve and the scan modes set above.
        dao.upsertSession(SessionEntity("s", SessionType.Verify), CodeEntity("s", bc, 0.0, 0.0), LocationEntity("s", 1.0, 2.0, 3f))
        assertEquals(listOf(wm, bc), dao.getVerifySession("s")!!.codes.map { it.cpmPath })
        // The timestamp is zeroed by copy so only stored fields are compared; the barcode's empty
        // image path gives two spaces, and the resolve shows title T, content C and thumbnail
        // thumb.png.
        assertEquals("s 0 [Scan, SignalSight] Verify 1.0: $wm one.jpg 1.0 2.0 [T C thumb.png], $bc  0.0 0.0",
            dao.getHistorySession("s")!!.copy(timestamp = 0).dump())
        // A session without a location row is found.
        dao.upsertSession(SessionEntity("n", SessionType.Inspect), CodeEntity("n", bc, 0.0, 0.0))
        // A session without a location row still loads, with location null.
        assertEquals("n Inspect null", dao.getHistorySession("n")!!.run { "$sessionId $sessionType $location" })

        // Delete takes codes, resolves and location along and marks the codes' images for deletion.
        val stored = dao.getSessions(arrayOf("s")).single()
        // The image exists on disk so deleteTemp has a file to remove.
        File(ctx.filesDir, "one.jpg").writeText("jpeg")
        dao.delete("s")
        assertEquals(null, dao.getHistorySession("s"))
        // One query concatenates four counts: codes of s, all resolves, all locations and marks
        // for one.jpg; session n has no resolves or location, so the zeros concern s.
        assertEquals("0 0 0 1", db.value("SELECT (SELECT count(*) FROM codes_table WHERE verify_id = 's') || ' ' || (SELECT count(*) FROM resolve_table) || ' ' || " +
            "(SELECT count(*) FROM location_table) || ' ' || (SELECT count(*) FROM temp_img_table WHERE img_path = 'one.jpg')"))
        // Undo brings the session back as it was, and its image is no longer marked.
        dao.restoreSession(stored)
        // The restored session must equal the copy read before deletion.
        assertEquals(stored, dao.getSessions(arrayOf("s")).single())
        assertEquals("0", db.value("SELECT count(*) FROM temp_img_table"))
        // Deleted for good: HistoryRepository.deleteTemp removes the image from disk and the mark.
        dao.delete("s")
        // The second delete marks the image again; deleteTemp then removes the file from filesDir
        // and the mark.
        HistoryRepository(FileUtils(ctx.filesDir), db).deleteTemp()
        assertFalse(File(ctx.filesDir, "one.jpg").exists())
        assertEquals("0", db.value("SELECT count(*) FROM temp_img_table"))
        db.close()
    }

    @Test
    fun legacyCodesKeepTheirHashParcelWithTheirVerificationAndShowLongPrintIds() {
        // A stored code and a fresh decode of the same payload are one entry, also after the GS1 metadata is read.
        val stored = CodeFactory.createCode(CodeEntity(7, "s", wm, "", 0.0, 0.0))
        // The code is added to the set before getGS1Metadata runs, so finding it afterwards shows
        // its hash did not change with the metadata read.
        val codes = hashSetOf(stored)
        stored.getGS1Metadata()
        // A code decoded anew from the same payload must be found too, so it hashes and compares
        // equal to the stored one.
        assertTrue(stored in codes && CodeFactory.createCode(Payload(wm), null) in codes)

        val verification = Verification(mutableListOf(stored, CodeFactory.createCode(bc)), VerificationStatus.MATCH, 100L)
        val parcel = Parcel.obtain()
        verification.writeToParcel(parcel, 0)
        // Rewinding to position 0 lets the parcel be read back; the copy must equal the original.
        parcel.setDataPosition(0)
        assertEquals(verification, Verification.CREATOR.createFromParcel(parcel))
        parcel.recycle()

        // A print watermark's hex id past 31 bits.
        assertEquals("4294967296", CodeFactory.createCode("TBX:v5.0:100000000").getPrimaryDecodedData(null))
    }
}
