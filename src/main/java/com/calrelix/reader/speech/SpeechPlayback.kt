package com.calrelix.reader.speech

import android.content.Context
import android.content.Intent
import androidx.core.content.edit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Entry point from the reader to the speech service. A request generation decides whether
 * pending work may still start the engine.
 */
object SpeechPlayback {
    private val mutableState = MutableStateFlow(SpeechState())

    /** Current engine state as an immutable snapshot owned by [SpeechService]. */
    val state: StateFlow<SpeechState> = mutableState.asStateFlow()

    private val requestGeneration = AtomicLong()

    internal fun update(value: SpeechState) {
        mutableState.value = value
    }

    internal fun acceptsRequest(generation: Long): Boolean =
        generation == requestGeneration.get()

    /** Invalidates pending work and starts a foreground playback session. */
    fun start(
        context: Context,
        bookId: String,
        chapter: Int,
        offset: Int,
    ) {
        // Incremented first, so a service still holding an older request fails acceptsRequest and
        // must not start the engine.
        val request = requestGeneration.incrementAndGet()
        val prefs = context.getSharedPreferences("reading", Context.MODE_PRIVATE)
        val current = state.value
        // Published as busy and not playing before the service exists. A non-finite stored rate
        // falls back to 1, and any other rate is clamped to 0.5–2.
        update(
            current.copy(
                bookId = bookId,
                chapter = chapter.coerceAtLeast(0),
                offset = offset.coerceAtLeast(0),
                isPlaying = false,
                loading = true,
                rate = prefs.getFloat("speechRate", 1f).takeIf(Float::isFinite)
                    ?.coerceIn(0.5f, 2f) ?: 1f,
                voiceId = prefs.getString("speechVoice", "").orEmpty(),
                message = null,
            )
        )

        val intent = Intent(context, SpeechService::class.java)
            .setAction("start")
            .putExtra("book", bookId)
            .putExtra("chapter", chapter)
            .putExtra("offset", offset)
            .putExtra("request", request)
        try {
            context.startForegroundService(intent)
        } catch (_: RuntimeException) {
            // Starting the foreground service may be refused; report an error instead of crashing.
            update(
                state.value.copy(
                    loading = false,
                    message = "Sesli okuma başlatılamadı. Uygulamayı açıp yeniden deneyin.",
                ),
            )
        }
    }

    private fun command(
        context: Context,
        action: String,
        configure: Intent.() -> Unit = {},
    ) {
        // With no service running, the command is dropped, so pause, resume, sleep and skip then
        // do nothing.
        if (!SpeechService.running) return
        val intent = Intent(context, SpeechService::class.java)
            .setAction(action)
            .apply(configure)
        context.startService(intent)
    }

    /** Asks the running service to pause. */
    fun pause(context: Context) {
        command(context, "pause")
    }

    /** Asks the running service to resume. */
    fun resume(context: Context) {
        command(context, "resume")
    }

    /**
     * Invalidates pending requests and asks a running service to stop; otherwise resets the
     * state, keeping only rate and voice.
     */
    fun stop(context: Context) {
        // Incremented even when no service is running, so a start still being processed is
        // rejected.
        requestGeneration.incrementAndGet()
        if (SpeechService.running) {
            command(context, "stop")
        } else {
            update(SpeechState(rate = state.value.rate, voiceId = state.value.voiceId))
        }
    }

    /** Stops playback and waits for the service to shut down. */
    suspend fun stopAndAwait(context: Context) {
        stop(context)
        awaitWrites()
    }

    suspend fun awaitWrites() {
        SpeechService.awaitShutdown()
    }

    /** Persists the user's rate and updates an already-running session immediately. */
    fun setRate(context: Context, rate: Float) {
        // Non-finite rates are ignored because coerceIn would return NaN unchanged.
        if (!rate.isFinite()) return
        val clamped = rate.coerceIn(0.5f, 2f)
        context.getSharedPreferences("reading", Context.MODE_PRIVATE)
            .edit { putFloat("speechRate", clamped) }
        // State is updated even when no service runs, so the new rate shows at once; the command
        // is then dropped.
        update(state.value.copy(rate = clamped))
        command(context, "rate")
    }

    /** Persists an available TTS voice and passes it to a running session. */
    fun setVoice(context: Context, id: String) {
        // "" leaves the choice to the device. Other ids must be in the current voice list; an empty
        // list rejects every one of them.
        if (id.isNotEmpty() && state.value.voices.none { it.id == id }) return
        context.getSharedPreferences("reading", Context.MODE_PRIVATE)
            .edit { putString("speechVoice", id) }
        update(state.value.copy(voiceId = id))
        command(context, "voice")
    }

    /** Asks the running service to set a sleep timer. */
    fun setSleep(context: Context, minutes: Int) {
        command(context, "sleep") { putExtra("minutes", minutes) }
    }

    /** Asks the running service to skip a chapter in [direction]. */
    fun skipChapter(context: Context, direction: Int) {
        command(context, "skip") { putExtra("direction", direction) }
    }
}
