package com.calrelix.reader.speech

/**
 * Tracks the current speech session so that callbacks from an earlier session can be rejected.
 */
internal class SpeechSession {
    private var generation = 0L
    private var active = false

    /** Starts a new session and returns its token. */
    fun begin(): String {
        active = true
        generation++
        return generation.toString()
    }

    fun invalidate() {
        active = false
        generation++
    }

    /**
     * Rejects null ids and ids from before the last begin or invalidate.
     */
    fun accepts(utteranceId: String?): Boolean = active && utteranceId == generation.toString()
}
