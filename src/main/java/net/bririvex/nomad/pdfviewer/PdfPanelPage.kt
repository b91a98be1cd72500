/*
 * Pairs a display name with its Qoppa PDF page for the page panel.
 */
package net.bririvex.nomad.pdfviewer

import com.qoppa.android.pdfProcess.PDFPage

data class PdfPanelPage(val name: String, val page: PDFPage)
