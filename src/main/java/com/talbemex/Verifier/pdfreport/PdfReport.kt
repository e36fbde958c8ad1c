/*
 * Builds a multi-page letter-size PDF report from history sessions and writes it to the app cache
 * directory. generateReport creates a fresh PdfDocument, draws a file header, then draws each
 * session, writes the file and closes the document. Each session is first flattened by
 * buildReportData into an ordered list of row models. drawContent inflates those rows through
 * PdfReportAdapter and stacks the resulting views onto pages, starting a new page when they
 * overflow. pdfDocument and numPages are shared mutable state, so drawContent and writeToFile only
 * work after generateReport has set them.
 */
package com.talbemex.Verifier.pdfreport

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.talbemex.Verifier.R
import com.talbemex.Verifier.data.model.HistorySession
import com.talbemex.Verifier.detailcommon.AttributeDiffStatus
import com.talbemex.Verifier.detailcommon.DiffRecordPayloadData
import com.talbemex.Verifier.detailcommon.TextAttribute
import com.talbemex.Verifier.detailcommon.TitleAndValue
import com.talbemex.Verifier.detailcommon.displayableContentFor
import com.talbemex.Verifier.detailcommon.getAttributeDiffList
import com.talbemex.Verifier.detailcommon.getDisplayableContent
import com.talbemex.Verifier.history.getTitle
import com.talbemex.Verifier.sessiondetail.Attribute
import com.talbemex.Verifier.sessiondetail.AttributeDiff
import com.talbemex.Verifier.sessiondetail.AttributeDiffViewBinder
import com.talbemex.Verifier.sessiondetail.AttributeViewBinder
import com.talbemex.Verifier.sessiondetail.PayloadDetailHeader
import com.talbemex.Verifier.sessiondetail.ResolverHeader
import com.talbemex.Verifier.sessiondetail.Section
import com.talbemex.Verifier.sessiondetail.SectionHeaderViewBinder
import com.talbemex.Verifier.sessiondetail.SessionDetailHeader
import com.talbemex.Verifier.detailcommon.TextAttributeViewBinder
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlin.math.min
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

open class PdfReport(
    private val context: Context,
    private val dispatcher: CoroutineContext = REPORT_DISPATCHER
) {
    @Suppress("unused")
    companion object {
        private const val REPORT_DIR = "reports"
        private const val FILENAME = "Talbemex_Verify_Report"
        private const val NA_LETTER_WIDTH_INCH = 8.5f
        private const val NA_LETTER_HEIGHT_INCH = 11f
        private const val NA_LETTER_MARGIN = 0.75f
        /**
         * PDF page sizes are in PostScript points, 72 per inch, so this turns inches into page
         * units.
         */
        private const val POSTSCRIPT_FACTOR = 72
        /**
         * Views are laid out at this resolution and then scaled down onto the page, so text
         * renders at print density.
         */
        private const val PRINT_DPI = 300
        // One report thread for the process, shared by every instance that takes the default.
        private val REPORT_DISPATCHER = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    }

    private var pdfDocument: PdfDocument? = null
    private var numPages = 0

    /**
     * Render area is 8.5 × 300 = 2550 by 11 × 300 = 3300 units; the page is 612 × 792 points with
     * a 54-point margin.
     */
    private val renderWidth = NA_LETTER_WIDTH_INCH * PRINT_DPI
    private val renderHeight = NA_LETTER_HEIGHT_INCH * PRINT_DPI
    private val pageWidth = NA_LETTER_WIDTH_INCH * POSTSCRIPT_FACTOR
    private val pageHeight = NA_LETTER_HEIGHT_INCH * POSTSCRIPT_FACTOR
    private val pageMargin = NA_LETTER_MARGIN * POSTSCRIPT_FACTOR

    private val dividerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        setStrokeWidth(1f)
        setStyle(Paint.Style.STROKE)
    }

    /**
     * Row order is session header, scan collection, conflict diffs, then for each code that has a
     * payload its header, payload section, matched content and one section per resolve.
     */
    private fun buildReportData(session: HistorySession): List<Any> {
        val report = mutableListOf<Any>()
        report += PdfSessionHeader(session.getTitle(), session.timestamp)
        report += PdfScanCollection(session.codes)

        val diffItems = session.getAttributeDiffList().let { items ->
            val diffData = mutableListOf<Any>()
            // Only Conflict diffs are reported, and the section header is added once, before the
            // first conflict; with no conflicts this block adds nothing.
            items.filter { it.section == AttributeDiffStatus.Conflict }
                .forEachIndexed { index, item ->
                    if (index == 0) {
                        diffData.add(Section(SessionDetailHeader(item.section)))
                    }
                    diffData.add(Attribute(item.attr))
                    // Each value of a conflicting attribute gets its own diff row under the
                    // attribute row.
                    item.values.forEach {
                        diffData.add(AttributeDiff(DiffRecordPayloadData(item, it), item.section))
                    }
                }
            diffData
        }

        report.addAll(diffItems)

        session.codes.forEachIndexed { i, code ->
            val payload = code.payload ?: return@forEachIndexed
            // Numbering uses the index in session.codes, so skipped codes keep their slot: if the
            // first code has no payload, the first header shown is 2.
            report += PdfScanHeader(i + 1)
            report += Section(PayloadDetailHeader)

            session.match.displayableContentFor(payload).forEach {
                report.add(it.toViewModel())
            }

            code.resolves.forEach {
                report.add(Section(ResolverHeader(it.title)))
                it.getDisplayableContent().forEach {
                    report.add(it.toViewModel())
                }
            }
        }
        return report
    }

    /**
     * Maps a title/value pair to the TextAttribute row model drawn by the TextAttributeViewBinder.
     */
    fun TitleAndValue.toViewModel() =
        TextAttribute(title, value)

    private fun drawContent(data: List<Any>) {
        // numPages rises once per call, and this pageInfo is reused for every page started within
        // the call.
        val pageInfo = PdfDocument.PageInfo
            .Builder(pageWidth.toInt(), pageHeight.toInt(), ++numPages)
            .create()

        // Worked values: min(504 / 2550, 684 / 3300) = min(0.198, 0.207), so width limits the
        // scale to about 0.198.
        val scale = min(
            (pageWidth - (pageMargin * 2)) / renderWidth, (pageHeight - (pageMargin * 2)) / renderHeight
        )

        val adapter = PdfReportAdapter(
            context,
            data,
            PdfFileHeaderViewBinder(),
            PdfSessionHeaderViewBinder(),
            PdfScanCollectionViewBinder(),
            AttributeViewBinder(R.layout.pdf_attr),
            SectionHeaderViewBinder(R.layout.pdf_generic_header),
            AttributeDiffViewBinder(R.layout.pdf_session_data),
            PdfScanHeaderViewBinder(),
            TextAttributeViewBinder(R.layout.pdf_scan_data)
        )

        val parent = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

        var totalItemsHeight = 0
        var itemViewType = -1
        var view: View? = null
        var page: PdfDocument.Page? = null
        repeat(adapter.count) { pos ->
            val previousViewType = itemViewType
            itemViewType = adapter.getItemViewType(pos)
            // The previous view is only recycled for an item of the same type
            view = if (itemViewType == previousViewType) {
                adapter.getView(pos, view, parent)
            } else {
                adapter.getView(pos, null, parent)
            }

            view?.let {
                measureView(it)
                totalItemsHeight += it.measuredHeight

                // Heights are summed in render units and compared with 3300; each call's first
                // view always opens a page, so every session starts on a new page.
                if (page == null || totalItemsHeight > renderHeight) {
                    // The new page's running height starts with the view that overflowed, since it
                    // is drawn at the top of that page.
                    totalItemsHeight = it.measuredHeight

                    page?.let { finished -> pdfDocument?.finishPage(finished) }

                    page = pdfDocument?.startPage(pageInfo)

                    // Clip first in page points, then move the origin to the margin, then scale;
                    // the 2550-wide render area then fits inside the 504-point printable width.
                    page?.canvas?.let {
                        it.clipRect(0f, 0f, it.width - pageMargin, it.height - pageMargin)
                        it.translate(pageMargin, pageMargin)
                        it.scale(scale, scale)
                    }
                }

                page?.let {
                    // Every view is laid out at the origin because the canvas itself is moved down
                    // after each one.
                    view!!.run { layout(0, 0, measuredWidth, measuredHeight) }
                    it.canvas.let(view!!::draw)

                    // Shifting by this view's height stacks the next view below it, and the
                    // divider drawn next lands on this view's bottom edge.
                    it.canvas?.translate(0f, view!!.height.toFloat())
                    drawDivider(itemViewType, it.canvas)
                }
            }
        }

        // Closes the page still open after the last row.
        pdfDocument?.finishPage(page)
    }

    /**
     * Scan headers get a black rule, session and scan data rows a light gray one, and other row
     * types none; the single shared paint has its color set before each line.
     */
    private fun drawDivider(viewType: Int, canvas: Canvas?) {
        when (viewType) {
            R.layout.pdf_scan_header -> {
                canvas?.drawLine(0f, 0f, renderWidth, 0f, dividerPaint.apply { color = Color.BLACK })
            }
            R.layout.pdf_session_data, R.layout.pdf_scan_data -> {
                canvas?.drawLine(0f, 0f, renderWidth, 0f, dividerPaint.apply { color = Color.LTGRAY })
            }
        }
    }

    /**
     * With zero padding, MATCH_PARENT resolves to exactly the render size and WRAP_CONTENT to at
     * most it; the view must already have layout params.
     */
    private fun measureView(view: View) {
        val widthSpec = ViewGroup.getChildMeasureSpec(
            View.MeasureSpec.makeMeasureSpec(renderWidth.toInt(), View.MeasureSpec.EXACTLY),
            0,
            view.layoutParams.width
        )

        val heightSpec = ViewGroup.getChildMeasureSpec(
            View.MeasureSpec.makeMeasureSpec(renderHeight.toInt(), View.MeasureSpec.EXACTLY),
            0,
            view.layoutParams.height
        )

        view.measure(widthSpec, heightSpec)
    }

    /**
     * Creates the reports folder under the cache directory if needed; an IOException from the
     * stream propagates to generateReport's catch.
     */
    private suspend fun writeToFile(fileName: String): File =
        coroutineScope {
            withContext(dispatcher) {
                val reportDir = File(context.cacheDir, REPORT_DIR)
                if (!reportDir.exists()) {
                    reportDir.mkdirs()
                }

                val reportFile = File(reportDir, fileName)

                pdfDocument?.let { document ->
                    FileOutputStream(reportFile).use { document.writeTo(it) }
                }

                reportFile
            }
        }

    /**
     * Returns the pdf file of the generated report, or null if writing it failed.
     */ 
    open suspend fun generateReport(historySession: Array<HistorySession>): File? =
        coroutineScope {
            withContext(dispatcher) {
                // A fresh document and page counter for each call, so state from an earlier report
                // is not carried over.
                pdfDocument = PdfDocument()
                numPages = 0

                // The file header is drawn in its own call, so it sits alone on the first page.
                val fileHeader = listOf(PdfFileHeader)

                drawContent(fileHeader)

                historySession.forEach {
                    drawContent(buildReportData(it))
                }

                try {
                    // The name ends with the current time in milliseconds, so separate runs
                    // normally write separate files.
                    writeToFile("${FILENAME}_${System.currentTimeMillis()}.pdf")
                } catch (e: IOException) {
                    null
                } finally {
                    // Closing in finally releases the document whether writing succeeded or
                    // failed.
                    pdfDocument?.close()
                }
            }
        }
}
