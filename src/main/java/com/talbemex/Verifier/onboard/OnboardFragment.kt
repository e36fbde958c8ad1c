/*
 * Shows the Compose onboarding screen in a fragment, passing it a consent-flow flag read from the
 * fragment arguments; when onboarding finishes, verify becomes the graph's start destination and
 * the app navigates there.
 */
package com.talbemex.Verifier.onboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.talbemex.Verifier.R
import com.google.android.material.composethemeadapter.MdcTheme

class OnboardFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return ComposeView(requireContext()).apply {
            setContent {
                MdcTheme {
                    // Missing arguments or a missing key both give false.
                    val showConsentFlow = arguments?.getBoolean(getString(R.string.key_show_consent_flow)) ?: false
                    OnboardScreen(
                        showConsentFlow = showConsentFlow,
                        onOnboardingFinished = ::onboardingComplete)
                }
            }
        }
    }
    fun onboardingComplete() {
        // Changed before navigating, so the in-memory graph of this controller now starts at
        // verify.
        findNavController().graph.startDestination = R.id.verify_fragment
        findNavController().navigate(R.id.action_onboard_to_verify_fragment)
    }
}
