/*
 * Builds fixture books on demand. writePdf saves a real PDFBox document to disk, creating its
 * folders first, and epubBytes assembles an EPUB zip wholly in memory. Neither keeps state, so
 * tests may call them in any order and as often as they like.
 */
package com.calrelix.reader

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle

/** A real PDF with [pages] pages of 300 × 400 points; [seed] makes the bytes (and the book id) differ. */
fun writePdf(file: File, pages: Int = 3, seed: String = file.name): File = file.apply {
    // Creates the folder chain so callers can pass paths such as picked/name without preparing
    // them; a bare name has no parent and skips this.
    parentFile?.mkdirs()
    PDDocument().use { document ->
        repeat(pages) { document.addPage(PDPage(PDRectangle(300f, 400f))) }
        // The seed goes into the document title, which is what makes two PDFs with equal page
        // counts differ in their bytes.
        document.documentInformation.title = seed
        document.save(this)
    }
}

/** A minimal EPUB container: mimetype, container.xml and a one-chapter package. */
fun epubBytes(): ByteArray = ByteArrayOutputStream().also { bytes ->
    ZipOutputStream(bytes).use { zip ->
        fun put(name: String, text: String) { zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry() }
        // The mimetype entry is written first, ahead of the container and package files.
        put("mimetype", "application/epub+zip")
        put("META-INF/container.xml", """<container xmlns="urn:oasis:names:tc:opendocument:xmlns:container" version="1.0"><rootfiles><rootfile full-path="content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>""")
        put("content.opf", """<package xmlns="http://www.idpf.org/2007/opf" version="3.0"><metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:title>Deneme</dc:title></metadata><manifest><item id="c1" href="c1.xhtml" media-type="application/xhtml+xml"/></manifest><spine><itemref idref="c1"/></spine></package>""")
        put("c1.xhtml", """<html xmlns="http://www.w3.org/1999/xhtml"><body><p>Merhaba</p></body></html>""")
    }
}.toByteArray()
