package com.talbemex.Verifier.data.model

/**
 * Code that represents a detection shown in a card.
 */
data class CardCode(

    /**
     * The code ID.
     */
    var id: Int,

    /**
     * Material Identifier for the code in CPM format.
     */
    override var cpmPath: String?

) : BaseCode()
