package com.talbemex.Verifier.data.db

import androidx.room.TypeConverter
import com.talbemex.Verifier.data.db.entity.SessionType

/**
 * Stored by ordinal, so reordering SessionType constants changes the meaning of saved rows and of
 * the Migration4To5 default.
 */
class SessionTypeConverter {
    @TypeConverter
    fun sessionTypeToInt(sessionType: SessionType): Int =
        sessionType.ordinal

    @TypeConverter
    fun intToSessionType(ordinal: Int): SessionType =
        SessionType.values()[ordinal]
}
