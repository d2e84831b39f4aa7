/*
 * Splits text into pages of character ranges. A binary search over a fits callback finds each
 * page's longest prefix, and the break is then pulled back to a separator when that costs little.
 * The search assumes fits is monotone: once a prefix fails, every longer one fails too. pageAt
 * maps a text offset back to a page index.
 */
package com.calrelix.reader.reading

object Pagination {
    fun paginate(text: String, fits: (String) -> Boolean): List<TextPage> {
        // Empty text yields one empty page, so page 0 always exists.
        if (text.isEmpty()) return listOf(TextPage(0, 0))
        val result = mutableListOf<TextPage>()
        var start = 0
        while (start < text.length) {
            // Binary search for the longest prefix from start that still fits on a page.
            var low = start + 1
            // Capping the page at 16,000 characters bounds calls to fits at about 14 per page.
            var high = minOf(text.length, start + 16_000)
            var best = low
            while (low <= high) {
                val middle = (low + high) ushr 1
                if (fits(text.substring(start, middle))) {
                    best = middle
                    low = middle + 1
                } else {
                    high = middle - 1
                }
            }
            var end = best
            if (end < text.length) {
                val space = text.lastIndexOfAny(charArrayOf(), end - 1)
                // The separator break is taken only beyond 65% of the page. For example, with
                // start 0 and best 1000, a separator at 700 gives end 701, while one at 600 is
                // ignored.
                if (space > start + (end - start) * 0.65f) end = space + 1
                // This keeps a surrogate pair from being split across pages.
                if (end > start && text[end].isLowSurrogate()) end--
            }
            // This guarantees progress by taking at least one whole code point.
            if (end <= start) end = minOf(start + Character.charCount(text.codePointAt(start)), text.length)
            result.add(TextPage(start, end))
            start = end
        }
        return result
    }

    /**
     * An offset past every page maps to the last page, and zero or negative maps to page 0; an
     * empty list gives 0.
     */
    fun pageAt(pages: List<TextPage>, offset: Int): Int =
        pages.indexOfFirst { offset >= it.start && offset < it.end }.let { if (it >= 0) it else if (offset > 0) (pages.size - 1).coerceAtLeast(0) else 0 }
}
