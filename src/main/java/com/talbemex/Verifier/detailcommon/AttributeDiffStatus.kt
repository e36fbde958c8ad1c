/*
 * Names the three display sections for attribute diffs, each with an optional heading; only
 * Conflict gets a color, the error color resource.
 */
package com.talbemex.Verifier.detailcommon

import com.talbemex.Verifier.R

sealed class AttributeDiffStatus {
    object Conflict : AttributeDiffStatus()
    object Match : AttributeDiffStatus()
    object Incomplete : AttributeDiffStatus()

    val title : String? get() = when(this) {
        Conflict -> "Conflicting Data"
        Match -> "Additional Data"
        Incomplete -> null
    }

    val color : Int? get() = if (this == Conflict) R.color.error else null
}
