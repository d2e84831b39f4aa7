package com.calrelix.reader.speech

/** Splits a chapter suffix into finite TTS requests without creating text loss at a boundary. */
object SpeechQueue {
    fun chunks(
        text: String,
        offset: Int,
        limit: Int = 700,
    ): List<SpeechChunk> = pieces(text, offset, limit).toList()

    fun nextChunk(
        text: String,
        offset: Int,
        limit: Int = 700,
    ): SpeechChunk? = pieces(text, offset, limit).firstOrNull { it.text.isNotBlank() }

    private fun pieces(
        text: String,
        offset: Int,
        limit: Int,
    ): Sequence<SpeechChunk> = sequence {
        // With a limit of at least 2, stepping back over a surrogate pair still leaves end past
        // start, so every chunk is non-empty and the loop advances.
        require(limit >= 2)
        var start = offset.coerceIn(0, text.length)
        while (start < text.length) {
            var end = (start + limit).coerceAtMost(text.length)
            if (end < text.length) {
                // Prefer a line or sentence break near the limit, else any whitespace.
                val strong = (end - 1 downTo start + limit / 3)
                    .firstOrNull { text[it] == '\n' || (text[it] in ".!?" && text.getOrNull(it + 1)?.isWhitespace() == true) }
                val boundary = strong
                    ?: (end - 1 downTo start + limit / 2)
                        .firstOrNull { text[it].isWhitespace() }
                // The break character stays in this chunk and the next starts right after it, so
                // no text is lost.
                if (boundary != null) end = boundary + 1
                // Do not split a surrogate pair.
                if (text[end - 1].isHighSurrogate() &&
                    text[end].isLowSurrogate()
                ) {
                    end -= 1
                }
            }
            yield(SpeechChunk(start, end, text.substring(start, end)))
            start = end
        }
    }

    /** Returns the adjacent non-empty chapter in [direction], or null at either edge. */
    fun nextChapter(
        chapters: List<String>,
        from: Int,
        direction: Int,
    ): Int? {
        // Checks from itself first; a zero direction counts as forward.
        val step = if (direction < 0) -1 else 1
        var index = from
        while (index in chapters.indices) {
            if (chapters[index].isNotBlank()) return index
            index += step
        }
        return null
    }
}
