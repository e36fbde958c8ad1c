/*
 * Adds session_type to verify_table; existing rows get SessionType.Verify's ordinal, the encoding
 * SessionTypeConverter uses.
 */
package com.talbemex.Verifier.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.talbemex.Verifier.data.db.entity.SessionType

class Migration4To5 : Migration(4, 5) {

    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE verify_table ADD COLUMN session_type INTEGER NOT NULL DEFAULT ${SessionType.Verify.ordinal}")
    }
}
