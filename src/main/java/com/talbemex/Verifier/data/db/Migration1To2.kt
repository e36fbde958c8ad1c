/*
 * Splits each v1 verify_table row into a verify_table_v2 row, which holds the service fields,
 * match status and timestamp, and up to two codes_table rows, one from dwm_payload and one from
 * barcode_payload, each linked back by verify_id. Rows with dwm_payload_type 'v9' take a separate
 * path that encodes their subtype in match_status. Every copy reads verify_table, so it is dropped
 * only at the end. Barcode codes get no scale or rotation and keep NULL there.
 */
package com.talbemex.Verifier.data.db

import android.database.SQLException
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration1To2 : Migration(1, 2) {

    override fun migrate(db: SupportSQLiteDatabase) {
        // codes_table is created first although its foreign key names verify_table_v2; SQLite
        // accepts a reference to a table that does not exist yet.
        try {
            // Create the new codes_table.
            db.execSQL("CREATE TABLE codes_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, verify_id TEXT, cpm_path TEXT, img_path TEXT, scale FLOAT, rotation FLOAT, FOREIGN KEY (verify_id) REFERENCES verify_table_v2(_id));")
            // Create the new verify_table_v2.
            db.execSQL("CREATE TABLE verify_table_v2 (_id TEXT PRIMARY KEY, dwm_service_title TEXT, dwm_service_subtitle TEXT, dwm_service_description TEXT, dwm_service_url TEXT, dwm_service_image_path TEXT, match_status INTEGER, timestamp INTEGER);")
            // Copy non-subtype verifications from verify_table to verify_table_v2.
            db.execSQL("INSERT INTO verify_table_v2 (_id, match_status, timestamp, dwm_service_title, dwm_service_subtitle, dwm_service_url, dwm_service_image_path) SELECT _id, match_status, timestamp, dwm_service_title, dwm_service_subtitle, dwm_service_url, dwm_service_image_path FROM verify_table WHERE dwm_payload_type != 'v9';")
            // Copy non-subtype verify_table.dwm_payload to codes_table.cpm_path and
            // verify_table.dwm_camera_capture_path to codes_table.img_path.
            db.execSQL(
                "INSERT INTO codes_table (cpm_path, verify_id, img_path, scale, rotation) "
                        + "SELECT dwm_payload, _id, dwm_camera_capture_path, dwm_scale, dwm_rotation "
                        + "FROM verify_table WHERE dwm_payload != \"\" "
                        + "AND dwm_payload_type != 'v9';")
            // Copy barcode_payload to codes_table.cpm_path and
            // barcode_camera_capture_path to codes_table.img_path.
            db.execSQL(
                "INSERT INTO codes_table (cpm_path, verify_id, img_path) "
                        + "SELECT barcode_payload, _id, barcode_camera_capture_path "
                        + "FROM verify_table WHERE barcode_payload != \"\";")
            // Must run before the drop below, since it reads the same v1 rows.
            migrateSubtypeVerifications(db)
            // Remove v1 verify table.
            db.execSQL("DROP TABLE verify_table;")
        } catch (e: SQLException) {
            throw e
        }
    }

    /**
     * For each subtype 0, 1 and 2, copies the matching 'v9' verifications with match_status set to
     * 900 plus the subtype (subtype 2 becomes 902), and copies their non-empty payloads into
     * codes_table; 'v9' rows with any other subtype get no verify_table_v2 row.
     */
    private fun migrateSubtypeVerifications(db: SupportSQLiteDatabase) {
        // Subtype verifications get a match_status of 900 + subtype.
        val subtypeStatusBase = 900
        for (subType in 0..2) {
            // Copy dwm_payload_subtype verifications from verify_table to verify_table_v2.
            db.execSQL("INSERT INTO verify_table_v2 (_id, match_status, timestamp, dwm_service_title, dwm_service_subtitle, dwm_service_url, dwm_service_image_path) SELECT _id, " + (subtypeStatusBase + subType).toString() + " , timestamp, dwm_service_title, dwm_service_subtitle, dwm_service_url, dwm_service_image_path FROM verify_table WHERE dwm_payload_type == 'v9' AND dwm_payload_subtype == " + subType.toString() + ";")
            // Copy dwm_payload_subtype verify_table.dwm_payload to codes_table.cpm_path
            // and verify_table.dwm_camera_capture_path to codes_table.img_path.
            db.execSQL(
                "INSERT INTO codes_table (cpm_path, verify_id, img_path, scale, rotation) "
                        + "SELECT dwm_payload, _id, dwm_camera_capture_path, dwm_scale, dwm_rotation "
                        + "FROM verify_table WHERE dwm_payload != \"\" AND dwm_payload_type == 'v9' "
                        + "AND dwm_payload_subtype == " + subType.toString() + ";"
            )
        }
    }
}
