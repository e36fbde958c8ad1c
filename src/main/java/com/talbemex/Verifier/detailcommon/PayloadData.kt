/*
 * Gives both payload kinds a shared name and display value: null becomes "Missing", a calendar
 * becomes a short date in the default locale, and any other value becomes its string form.
 */
package com.talbemex.Verifier.detailcommon

import java.math.BigDecimal
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.GregorianCalendar

sealed class PayloadData{
    val name: String get() = when (this) {
        is DiffRecordPayloadData -> attributeDiff.attr
        is MatchRecordPayloadData -> matchRecord.name
    }

    val value: String get() = when (this) {
        is DiffRecordPayloadData -> getDisplayString(attributeValue?.data)
        is MatchRecordPayloadData -> getDisplayString(matchRecord.value)

    }

    /**
     * For example, BigDecimal 1.500 (scale 3) shows as 1.5, while 2.0 (scale 1) stays 2.0.
     */
    private fun getDisplayString(item: Any?): String = when (item) {
        null -> "Missing"
        is GregorianCalendar -> SimpleDateFormat.getDateInstance(DateFormat.SHORT).format(item.time)
        is BigDecimal -> (if (item.scale() > 1) item.stripTrailingZeros() else item).toPlainString()
        else -> item.toString()
    }
 }
