/*
 * Rebuilds the three v3 tables under their final names with NOT NULL columns, defaults and ON
 * DELETE CASCADE foreign keys: it creates temp tables, copies the rows in, drops the old tables
 * and renames the temp ones, because SQLite's ALTER TABLE cannot add such constraints.
 * match_status and the service description are not carried over, and every migrated verification
 * gets scan_mode 1. It then indexes the foreign keys, deletes rows left without a parent, as well
 * as verifications without any code, and adds location_table.
 */
package com.talbemex.Verifier.data.db

import android.database.SQLException
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration3To4 : Migration(3, 4) {

    override fun migrate(db: SupportSQLiteDatabase) {
        try {
            // Create temp tables to copy v3 data into and modify the schema.
            db.execSQL("CREATE TABLE verify_temp (_id TEXT NOT NULL PRIMARY KEY, scan_mode INTEGER NOT NULL DEFAULT 1, timestamp INTEGER);")
            // verify_table does not exist until the rename below; the foreign key refers to it by
            // name, so it then points at the rebuilt table.
            db.execSQL("CREATE TABLE codes_temp (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, verify_id TEXT, cpm_path TEXT, img_path TEXT, scale REAL NOT NULL DEFAULT 0, rotation REAL NOT NULL DEFAULT 0, FOREIGN KEY (verify_id) REFERENCES verify_table (_id) ON DELETE CASCADE);")
            db.execSQL("CREATE TABLE resolves_temp (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, code_id INTEGER NOT NULL, title TEXT, subtitle TEXT, contentl TEXT, img_path TEXT, FOREIGN KEY (code_id) REFERENCES codes_table (_id) ON DELETE CASCADE);")
            // Copy data from the v3 tables into the temp tables.
            db.execSQL("INSERT INTO verify_temp (_id, timestamp) SELECT _id, timestamp FROM verify_table_v3")
            // coalesce turns a NULL scale or rotation, as Migration1To2 leaves on barcode codes,
            // into 0, which the NOT NULL columns require.
            db.execSQL("INSERT INTO codes_temp (_id, verify_id, cpm_path, img_path, scale, rotation) SELECT _id, verify_id, cpm_path, img_path, coalesce(scale,0), coalesce(rotation,0) FROM codes_table")
            // dwm_service_url is copied into contentl.
            db.execSQL("INSERT INTO resolves_temp(_id, code_id, title, subtitle, contentl, img_path) SELECT _id, code_id, dwm_service_title, dwm_service_subtitle, dwm_service_url, dwm_service_image_path FROM resolve_table")
            // Drop the existing v3 tables.
            db.execSQL("DROP TABLE IF EXISTS verify_table_v3")
            db.execSQL("DROP TABLE IF EXISTS codes_table")
            db.execSQL("DROP TABLE IF EXISTS resolve_table")
            // Rename temp tables to the v4 table names.
            db.execSQL("ALTER TABLE verify_temp RENAME TO verify_table")
            db.execSQL("ALTER TABLE codes_temp RENAME TO codes_table")
            db.execSQL("ALTER TABLE resolves_temp RENAME TO resolve_table")
            // Create indices
            db.execSQL("CREATE INDEX index_codes_table_verify_id ON codes_table (verify_id)")
            db.execSQL("CREATE INDEX index_resolve_table_code_id ON resolve_table (code_id)")
            // Remove orphaned data
            db.execSQL("DELETE FROM resolve_table WHERE code_id NOT IN (SELECT _id FROM codes_table);")
            db.execSQL("DELETE FROM codes_table WHERE verify_id NOT IN (SELECT _id FROM verify_table);")
            // Drops verifications with no code; getHistorySession inner-joins codes_table and
            // would return null for such a session.
            db.execSQL("DELETE FROM verify_table WHERE _id NOT IN (SELECT verify_id FROM codes_table);")

            // Add the location table
            db.execSQL("CREATE TABLE location_table ( _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, verify_id TEXT, latitude REAL, longitude REAL, accuracy REAL, FOREIGN KEY (verify_id) REFERENCES verify_table (_id) ON UPDATE NO ACTION ON DELETE CASCADE)")
            // The unique index allows one location per verification, so insertLocation's REPLACE
            // overwrites an earlier one.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_location_table_verify_id ON location_table (verify_id)")


        } catch (e: SQLException) {
            e.printStackTrace()
            throw e
        }
    }
}
