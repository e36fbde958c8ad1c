/*
 * Wraps onboarding composables in stored lambda values that can be passed wherever composable
 * content is expected, each one calling a single composable.
 */
package com.talbemex.Verifier.onboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.talbemex.Verifier.R

internal val brandingContent: @Composable () -> Unit = {
    Branding()
}

/**
 * The RowScope receiver lets this lambda fill a row-scoped slot such as a button's content, and
 * the label comes from a string resource.
 */
internal val continueButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.continue_button))
}

/**
 * Reads index 0 directly, so onboardItems must never be empty.
 */
internal val firstOnboardItemContent: @Composable () -> Unit = {
    OnboardItem(onboardItems[0])
}

/**
 * Finishing does nothing here.
 */
internal val onboardScreenContent: @Composable () -> Unit = {
    OnboardScreen(onOnboardingFinished = {})
}
