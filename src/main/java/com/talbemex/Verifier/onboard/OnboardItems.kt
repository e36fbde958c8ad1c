/*
 * Defines the four onboarding pages as a fixed list, each pairing a drawable with header and body
 * string resource IDs.
 */
package com.talbemex.Verifier.onboard

import com.talbemex.Verifier.R

/**
 * Only the inspect page sets isNew; the rest keep the default false.
 */
val onboardItems: List<OnboardItem> = listOf<OnboardItem>(
        OnboardItem(R.drawable.ic_camera_alt_black_24dp,            R.string.scan_header,        R.string.scan_desc      ),
        OnboardItem(R.drawable.ic_baseline_loupe_24,                R.string.inspect_header,     R.string.inspect_desc,    isNew = true),
        OnboardItem(R.drawable.ic_signal_sight_off_black,           R.string.sparkles_header,     R.string.sparkles_desc    ),
        OnboardItem(R.drawable.ic_history_black_24dp,               R.string.share_header,       R.string.share_desc     )
    )
