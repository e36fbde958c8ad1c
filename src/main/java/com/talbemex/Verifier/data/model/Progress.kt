package com.talbemex.Verifier.data.model

import com.talbemex.Verifier.R

/**
 * Represents the user's progress through a scanning session based on their current detections.
 * @property titleId ID of the card title string to display in the UI.
 * @property subtitleId ID of the card subtitle string to display in the UI.
 * @property progressPercentage Percentage of the scanning progress the user has made.
 * @property progressColor Optional color ID to change the progress bar dynamically.
 *
 */
enum class Progress {

    NO_DETECTIONS,

    NEEDS_1D_BARCODE,

    NEEDS_TALBEMEX_BARCODE,

    CONTINUE_WITH_MATCH,

    STOP_WITH_MISMATCH,

    STOP_WITH_GTIN_ONLY_MATCH,

    STOP_WITH_PRINT_MEDIA,

    STOP_WITH_INSPECT;

    val titleId: Int
        get(): Int {
            // This when has no else, so a new constant will not compile until it is given a title
            // here and a subtitle below.
            return when (this) {
                NO_DETECTIONS -> R.string.card_title_step_1
                // Both missing-code states share the step 2 title; only the subtitle tells which
                // code is still needed.
                NEEDS_1D_BARCODE, NEEDS_TALBEMEX_BARCODE -> R.string.card_title_step_2
                CONTINUE_WITH_MATCH -> R.string.card_title_match
                STOP_WITH_MISMATCH -> R.string.card_title_no_match
                STOP_WITH_GTIN_ONLY_MATCH -> R.string.card_title_gtin_only_match
                STOP_WITH_PRINT_MEDIA -> R.string.card_title_print_media
                STOP_WITH_INSPECT -> R.string.card_title_inspect
            }
        }


    val subtitleId: Int
        get(): Int {
            return when (this) {
                NO_DETECTIONS -> R.string.card_subtitle_no_detections
                NEEDS_1D_BARCODE -> R.string.card_subtitle_need_1d
                NEEDS_TALBEMEX_BARCODE -> R.string.card_subtitle_need_watermark
                CONTINUE_WITH_MATCH -> R.string.card_subtitle_match
                STOP_WITH_MISMATCH -> R.string.card_subtitle_no_match
                STOP_WITH_GTIN_ONLY_MATCH -> R.string.card_subtitle_gtin_only_match
                STOP_WITH_PRINT_MEDIA -> R.string.card_subtitle_print_media
                STOP_WITH_INSPECT -> R.string.card_subtitle_inspect
            }
        }


    val progressPercentage: Int
        get(): Int {
            // The else branch sends every later or new state to 100, e.g. CONTINUE_WITH_MATCH and
            // STOP_WITH_INSPECT both show a full bar.
            return when (this) {
                NO_DETECTIONS -> 0
                NEEDS_1D_BARCODE, NEEDS_TALBEMEX_BARCODE -> 50
                else -> 100
            }
        }

    val progressColor: Int?
        get(): Int? {
            // Null means no colour override; print media and inspect states therefore keep the
            // default bar colour.
            return when (this) {
                CONTINUE_WITH_MATCH -> R.color.verifyGreen
                STOP_WITH_MISMATCH -> R.color.error
                STOP_WITH_GTIN_ONLY_MATCH -> R.color.verifyOrange
                else -> null
            }
        }
}
