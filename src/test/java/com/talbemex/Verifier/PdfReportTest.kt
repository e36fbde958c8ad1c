/*
 * Covers the PDF report shared from History and the rules of the emailSubject extension. The
 * sharing test seeds two sessions with HistoryTest's helpers, selects both and taps share. It then
 * reads the chooser intent and parses the PDF the app wrote to cacheDir/reports.
 * StandInPdfDocument replaces PdfDocument's methods, so the app's page drawing runs unchanged
 * while TextKeepingCanvas records every text drawn. writeTo turns those texts into a small PDF
 * with one text line per drawn string, and pdfPageTexts reads it back page by page.
 */
package com.talbemex.Verifier

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.net.Uri
import com.talbemex.Verifier.data.db.entity.SessionType
import com.talbemex.Verifier.data.model.HistoryCode
import com.talbemex.Verifier.data.model.HistorySession
import com.talbemex.Verifier.util.emailSubject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.io.OutputStream

/**
 * The shadow applies to every test in the class, so any PdfDocument the app creates is a
 * StandInPdfDocument.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInPdfDocument::class])
class PdfReportTest {

    @Before
    fun setUp() = resetAppSingletons()

    @After
    fun tearDown() = resetAppSingletons()

    /** J12: two sessions selected in History are shared as one PDF in cacheDir/reports through the chooser. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun sharingTwoSessionsFromHistoryWritesThePdfAndStartsTheChooser() {
        storeSession("nomatch", 2_000, SessionType.Verify, UPC, TBX_OTHER_GTIN)
        storeSession("match", 3_000, SessionType.Verify, UPC, TBX_SAME_GTIN)
        val activity = openHistory()
        waitFor("two rows") { historyTitles(activity).size == 2 }

        // A long click starts selection with the first row; in selection mode a plain click adds
        // the second.
        historyRows(activity)[0].performLongClick()
        historyRows(activity)[1].performClick()
        actionModeMenu(activity).performIdentifierAction(R.id.menu_share, 0)

        var chooser: Intent? = null
        waitFor("the share chooser") {
            // Started activities are drained in order until a chooser turns up; generateSequence
            // stops at the first null.
            chooser = generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
            chooser != null
        }
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", send.type)
        // The first session listed, Match, names the GTIN, and the other selected session is
        // counted as + 1 Verification.
        assertEquals("Talbemex Verify Report: GTIN 00012345678905 + 1 Verification", send.getStringExtra(Intent.EXTRA_SUBJECT))
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The file is shared through the FileProvider whose authority is this string resource.
        assertEquals(activity.getString(R.string.fileprovider_path), stream.authority)

        // The URI's last segment is the file name inside cacheDir/reports.
        val pdf = File(File(activity.cacheDir, "reports"), stream.lastPathSegment!!)
        val pages = pdfPageTexts(pdf)
        // At least three pages: the title page and one or more per session.
        assertTrue(pages.toString(), pages.size >= 3)
        assertTrue(pages.toString(), activity.getString(R.string.pdf_report_title) in pages[0])
        // Past the title page, only the session titles are kept, and pages without one are
        // dropped.
        val sessionPages = pages.drop(1).map { page -> page.filter { it == "Match" || it == "No Match" } }.filter { it.isNotEmpty() }
        // One title per remaining page, Match before No Match, in the order the rows were
        // selected.
        assertEquals(listOf(listOf("Match"), listOf("No Match")), sessionPages)
        // Some page labels a second scan, so each session's codes are listed one by one.
        assertTrue(pages.toString(), pages.any { "Scan 2" in it })
    }

    /** The e-mail subject: urgent prefix on a mismatch, GTIN or Payload ID of the first session, and the count of the others. */
    @Test
    fun subjectRules() {
        // The session id is the joined payloads, and each code's position is its index.
        fun session(vararg payloads: String) =
            HistorySession(payloads.joinToString(), payloads.mapIndexed { i, p -> HistoryCode(i, p, null) })
        val match = session(UPC, TBX_SAME_GTIN)
        val mismatch = session(UPC, TBX_OTHER_GTIN)
        val gtinOnly = session(UPC, "TBX:v9.1:00012345678905:AAA", "TBX:v9.1:00012345678905:BBB")
        val printMedia = session("TBX:v5.0:1A2B")

        assertEquals("Talbemex Verify Report: GTIN 00012345678905", arrayOf(match).emailSubject)
        // With the mismatching session first, the subject takes the URGENT prefix, and one other
        // session gives the singular Verification.
        assertEquals("URGENT Talbemex Verify Issue: GTIN 00012345678905 + 1 Verification", arrayOf(mismatch, match).emailSubject)
        // Two other sessions give the plural Verifications.
        assertEquals("URGENT Talbemex Verify Issue: GTIN 00012345678905 + 2 Verifications", arrayOf(gtinOnly, match, printMedia).emailSubject)
        // With printMedia first, the subject names a Payload ID instead of a GTIN and has no
        // URGENT prefix, although the second session mismatches.
        assertEquals("Talbemex Verify Report: Payload ID 6699 + 1 Verification", arrayOf(printMedia, mismatch).emailSubject)
    }
}

/** The texts of each page of a PDF written by [StandInPdfDocument]. */
private fun pdfPageTexts(pdf: File): List<List<String>> {
    // ISO-8859-1 maps each byte to one char, the same encoding writeTo uses, so the text
    // round-trips exactly.
    val text = pdf.readText(Charsets.ISO_8859_1)
    assertTrue(text.startsWith("%PDF-"))
    // Each content stream is one page, in page order; the match is lazy, so each stream ends at
    // its own endstream.
    return Regex("stream\n(.*?)endstream", RegexOption.DOT_MATCHES_ALL).findAll(text).map { stream ->
        Regex("\\(((?:\\\\.|[^\\\\)])*)\\) Tj").findAll(stream.groupValues[1]).map { it.groupValues[1].replace(Regex("\\\\(.)"), "$1") }.toList()
    }.toList()
}

/**
 * Stand-in for the native (Skia) back end of android.graphics.pdf.PdfDocument, which Robolectric
 * does not have. The app's own code lays out and draws its pages as on a device; each page's canvas
 * is a bitmap canvas that also keeps the texts drawn on it, and writeTo writes a plain PDF with one
 * page per started page holding those texts.
 */
@Implements(PdfDocument::class)
class StandInPdfDocument {
    /**
     * Pages in the order startPage created them; writeTo emits them in this order.
     */
    private val pages = mutableListOf<PdfDocument.Page>()

    /**
     * Empty, so no native back end is created.
     */
    @Implementation
    fun __constructor__() {}

    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        // Each page draws on its own canvas of the page's size, keeping its texts apart from other
        // pages'.
        val canvas: Canvas = TextKeepingCanvas(pageInfo.pageWidth, pageInfo.pageHeight)
        // PdfDocument.Page has no public constructor, so it is built by reflection around the
        // keeping canvas.
        val page = ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas), ClassParameter.from(PdfDocument.PageInfo::class.java, pageInfo))
        pages += page
        return page
    }

    /**
     * Nothing to do: the texts stay on the page's canvas until writeTo reads them.
     */
    @Implementation
    fun finishPage(page: PdfDocument.Page?) {}

    @Implementation
    fun getPages(): List<PdfDocument.PageInfo> = pages.map { it.info }

    @Implementation
    fun close() {}

    @Implementation
    protected fun finalize() {}

    @Implementation
    fun writeTo(out: OutputStream) {
        // Object numbers are index plus one: 1 is the catalog, 2 a placeholder for the page tree
        // filled in after the pages, and 3 the font.
        val objects = mutableListOf("<< /Type /Catalog /Pages 2 0 R >>", "", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
        val kids = pages.map { page ->
            val texts = (page.canvas as TextKeepingCanvas).texts
            // One text line per kept string, stepping down 10 units from 20 below the top; on an
            // 842-high page that gives 822, 812 and so on. Backslashes are escaped before
            // parentheses, so the added backslashes are not doubled.
            val content = texts.withIndex().joinToString("") { (i, t) ->
                "BT /F1 8 Tf 20 ${page.info.pageHeight - 20 - 10 * i} Td (${t.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")}) Tj ET\n"
            }
            // Length counts bytes in ISO-8859-1, one per char, since the kept texts hold only
            // chars below 256.
            objects += "<< /Length ${content.toByteArray(Charsets.ISO_8859_1).size} >>\nstream\n${content}endstream"
            // The content object was just appended, so its number equals the current list size;
            // the page object appended here gets the next number, which the block then returns.
            objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${page.info.pageWidth} ${page.info.pageHeight}] /Resources << /Font << /F1 3 0 R >> >> /Contents ${objects.size} 0 R >>"
            "${objects.size} 0 R"
        }
        // Fills the placeholder once the kids are known.
        objects[1] = "<< /Type /Pages /Kids [${kids.joinToString(" ")}] /Count ${kids.size} >>"
        val pdf = StringBuilder("%PDF-1.4\n")
        // Each offset is the length before its object is appended; it counts bytes because every
        // char is one byte in ISO-8859-1.
        val offsets = objects.mapIndexed { i, body -> pdf.length.also { pdf.append("${i + 1} 0 obj\n$body\nendobj\n") } }
        val xref = pdf.length
        // Entry 0 is the required free-list head, hence one entry more than the object count.
        pdf.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        // Every entry is a 10-digit offset with generation 00000.
        offsets.forEach { pdf.append(String.format("%010d 00000 n \n", it)) }
        // startxref points back to where the xref table began.
        pdf.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        out.write(pdf.toString().toByteArray(Charsets.ISO_8859_1))
    }
}

/** A bitmap canvas of the page size that also keeps every text drawn on it (non-Latin-1 characters as '?'). */
private class TextKeepingCanvas(width: Int, height: Int) : Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)) {
    /**
     * Texts in the order they were drawn, one entry per draw call.
     */
    val texts = mutableListOf<String>()
    private fun keep(text: CharSequence) {
        // Chars at or above 256 become ?, so each char fits the single ISO-8859-1 byte writeTo
        // writes.
        texts += text.map { if (it.code < 256) it else '?' }.joinToString("")
    }
    /**
     * Each override records the drawn slice and then draws it as usual, so the bitmap still
     * receives the text; the drawTextRun forms are covered too, as text layout may draw through
     * them.
     */
    override fun drawText(text: String, x: Float, y: Float, paint: Paint) { keep(text); super.drawText(text, x, y, paint) }
    override fun drawText(text: String, start: Int, end: Int, x: Float, y: Float, paint: Paint) { keep(text.substring(start, end)); super.drawText(text, start, end, x, y, paint) }
    override fun drawText(text: CharSequence, start: Int, end: Int, x: Float, y: Float, paint: Paint) { keep(text.subSequence(start, end)); super.drawText(text, start, end, x, y, paint) }
    override fun drawText(text: CharArray, index: Int, count: Int, x: Float, y: Float, paint: Paint) { keep(String(text, index, count)); super.drawText(text, index, count, x, y, paint) }
    override fun drawTextRun(text: CharArray, index: Int, count: Int, contextIndex: Int, contextCount: Int, x: Float, y: Float, isRtl: Boolean, paint: Paint) {
        keep(String(text, index, count)); super.drawTextRun(text, index, count, contextIndex, contextCount, x, y, isRtl, paint)
    }
    override fun drawTextRun(text: CharSequence, start: Int, end: Int, contextStart: Int, contextEnd: Int, x: Float, y: Float, isRtl: Boolean, paint: Paint) {
        keep(text.subSequence(start, end)); super.drawTextRun(text, start, end, contextStart, contextEnd, x, y, isRtl, paint)
    }
}
