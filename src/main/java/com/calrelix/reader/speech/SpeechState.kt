/*
 * Immutable snapshot of speech playback: the book and reading position, playing and loading flags,
 * chosen rate and voice, and the sleep-timer countdown.
 */
package com.calrelix.reader.speech

data class SpeechState(
    val bookId: String? = null,
    val title: String = "",
    val chapter: Int = 0,
    val offset: Int = 0,
    val isPlaying: Boolean = false,
    val loading: Boolean = false,
    val rate: Float = 1f,
    val voiceId: String = "",
    val voices: List<SpeechVoice> = emptyList(),
    val message: String? = null,
    val sleepRemainingSeconds: Int = 0,
    val completed: Boolean = false,
    val playingSinceMillis: Long = 0L
)
