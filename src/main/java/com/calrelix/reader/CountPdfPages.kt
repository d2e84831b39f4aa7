package com.calrelix.reader

import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.calrelix.reader.data.Book
import java.io.File

/**
 * A missing or unreadable file throws before any renderer exists; afterwards, use closes it even
 * on failure.
 */
internal fun countPdfPages(target: Book): Int {
    // The renderer takes over the descriptor and closes it with itself; use closes it too when
    // the renderer cannot be made.
    return ParcelFileDescriptor.open(
        File(target.filePath),
        ParcelFileDescriptor.MODE_READ_ONLY,
    ).use { descriptor ->
        PdfRenderer(descriptor).use { renderer ->
            renderer.pageCount
        }
    }
}
