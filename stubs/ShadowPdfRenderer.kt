// Stand-in, not part of the app: Robolectric shadows of android.graphics.pdf.PdfRenderer and its
// Page. Android's renderer cannot run in the JVM, so these read the real page count and page sizes
// of the PDF behind the descriptor with PDFBox and paint a plain white page on render. They are
// registered for every Robolectric run in src/test/resources/robolectric.properties.
package stubs

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.IOException
import org.apache.pdfbox.Loader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    internal var sizes: List<Pair<Int, Int>> = emptyList()
    private var closed = false

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        // Like the real renderer, it owns the descriptor from here on.
        val bytes = input.use { FileInputStream(it.fileDescriptor).readBytes() }
        sizes = try {
            Loader.loadPDF(bytes).use { document ->
                document.pages.map { it.mediaBox.width.toInt() to it.mediaBox.height.toInt() }
            }
        } catch (exception: IOException) {
            throw IOException("file not in PDF format or corrupted", exception)
        }
    }

    @Implementation
    protected fun getPageCount(): Int = sizes.size

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        // Unlike Android's renderer, which throws while another page is still open, this stub lets
        // several pages be open at once.
        check(!closed) { "Already closed" }
        require(index in sizes.indices) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, renderer),
            ClassParameter.from(Int::class.javaPrimitiveType, index),
        )
    }

    @Implementation
    protected fun close() {
        closed = true
    }

    @Implementation
    protected fun finalize() = Unit

    @org.robolectric.annotation.RealObject
    private lateinit var renderer: PdfRenderer
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private var size = 0 to 0
    private var pageIndex = 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        pageIndex = index
        size = Shadow.extract<ShadowPdfRenderer>(renderer).sizes[index]
    }

    @Implementation
    protected fun getIndex(): Int = pageIndex

    @Implementation
    protected fun getWidth(): Int = size.first

    @Implementation
    protected fun getHeight(): Int = size.second

    @Implementation
    protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        destination.eraseColor(Color.WHITE)
    }

    @Implementation
    protected fun close() = Unit

    @Implementation
    protected fun finalize() = Unit
}
