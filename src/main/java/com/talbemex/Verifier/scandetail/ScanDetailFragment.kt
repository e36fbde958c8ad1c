/*
 * Shows the details of one scanned code: a toolbar with a back button, a scan image and a list of
 * sections and attributes. The code id comes from the arguments under CODE_ID. onViewCreated sets
 * up the list, then observes ScanDetailViewModel, whose posted Triple supplies the toolbar title,
 * the image path and the list rows. The view model is scoped to the details_nav graph, so it and
 * its cache are shared with other destinations in that graph.
 */
package com.talbemex.Verifier.scandetail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.view.doOnPreDraw
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.findNavController
import androidx.navigation.navGraphViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talbemex.Verifier.R
import com.talbemex.Verifier.data.db.VerifyDb
import com.talbemex.Verifier.detailcommon.DetailItemAdapter
import com.talbemex.Verifier.detailcommon.DetailRepository
import com.talbemex.Verifier.detailcommon.ImageAttributeViewBinder
import com.talbemex.Verifier.detailcommon.TextAttributeViewBinder
import com.talbemex.Verifier.sessiondetail.SectionHeaderViewBinder
import com.talbemex.Verifier.util.loadImage

class ScanDetailFragment : Fragment() {

    companion object {
        const val CODE_ID = "code_id"
    }

    /**
     * Lazy because requireContext only works once the fragment is attached; it is first read when
     * the view model factory runs.
     */
    private val repository by lazy { DetailRepository.getInstance(VerifyDb.getDatabase(requireContext())) }

    private val viewModel: ScanDetailViewModel by navGraphViewModels(R.id.details_nav) {
        ScanDetailViewModelFactory(repository)
    }

    private lateinit var scanImageView: ImageView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_scan_details, container, false)
        val scanImg = view.findViewById<ImageView>(R.id.scan_img)
        // The scan image takes 60% of the fragment's height
        scanImg.doOnPreDraw {
            with(scanImg.layoutParams as LinearLayout.LayoutParams) {
                height = (view.height * 0.6).toInt()
                scanImg.layoutParams = this
            }
        }
        // Kept for the observer in onViewCreated, which always runs after onCreateView.
        scanImageView = scanImg
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.apply {
            navigationContentDescription = "Back"
            setNavigationIcon(R.drawable.ic_arrow_back_24dp)
            setNavigationOnClickListener { v ->
                v.findNavController().navigateUp()
            }
        }

        // Without arguments none of this runs, so the list gets no adapter and nothing is
        // observed. getInt returns 0 when the key is absent.
        arguments?.apply {
            val id = getInt(CODE_ID)
            val adapter = DetailItemAdapter(
                    SectionHeaderViewBinder(R.layout.detail_header),
                    TextAttributeViewBinder(R.layout.scan_detail_data),
                    ImageAttributeViewBinder()
            )
            val layoutManager = LinearLayoutManager(requireContext())
            val decoration = ScanDataDecoration(requireContext())
            view.findViewById<RecyclerView>(R.id.list).apply {
                this.layoutManager = layoutManager
                this.adapter = adapter
                addItemDecoration(decoration)
            }

            // Tied to viewLifecycleOwner so updates stop when the view is destroyed. scanPath is
            // relative to filesDir; when it is null the image is left unchanged.
            viewModel.getScanDetails(id).observe(viewLifecycleOwner, Observer {
                val (title, scanPath, data) = it
                toolbar.title = title
                scanPath?.run {
                    scanImageView.loadImage("file://${requireContext().filesDir.path}/$this")
                }
                adapter.setData(data)
            })
        }
    }
}
