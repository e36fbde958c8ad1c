package com.talbemex.Verifier.onboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.talbemex.Verifier.R

internal val `lambda-1`: @Composable () -> Unit = {
    Branding()
}

internal val `lambda-2`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.continue_button))
}

/**
 * Reads index 0 directly, so onboardItems must never be empty.
 */
internal val `lambda-3`: @Composable () -> Unit = {
    OnboardItem(onboardItems[0])
}

/**
 * Finishing does nothing here.
 */
internal val `lambda-4`: @Composable () -> Unit = {
    OnboardScreen(onOnboardingFinished = {})
}
