/*
 * Moves the service fields off each verification into a new resolve_table row attached to one of
 * its codes, and cuts the verify table down to id, match status and timestamp. For each
 * verify_table_v2 row, it queries that verification's codes, parses each cpm_path with Payload and
 * keeps the last code whose symbology is Image_Talbemex. The remaining columns are bulk-copied
 * into verify_table_v3, and verify_table_v2 is dropped, only after every resolve row is written,
 * since the loop reads the service fields from that table.
 */
package com.talbemex.Verifier.data.db

import android.content.ContentValues
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteQueryBuilder
import com.talbemex.dms.payload.Payload
import com.talbemex.dms.readers.BaseReader

class Migration2To3 : Migration(2, 3) {

    override fun migrate(db: SupportSQLiteDatabase) {
        try {
            // Create the new resolve_table.
            db.execSQL("CREATE TABLE resolve_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, code_id INTEGER, dwm_service_title TEXT, dwm_service_subtitle TEXT, dwm_service_description TEXT, dwm_service_url TEXT, dwm_service_image_path TEXT, FOREIGN KEY (code_id) REFERENCES codes_table(_id));")
            // Create the v3 verify_table.
            db.execSQL("CREATE TABLE verify_table_v3 (_id TEXT PRIMARY KEY, match_status INTEGER, timestamp INTEGER);")
            // Create resolve_table rows for the last DWM payload of each verification.
            val v2Cursor = db.query(
                SupportSQLiteQueryBuilder
                    .builder("verify_table_v2")
                    .columns(
                        arrayOf(
                            "_id", "dwm_service_title", "dwm_service_subtitle", "dwm_service_description",
                            "dwm_service_url", "dwm_service_image_path"
                        )
                    )
                    .create()
            )
            // Runs one codes_table query per verification; v2Cursor stays open meanwhile, while
            // inserts go only to resolve_table.
            while (v2Cursor.moveToNext()) {
                val verifyId = v2Cursor.getString(v2Cursor.getColumnIndex("_id"))
                val qb = SupportSQLiteQueryBuilder
                    .builder("codes_table")
                    .columns(arrayOf("_id", "cpm_path"))
                    .selection("verify_id = ? ", arrayOf(verifyId))
                    .orderBy("_id ASC")
                    .create()
                // Codes come in ascending _id, so the last Image_Talbemex match wins, e.g.
                // Talbemex codes 4 and 7 give code_id 7.
                val codeCursor = db.query(qb)
                // Stays -1 when no code parses as Image_Talbemex; that verification gets no
                // resolve row and its service fields are not kept.
                var codeId = -1
                while (codeCursor.moveToNext()) {
                    val cpmPath = codeCursor.getString(codeCursor.getColumnIndex("cpm_path"))
                    // cpm_path holds either kind of payload copied by Migration1To2, dwm or
                    // barcode, so both kinds are parsed and only Image_Talbemex ones qualify.
                    if (Payload(cpmPath).symbology == BaseReader.ImageSymbology.Image_Talbemex) {
                        codeId = codeCursor.getInt(codeCursor.getColumnIndex("_id"))
                    }
                }
                // Closed on each pass so cursors do not pile up across verifications.
                codeCursor.close()
                if (codeId > -1) {
                    val cv = ContentValues()
                    cv.put("code_id", codeId)
                    cv.put("dwm_service_title", v2Cursor.getString(v2Cursor.getColumnIndex("dwm_service_title")))
                    cv.put("dwm_service_subtitle", v2Cursor.getString(v2Cursor.getColumnIndex("dwm_service_subtitle")))
                    // Migration1To2 never copied dwm_service_description, so for rows that came
                    // from v1 this stays null.
                    cv.put("dwm_service_description", v2Cursor.getString(v2Cursor.getColumnIndex("dwm_service_description")))
                    cv.put("dwm_service_url", v2Cursor.getString(v2Cursor.getColumnIndex("dwm_service_url")))
                    cv.put("dwm_service_image_path", v2Cursor.getString(v2Cursor.getColumnIndex("dwm_service_image_path")))
                    // _id is left out, so AUTOINCREMENT gives each resolve a new id.
                    db.insert("resolve_table", SQLiteDatabase.CONFLICT_REPLACE, cv)
                }
            }
            // Closed before the table it reads is dropped below.
            v2Cursor.close()
            // Copy verify_table_v2 to verify_table_v3.
            db.execSQL("INSERT INTO verify_table_v3 (_id, match_status, timestamp) SELECT _id, match_status, timestamp FROM verify_table_v2;")
            // Drop the v2 verify table.
            db.execSQL("DROP TABLE verify_table_v2;")
        } catch (e: SQLException) {
            throw e
        }
    }
}
