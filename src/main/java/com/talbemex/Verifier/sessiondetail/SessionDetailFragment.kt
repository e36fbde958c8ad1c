/*
 * Shows one session's details as a list and lets the user share them as a PDF. The session id
 * comes from the fragment arguments and goes to a view model that is shared across the details
 * navigation graph. That view model's LiveData supplies the toolbar title and the list rows.
 * Toolbar taps and the list binders call into the view model. The fragment observes its events to
 * forward a delete, open scan details, or hand a finished PDF to sharing.
 */
package com.talbemex.Verifier.sessiondetail

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import androidx.navigation.navGraphViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talbemex.Verifier.R
import com.talbemex.Verifier.data.db.VerifyDb
import com.talbemex.Verifier.detailcommon.ButtonViewBinder
import com.talbemex.Verifier.detailcommon.DetailItemAdapter
import com.talbemex.Verifier.detailcommon.DetailRepository
import com.talbemex.Verifier.history.DeleteSharedViewModel
import com.talbemex.Verifier.pdfreport.PdfReport
import com.talbemex.Verifier.scandetail.ScanDetailFragment
import com.talbemex.Verifier.util.EventObserver
import com.talbemex.Verifier.util.Resource
import com.talbemex.Verifier.util.sharePdf

class SessionDetailFragment : Fragment() {
    /**
     * Both this and the repository are lazy, so the context is read only once the view model is
     * first used, after attachment.
     */
    private val pdfReport: PdfReport by lazy { PdfReport(requireContext()) }
    private val repository: DetailRepository by lazy {
        DetailRepository.getInstance(VerifyDb.getDatabase(requireContext()))
    }
    /**
     * Scoped to the details_nav graph, so destinations inside that graph receive this same
     * instance.
     */
    private val viewModel: SessionDetailViewModel by navGraphViewModels(R.id.details_nav) {
        SessionDetailViewModelFactory(pdfReport, repository)
    }
    private var sessionId: String? = null
    private val deleteSharedViewModel: DeleteSharedViewModel by activityViewModels()
    private var menuShare: MenuItem? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_session_details, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        // The menu is inflated straight into the toolbar, and menuShare keeps the share item so
        // that the report's loading state can toggle it.
        toolbar.inflateMenu(R.menu.detail_menu)
        menuShare = toolbar.menu.findItem(R.id.menu_share)
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.menu_share -> {
                    viewModel.shareSessions()
                    true
                }
                else -> false
            }
        }
        toolbar.setNavigationContentDescription("Back")
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp)
        toolbar.setNavigationOnClickListener { it.findNavController().navigateUp() }
        sessionId = arguments?.getString(SESSION_KEY)


        // Each binder renders its own row kind, and the scan and button binders are given the view
        // model.
        val binders = arrayOf(
            SessionScanViewBinder(viewModel),
            SectionHeaderViewBinder(R.layout.detail_header),
            AttributeViewBinder(R.layout.session_detail_attr),
            AttributeDiffViewBinder(R.layout.session_detail_diff),
            ButtonViewBinder(viewModel)
        )

        val adapter = DetailItemAdapter(*binders)

        val layoutManager = LinearLayoutManager(requireContext())
        val divider = SessionDataDecoration(requireContext())
        val scanMargin = ScanMarginDecoration(requireContext())
        val list = view.findViewById<RecyclerView>(R.id.list)
        list.layoutManager = layoutManager
        list.adapter = adapter
        list.addItemDecoration(divider)
        list.addItemDecoration(scanMargin)

        // A null session id returns here, after the list is set up. None of the later observers
        // are registered and setHasOptionsMenu is not called.
        viewModel.getSessionDetails(sessionId ?: return).observe(viewLifecycleOwner) { (title, items) ->
            toolbar.title = title
            adapter.setData(items)
        }

        viewModel.deleteEvent.observe(
            viewLifecycleOwner,
            EventObserver {
                // The delete goes to the activity-scoped view model, which outlives this screen,
                // and runs before navigating up.
                sessionId?.let { deleteSharedViewModel.delete(it) }
                findNavController().navigateUp()
            })

        viewModel.navigateToScanDetailsEvent.observe(
            viewLifecycleOwner,
            EventObserver { codeId ->
                val bundle = bundleOf(ScanDetailFragment.CODE_ID to codeId)
                findNavController().navigate(R.id.action_session_details_fragment_to_scan_details_fragment, bundle)
            })

        viewModel.shareReportEvent.observe(viewLifecycleOwner,
            EventObserver { pdfReportResource ->
                when (pdfReportResource) {
                    is Resource.Loading -> {
                        // While the report is being built, the share item stays disabled until
                        // Success or Error enables it again.
                        menuShare?.isEnabled = false
                    }
                    is Resource.Success -> {
                        // A Success without data shares nothing, but the item is still re-enabled.
                        pdfReportResource.data?.apply { sharePdf(subject, pdf) }
                        menuShare?.isEnabled = true
                    }
                    is Resource.Error -> {
                        menuShare?.isEnabled = true
                        // Errors are only logged, and nothing is shown to the user here.
                        Log.e(TAG, pdfReportResource.message.toString())
                    }
                }
            })

        setHasOptionsMenu(true)
    }


    companion object {
        /**
         * Argument key under which callers must put the session id string.
         */
        const val SESSION_KEY = "session"
        const val TAG = "SessionDetailFragment"
    }
}
