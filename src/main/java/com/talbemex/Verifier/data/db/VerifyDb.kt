package com.talbemex.Verifier.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.talbemex.Verifier.data.db.entity.CodeEntity
import com.talbemex.Verifier.data.db.entity.LocationEntity
import com.talbemex.Verifier.data.db.entity.ResolveDataEntity
import com.talbemex.Verifier.data.db.entity.SessionEntity

/**
 * A room database for Verifier.
 *
 * Should only be accessed through [VerifyDao]
 */
@Database(entities = [SessionEntity::class, CodeEntity::class, LocationEntity::class, ResolveDataEntity::class], version = 5, exportSchema = false)
@TypeConverters(EnumSetConverter::class, SessionTypeConverter::class)
abstract class VerifyDb : RoomDatabase(){

    /**
     * Room generates the implementation of this DAO at build time.
     */
    abstract fun verifyDao(): VerifyDao

    companion object {
        // singleton boilerplate
        @Volatile private var INSTANCE: VerifyDb? = null

        /**
         * Every caller shares one instance for the process, built from the application context so
         * that no Activity is kept alive.
         */
        @JvmStatic
        @JvmOverloads
        fun getDatabase(context: Context, name: String = "verify.db"): VerifyDb =
            INSTANCE ?: synchronized(this){
                val db = INSTANCE ?: Room.databaseBuilder(context.applicationContext, VerifyDb::class.java, name)
                    .addCallback(object: Callback() {
                        // This runs on every open, after any migration. The IF NOT EXISTS clauses
                        // make repeat runs no-ops, and triggers lost when codes_table is recreated
                        // get rebuilt here.
                        override fun onOpen(db: SupportSQLiteDatabase) {
                            // if table doesn't exist, create it: this is used by the triggers below to keep track
                            // of the temporary images which need to be deleted.
                            db.execSQL("CREATE TABLE IF NOT EXISTS temp_img_table (img_path TEXT);")
                            // Delete trigger: Logs the image paths of the codes which are being deleted from codes_table.
                            db.execSQL(
                                "CREATE TRIGGER IF NOT EXISTS delete_trigger BEFORE DELETE ON codes_table FOR EACH ROW BEGIN INSERT INTO temp_img_table (img_path) VALUES (OLD.img_path); END"
                            )
                            // Insert trigger: Checks to see if an image is still being used in the db, if so,
                            // removes it from the 'deleted' record.
                            db.execSQL(
                                "CREATE TRIGGER IF NOT EXISTS insert_trigger AFTER INSERT ON codes_table FOR EACH ROW BEGIN DELETE FROM temp_img_table WHERE img_path = NEW.img_path; END"
                            )
                            super.onOpen(db)
                        }
                    })
                    .addMigrations(*MIGRATIONS)
                    .fallbackToDestructiveMigration()
                    .build()
                // INSTANCE is assigned only after build() returns, so other threads that read the
                // volatile field see a finished database.
                INSTANCE = db
                db
            }

        /**
         * Room chooses a migration by its start and end version. Any upgrade path these don't
         * cover falls back to destructive migration, which drops all stored data.
         */
        val MIGRATIONS: Array<Migration> = arrayOf(Migration1To2(), Migration2To3(), Migration3To4(), Migration4To5())
    }
}
