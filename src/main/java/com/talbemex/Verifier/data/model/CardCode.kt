package com.talbemex.Verifier.data.model

import androidx.room.ColumnInfo

/**
 * Code that represents a detection shown in a card.
 */
data class CardCode(

    /**
     * The code ID.
     */
    @ColumnInfo(name = "_id") var id: Int,

    /**
     * Material Identifier for the code in CPM format.
     */
    @ColumnInfo(name = "cpm_path") override var cpmPath: String?

) : BaseCode()
