/*
 * Stores a ScanMode set as one integer, the OR of its bits, and rebuilds the set from that mask.
 */
package com.talbemex.Verifier.data.db

import androidx.room.TypeConverter
import com.talbemex.Verifier.data.db.entity.ScanMode
import java.util.EnumSet

class EnumSetConverter {
    @TypeConverter
    fun enumSetToInt(enumSet: EnumSet<ScanMode>): Int =
        enumSet.fold(0) { acc, value ->
            acc or value.bit
        }

    @TypeConverter
    fun intToEnumSet(mask: Int): EnumSet<ScanMode> =
        EnumSet.noneOf(ScanMode::class.java).apply {
            // A value is added only if all its bits are set in the mask, e.g. bit 4 passes mask 6
            // but fails mask 3.
            ScanMode.values().forEach { value ->
                if (value.bit and mask == value.bit) {
                    add(value)
                }
            }
        }
}
