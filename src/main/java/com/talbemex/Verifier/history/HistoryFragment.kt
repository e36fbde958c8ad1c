/*
 * Shows the stored sessions in a list and lets the user open, share or delete them. A
 * HistorySelector tracks the selected ids and starts or ends a toolbar action mode as the
 * selection changes. Every deletion, whether from the action mode, a swipe or the shared view
 * model, goes through deleteSelection, which deletes at once, offers an undo snackbar and calls
 * finalizeDelete when the snackbar closes. The list's scroll state is kept in memory between view
 * recreations and in the saved bundle, and it is reapplied after each list update.
 */
package com.talbemex.Verifier.history

import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.addCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talbemex.Verifier.R
import com.talbemex.Verifier.data.db.VerifyDb
import com.talbemex.Verifier.pdfreport.PdfReport
import com.talbemex.Verifier.sessiondetail.SessionDetailFragment
import com.talbemex.Verifier.util.EventObserver
import com.talbemex.Verifier.util.FileUtils
import com.talbemex.Verifier.util.Resource
import com.talbemex.Verifier.util.popUpToPreviousBackStackEntry
import com.talbemex.Verifier.util.sharePdf
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar

class HistoryFragment : Fragment() {

    /**
     * Public, so a factory assigned before the view model is first used replaces the default one
     * built in the viewModels lambda.
     */
    lateinit var factory: ViewModelProvider.Factory

    /**
     * Activity-scoped view model whose deleted ids are removed from the history list here
     */
    private val deleteSharedViewModel: DeleteSharedViewModel by activityViewModels()

    /**
     * The lazy helpers call requireContext, so they must not be touched before the fragment is
     * attached.
     */
    private val fileUtils by lazy {
        FileUtils(requireContext().filesDir)
    }

    private val pdfReport by lazy {
        PdfReport(requireContext())
    }

    private val repository by lazy {
        HistoryRepository(fileUtils, VerifyDb.getDatabase(requireContext()))
    }

    /**
     * History view model. Provides the sessions for the history fragment and handles
     * deleting and sharing them.
     */
    private val viewModel: HistoryViewModel by viewModels {
        // On the first view model access with no factory set, one is built from pdfReport and
        // repository, which also starts those lazy values.
        if (!::factory.isInitialized) {
            factory = HistoryViewModelFactory(pdfReport, repository)
        }
        factory
    }

    private var recyclerView: RecyclerView? = null
    /**
     * Holds the LayoutManager state from onDestroyView until the next view is created, because a
     * view rebuilt from the back stack gets no saved bundle.
     */
    private var listState: Parcelable? = null
    private var actionMode: ActionMode? = null
    /**
     * Non-null only while the delete-all dialog is showing, so a second tap cannot open another
     * dialog.
     */
    private var deleteAllDialog: AlertDialog? = null

    private var selector: HistorySelector? = null
    private var historyAdapter: HistoryAdapter? = null

    private lateinit var toolbar: Toolbar
    private lateinit var root: View

    private val actionModeCallback = object : ActionMode.Callback {

        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            mode?.menuInflater?.inflate(R.menu.action_mode, menu)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?) = false

        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
            // The selection is copied first because selector.clear() below empties it, and the
            // actions would otherwise get no ids.
            val selectionCopy = mutableSetOf<String>()
            selector?.copySelection(selectionCopy)
            val selection = selectionCopy.toTypedArray()

            // Clearing happens for every item, including unknown ones that return false.
            selector?.clear()
            return when (item?.itemId) {
                R.id.menu_delete -> {
                    deleteSelection(*selection)
                    true
                }
                R.id.menu_share -> {
                    viewModel.shareSession(*selection)
                    true
                }
                R.id.menu_delete_all -> {
                    if (deleteAllDialog == null) {
                        deleteAllDialog = AlertDialog.Builder(requireActivity())
                                .setMessage(getString(R.string.action_mode_delete_all_msg))
                                .setPositiveButton("Delete") { dialog, _ ->
                                    dialog.dismiss()
                                    viewModel.deleteAll()
                                }.setNegativeButton("Cancel") { dialog, _ ->
                                    dialog.dismiss()
                                }
                                .setOnDismissListener {
                                    // Reset on every dismissal, whether by Delete, Cancel or
                                    // onDestroy, so the dialog can be built again next time.
                                    deleteAllDialog = null
                                }
                                .show()
                    }
                    true
                }
                else -> false
            }
        }

        override fun onDestroyActionMode(mode: ActionMode?) {
            // Ending the action mode by any path drops the selection, and nulling actionMode lets
            // the next selection start a fresh mode.
            selector?.clear()
            actionMode = null
        }
    }

    private val swipeCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

        override fun isItemViewSwipeEnabled(): Boolean {
            // With a null selector, null == false is false, so swiping stays off until
            // onViewCreated has created the selector.
            return selector?.hasSelections() == false
        }

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            // A swiped row is deleted by its session id, which gives it the same undo snackbar as
            // the menu delete.
            val position = viewHolder.adapterPosition
            historyAdapter?.getItemAt(position)?.let { session ->
                deleteSelection(session.sessionId)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered with the fragment as lifecycle owner, so this back handling only applies
        // while the fragment is started.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            this@HistoryFragment.popUpToPreviousBackStackEntry(true)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (arguments?.containsKey("session") == true) {
            // A session id was passed in, so navigate straight to the
            // details fragment without inflating the history layout
            arguments?.getString("session")?.let { sessionId ->
                arguments?.remove("session")
                // Removing the key first means that when the user returns here, the list is shown
                // instead of opening the details again. Because no view is returned, onViewCreated
                // does not run and the view fields stay unset.
                navigateToDetails(sessionId)
            }
            return null
        }
        return inflater.inflate(R.layout.fragment_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // In-memory state from onDestroyView is preferred, and the bundle is used only when the
        // fragment itself was recreated.
        if (listState == null) {
            listState = savedInstanceState?.getParcelable(LIST_STATE_KEY)
        }

        view.findViewById<Toolbar>(R.id.toolbar).apply {
            title = resources.getString(R.string.label_history_fragment)
            toolbar = this
        }

        root = view

        historyAdapter = HistoryAdapter()

        val placeholder = view.findViewById<TextView>(R.id.history_placeholder)
        val layoutManager = LinearLayoutManager(requireContext())
        val decoration = DividerItemDecoration(requireContext(), layoutManager.orientation)

        view.findViewById<RecyclerView>(R.id.list).apply {
            setHasFixedSize(true)
            this.layoutManager = layoutManager
            adapter = historyAdapter
            addItemDecoration(decoration)
        }.also {
            recyclerView = it
        }

        selector = HistorySelector()
        selector?.addObserver(object : HistorySelector.SelectionCallback {
            override fun onSelectionChanged(key: String) {
                if (selector?.hasSelections() == true) {
                    if (actionMode == null) {
                        // The mode opens on the first selection only, and its title shows the
                        // count, for example three selected ids give "3".
                        actionMode = toolbar.startActionMode(actionModeCallback)
                    }
                    actionMode?.title = "${selector?.selections?.size}"
                } else {
                    // When the last item is deselected, the mode is finished, and
                    // onDestroyActionMode then clears the selection.
                    actionMode?.finish()
                }
            }
        })

        selector?.itemClickCallback = object : HistorySelector.ItemClickCallback {
            override fun onItemClicked(key: String) {
                // Finishing the mode before navigating clears any selection, so it does not remain
                // when the list is shown again.
                actionMode?.finish()
                navigateToDetails(key)
            }
        }

        historyAdapter?.selector = selector

        ItemTouchHelper(swipeCallback).attachToRecyclerView(recyclerView)

        viewModel.allSessions.observe(viewLifecycleOwner) { sessions ->
            placeholder.visibility = if (sessions.isEmpty()) View.VISIBLE else View.GONE
            historyAdapter?.submitList(sessions)
            // listState is never cleared, so every new emission reapplies the same saved scroll
            // position.
            recyclerView?.layoutManager?.onRestoreInstanceState(listState)
        }

        viewModel.shareReportEvent.observe(viewLifecycleOwner, EventObserver{ resource ->
            when (resource) {
                is Resource.Loading -> Snackbar.make(root.findViewById(R.id.list), "Generating report…", Snackbar.LENGTH_SHORT).show()
                is Resource.Success -> {
                    resource.data?.let { report ->
                        sharePdf(report.subject, report.pdf)
                    }
                }
                is Resource.Error -> {
                    Log.e("HistoryFragment", resource.message.toString())
                }
            }
        })

        // Ids deleted elsewhere through the activity-scoped model are deleted here too and get the
        // undo snackbar.
        deleteSharedViewModel.deletedIds.observe(viewLifecycleOwner, EventObserver{ ids ->
            deleteSelection(*ids)
        })
    }

    override fun onDestroy() {
        deleteAllDialog?.dismiss()
        // Closing the action mode here also clears the selection through onDestroyActionMode.
        actionMode?.finish() // ensure the action mode is closed
        super.onDestroy()
    }

    override fun onDestroyView() {
        // Captured here because onSaveInstanceState is not called when the view is only torn down
        // for the back stack.
        listState = recyclerView?.layoutManager?.onSaveInstanceState()
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Restored in onViewStateRestored, which runs after onViewCreated has made the new
        // selector.
        selector?.onSaveInstanceState(outState)

        recyclerView?.layoutManager?.onSaveInstanceState()?.let {
            outState.putParcelable(LIST_STATE_KEY,it)
        }

        super.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        selector?.onRestoreInstanceState(savedInstanceState)
        super.onViewStateRestored(savedInstanceState)
    }

    /**
     * The ids are deleted at once, and the snackbar gives the count, for example two ids give "2
     * deleted".
     */
    private fun deleteSelection(vararg selection: String) {
        viewModel.delete(*selection)

        val snackbar = Snackbar.make(
            root.findViewById(R.id.list), "${selection.size} deleted",
            Snackbar.LENGTH_SHORT
        )
        snackbar.setAction("Undo") {
            // Undo restores the same ids and then dismisses the snackbar, which in turn triggers
            // the onDismissed callback below.
            viewModel.undoDelete(*selection)
            snackbar.dismiss()
        }

        snackbar.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                // This runs on every dismissal, whether by timeout, swipe, a newer snackbar or the
                // Undo action.
                viewModel.finalizeDelete(*selection)
                super.onDismissed(transientBottomBar, event)
            }
        })

        snackbar.show()
    }

    private fun navigateToDetails(id: String) {
        val extras = Bundle()
        // The details fragment reads the id under SessionDetailFragment.SESSION_KEY.
        extras.putString(SessionDetailFragment.SESSION_KEY, id)
        findNavController().navigate(R.id.action_history_to_details_fragment, extras)
    }

    companion object {
        /**
         * Bundle key for the LayoutManager state, which is written in onSaveInstanceState and read
         * in onViewCreated.
         */
        private const val LIST_STATE_KEY = "LIST_STATE"
    }
}
