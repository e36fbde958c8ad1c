/*
 * Builds the More screen: a toolbar titled from resources and a RecyclerView that lists navigation
 * and external-link items, with the adapter's version footer below them. The item list is created
 * lazily from string resources. Taps come back through one listener, which either navigates with
 * the Navigation component or starts an Intent after checking that some activity can handle it.
 * All wiring happens in onViewCreated, once the view inflated in onCreateView exists.
 */
package com.talbemex.Verifier.more

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talbemex.Verifier.R

/**
 * Main "More" fragment showing additional items to do and a footer to show the current
 * application version.
 *
 * "More" items are shown in a RecyclerView list. The list's adapter abstracts the tappable items
 * as well as the non-tappable footer.
 *
 */
class MoreFragment : Fragment() {

    /**
     * Lazy because getString needs an attached fragment; the first read happens in onViewCreated,
     * and the list is then cached for this fragment instance, while each link lambda reads its URL
     * resource only when tapped.
     */
    private val moreItems: List<TappableMoreItem> by lazy {
        listOf(
            NavigationItem(getString(R.string.how_to_use), R.id.action_more_fragment_to_onboard_fragment),
            NavigationItem(getString(R.string.contact_us), R.id.action_more_fragment_to_contact_fragment),
            ExternalLinkItem(getString(R.string.eula), action = {
                val uri = Uri.parse(getString(R.string.legal_eula_link))
                Intent(Intent.ACTION_VIEW, uri)
            }),
            ExternalLinkItem(getString(R.string.privacy_policy), action = {
                val uri = Uri.parse(getString(R.string.privacy_policy_link))
                Intent(Intent.ACTION_VIEW, uri)
            }),
            ExternalLinkItem(
                getString(R.string.label_location_settings_fragment),
                linkSubtitle = "Verify shares location information to demonstrate that Examplecorp Barcode verification has occurred",
                action = {
                    Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS).apply {
                        // NEW_TASK opens the system location settings in its own task, and
                        // CLEAR_TOP clears activities above an existing instance of it.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                    }
                }
            )
        )
    }

    private val moreItemClickListener = object : MoreItemClickListener {
        // destId comes from NavigationItem.navDestination; navigate throws if the current
        // destination cannot reach that id.
        override fun onNavigationClick(destId: Int) {
            findNavController().navigate(destId)
        }

        override fun onExternalLinkClick(intent: Intent) {
            // context?.run ignores the tap when the fragment is detached; inside the block, this
            // is the Context used by startActivity and Toast.
            context?.run {
                // A null resolveActivity means no installed activity matches, and startActivity
                // would then throw ActivityNotFoundException, so a short toast is shown instead.
                if (intent.resolveActivity(packageManager) != null) {
                    startActivity(intent)
                } else {
                    Toast.makeText(this, this@MoreFragment.getString(R.string.error_no_intent_handler), Toast.LENGTH_SHORT)
                        .show()
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_more, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar: Toolbar = view.findViewById(R.id.toolbar)
        toolbar.title = toolbar.resources.getString(R.string.label_more_fragment)

        // The adapter adds the footer itself, and SkipLastDecoration leaves the last laid-out row
        // without a divider.
        val listAdapter = MoreAdapter(moreItems, moreItemClickListener)
        val layoutManager = LinearLayoutManager(requireContext())
        val itemDecoration = SkipLastDecoration(requireContext())
        view.findViewById<RecyclerView>(R.id.list).apply {
            this.layoutManager = layoutManager
            this.adapter = listAdapter
            this.addItemDecoration(itemDecoration)
        }
    }
}
