package com.calrelix.reader.speech

/**
 * One queued utterance. [end] is exclusive.
 */
data class SpeechChunk(
    val start: Int,
    val end: Int,
    val text: String,
)
