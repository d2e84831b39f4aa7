/*
 * Checks SpeechPlayback, the shared text-to-speech state, together with SpeechService under
 * Robolectric: failed loads, stale start requests, stopping without a service, and rate clamping.
 * SpeechPlayback keeps its state across tests, so reset restores a blank SpeechState after each
 * one. Start intents are taken from the shadow application and delivered by hand, so each test
 * controls when the service runs and which request id it sees.
 */
package com.calrelix.reader.speech

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.calrelix.reader.ui.SpeechMiniPlayer
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class SpeechServiceTest {
    @get:Rule val compose = createComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @After
    fun reset() = SpeechPlayback.update(SpeechState())

    /** Delivers the start intent that SpeechPlayback.start sent to the service. */
    private fun deliverStart(request: Long? = null) = shadowOf(context as android.app.Application).nextStartedService.let { sent ->
        if (request != null) sent.putExtra("request", request)
        Robolectric.buildService(SpeechService::class.java, sent).create().startCommand(0, 1)
    }

    @Test
    fun aBookThatCannotBeLoadedEndsWithItsMessageForThatBookAndTheServiceStops() {
        compose.setContent { SpeechMiniPlayer(SpeechPlayback.state.collectAsState().value) {} }
        // yok names no stored book, so loading has to fail.
        SpeechPlayback.start(context, "yok", 2, 10)
        assertTrue(SpeechPlayback.state.value.loading)
        val service = deliverStart()
        assertTrue(SpeechService.running)
        val deadline = System.currentTimeMillis() + 5_000
        // Idles the main looper until a message appears or five seconds pass, since the failure
        // arrives after start returns.
        while (SpeechPlayback.state.value.message == null && System.currentTimeMillis() < deadline) shadowOf(Looper.getMainLooper()).idle()
        val state = SpeechPlayback.state.value
        assertTrue(state.message!!.contains("Kitap kütüphanede bulunamadı."))
        assertFalse(state.loading || state.isPlaying)
        assertEquals("yok", state.bookId)
        compose.onNodeWithText("Kitap kütüphanede bulunamadı.", substring = true).assertExists()
        // The service stops itself after the failure, and destroying it clears running.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        assertFalse(SpeechService.running)
        // Waits up to a second for pending writes to finish before the test ends.
        runBlocking { withTimeout(1_000) { SpeechPlayback.awaitWrites() } }
    }

    @Test
    fun aStaleRequestDoesNotStartTheEngine() {
        SpeechPlayback.start(context, "kitap", 0, 0)
        // peek leaves the intent queued for deliverStart; one less than the sent request id is
        // older than the current request.
        val stale = shadowOf(context as android.app.Application).peekNextStartedService().getLongExtra("request", 0) - 1
        val service = deliverStart(stale)
        shadowOf(Looper.getMainLooper()).idle()
        // No TextToSpeech instance was created, so the engine never started.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
    }

    @Test
    fun stopWithoutAServiceKeepsOnlyRateAndVoice() {
        SpeechPlayback.update(SpeechState(bookId = "kitap", chapter = 3, isPlaying = true, voices = listOf(SpeechVoice("tr-1"))))
        SpeechPlayback.setVoice(context, "tr-1")
        // A voice missing from the voices list is ignored, so tr-1 stays selected and stored.
        SpeechPlayback.setVoice(context, "başka")
        SpeechPlayback.setRate(context, 1.5f)
        SpeechPlayback.stop(context)
        // Stopping with no service running resets the state to defaults apart from the rate and
        // the voice.
        assertEquals(SpeechState(rate = 1.5f, voiceId = "tr-1"), SpeechPlayback.state.value)
        assertEquals("tr-1", context.getSharedPreferences("reading", 0).getString("speechVoice", null))
    }

    @Test
    fun rateIsClampedAndPersisted() {
        SpeechPlayback.setRate(context, 3f)
        assertEquals(2f, SpeechPlayback.state.value.rate)
        // NaN is expected to change nothing; 0.1 is then clamped up to 0.5, which is also stored.
        SpeechPlayback.setRate(context, Float.NaN)
        SpeechPlayback.setRate(context, 0.1f)
        assertEquals(0.5f, SpeechPlayback.state.value.rate)
        assertEquals(0.5f, context.getSharedPreferences("reading", 0).getFloat("speechRate", 0f))
        // A start takes the stored rate.
        SpeechPlayback.update(SpeechState())
        SpeechPlayback.start(context, "kitap", 0, 0)
        assertEquals(0.5f, SpeechPlayback.state.value.rate)
    }
}
