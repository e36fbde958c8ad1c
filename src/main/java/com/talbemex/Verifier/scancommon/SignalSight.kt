/*
 * Pairs a match color with the screen point where it applies.
 */
package com.talbemex.Verifier.scancommon

import android.graphics.Point
import com.talbemex.matchlogic.Match

data class SignalSight(
    val color: Match.MatchColor,
    val point: Point
)
