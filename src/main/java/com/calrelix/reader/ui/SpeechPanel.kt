/*
 * Shows a dialog that controls device text-to-speech playback for one book and maps each button,
 * slider, menu and chip to a SpeechPlayback call made with the Android context. Every playback
 * flag is derived from the SpeechState snapshot passed in, compared against this panel's book id,
 * because the state may describe a session for another book. Remembered local state holds only the
 * slider draft, whether the voice menu is open and the highlighted sleep chip. The caller's
 * onStart runs before each fresh start, and the panel's own chapter and offset are used only for
 * fresh starts.
 */
package com.calrelix.reader.ui

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calrelix.reader.data.Book
import com.calrelix.reader.speech.SpeechPlayback
import com.calrelix.reader.speech.SpeechState
import java.util.Locale

@Composable
fun SpeechPanel(
    book: Book,
    chapter: Int,
    offset: Int,
    settings: ReaderSettings,
    state: SpeechState,
    onStart: () -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Controls that act on a running session (stop, chapter skip, sleep timer) are enabled only
    // when this is true, and messages are shown only when this is true.
    val sameBook = state.bookId == book.id
    val active = sameBook && (state.isPlaying || state.loading)
    // Paused is inferred by elimination: same book, neither playing nor loading, not completed and
    // no message. Any idle session for this book without an error therefore counts as paused.
    val paused = sameBook && !active && !state.completed && state.message == null
    // Keyed on state.rate, so the slider keeps a local draft while dragging and resets to the
    // reported rate whenever the service publishes a new one.
    val rate = remember(state.rate) { mutableFloatStateOf(state.rate) }
    val voiceMenu = remember { mutableStateOf(false) }
    // Rounds the remaining time up to the next chip. For example, 0 s gives off, 600 s gives 15,
    // 1200 s gives 30 and 1801 s gives 60. It is recomputed only when bookId changes, so countdown
    // ticks do not move the highlighted chip.
    val selectedSleep = remember(state.bookId) {
        mutableIntStateOf(
            when {
                state.sleepRemainingSeconds == 0 -> 0
                state.sleepRemainingSeconds <= 900 -> 15
                state.sleepRemainingSeconds <= 1800 -> 30
                else -> 60
            }
        )
    }

    // The key is a boolean, so the effect reruns only when the timer flips between zero and
    // non-zero, not on every second. When the countdown reaches zero it clears the chip back to
    // off.
    LaunchedEffect(state.sleepRemainingSeconds == 0) {
        if (state.sleepRemainingSeconds == 0) selectedSleep.intValue = 0
    }

    AdaptiveReaderDialog(
        containerColor = settings.pageColor,
        contentColor = settings.textColor,
        mutedColor = settings.textColor,
        onDismissRequest = onDismiss,
        title = { DialogTitle("Cihaz sesiyle dinle") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 460.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(book.title, style = MaterialTheme.typography.titleMedium)
                // The order of these branches matters: completion is checked before active and
                // paused. Chapters are zero-based, so 1 is added for display. The last branch
                // shows the panel's chapter rather than the session's.
                val status = when {
                    sameBook && state.completed -> "Kitabın sonuna geldin."
                    active -> "${state.chapter + 1}. bölüm · ${if (state.loading) "Ses hazırlanıyor…" else "Dinleniyor"}"
                    paused -> "${state.chapter + 1}. bölüm · Duraklatıldı"
                    else -> "${chapter + 1}. bölüm · Görünen yerden dinle"
                }
                Text(
                    status,
                    style = MaterialTheme.typography.bodySmall
                )
                // An error message from another book's session is suppressed.
                state.message?.takeIf { sameBook }?.let { message ->
                    Text(message, color = MaterialTheme.colorScheme.error)
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // A single button toggles pause and resume for this book's session and
                    // otherwise starts a new one from the visible chapter and offset. A new start
                    // replaces whatever session the state describes.
                    Button(
                        onClick = {
                            when {
                                active -> SpeechPlayback.pause(context)
                                paused -> SpeechPlayback.resume(context)
                                else -> {
                                    onStart()
                                    SpeechPlayback.start(context, book.id, chapter, offset)
                                }
                            }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !state.loading || !sameBook
                    ) { Text(if (active) "Duraklat" else if (paused) "Devam et" else "Dinle") }
                    // This stays enabled even when the session is paused or completed, as long as
                    // it belongs to this book.
                    OutlinedButton(
                        onClick = { SpeechPlayback.stop(context) },
                        enabled = sameBook
                    ) { Text("Durdur") }
                }
                // Starts again from the panel's chapter and offset, discarding the paused
                // position.
                if (paused) {
                    TextButton(
                        onClick = {
                            onStart()
                            SpeechPlayback.start(context, book.id, chapter, offset)
                        }
                    ) { Text("Baştan başlat") }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Disabled on chapter 0 (the first). The next-chapter button has no upper
                    // bound check here.
                    OutlinedButton(
                        onClick = { SpeechPlayback.skipChapter(context, -1) },
                        modifier = Modifier.weight(1f),
                        enabled = sameBook && state.chapter > 0
                    ) { Text("Önceki bölüm") }
                    OutlinedButton(
                        onClick = { SpeechPlayback.skipChapter(context, 1) },
                        modifier = Modifier.weight(1f),
                        enabled = sameBook
                    ) { Text("Sonraki bölüm") }
                }
                HorizontalDivider(color = settings.textColor.copy(alpha = 0.12f))
                Text("Okuma hızı", style = MaterialTheme.typography.labelLarge)
                // The Turkish locale uses a comma as the decimal separator, so a rate of 1.25
                // displays as "1,25x".
                Text(
                    String.format(Locale.forLanguageTag("tr"), "%.2fx", rate.floatValue),
                    style = MaterialTheme.typography.bodySmall
                )
                // A range of 0.5 to 2 with 5 steps gives 7 stops spaced 0.25 apart (0.5, 0.75, and
                // so on up to 2.0). The rate is sent only when the drag finishes, not on every
                // change.
                Slider(
                    value = rate.floatValue,
                    onValueChange = { rate.floatValue = it },
                    valueRange = 0.5f..2f,
                    steps = 5,
                    onValueChangeFinished = {
                        SpeechPlayback.setRate(context, rate.floatValue)
                    }
                )
                Text("Çevrimdışı ses", style = MaterialTheme.typography.labelLarge)
                // When the voice list is empty this hint is shown and the voice button below is
                // disabled.
                if (state.voices.isEmpty()) {
                    Text(
                        "Cihazda uygun çevrimdışı ses bulunamadıysa Android ses ayarlarından Türkçe ses yükleyebilirsin.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Box {
                    OutlinedButton(
                        onClick = { voiceMenu.value = true },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = state.voices.isNotEmpty()
                    ) {
                        // The label only says whether a specific voice is set, not which one. An
                        // empty voiceId means automatic selection.
                        val label = if (state.voiceId.isEmpty()) "Cihaz otomatik seçsin" else "Telefonda kayıtlı ses"
                        Text(label)
                    }
                    DropdownMenu(
                        expanded = voiceMenu.value,
                        onDismissRequest = { voiceMenu.value = false }
                    ) {
                        // Sends an empty id, which is the same value the label check above treats
                        // as automatic.
                        DropdownMenuItem(
                            text = { Text("Cihaz otomatik seçsin") },
                            onClick = {
                                SpeechPlayback.setVoice(context, "")
                                voiceMenu.value = false
                            },
                            leadingIcon = { Icon(Icons.AutoMirrored.Filled.VolumeUp, contentDescription = null) }
                        )
                        // Voices are labelled by their 1-based position in the list. The check
                        // marks the current voiceId, and the 24dp spacer keeps the other items'
                        // text aligned with the checked one.
                        state.voices.forEachIndexed { index, voice ->
                            DropdownMenuItem(
                                text = { Text("Kayıtlı ses ${index + 1}") },
                                onClick = {
                                    SpeechPlayback.setVoice(context, voice.id)
                                    voiceMenu.value = false
                                },
                                leadingIcon = {
                                    if (state.voiceId == voice.id) {
                                        Icon(Icons.Filled.Check, contentDescription = null)
                                    } else {
                                        Spacer(Modifier.width(24.dp))
                                    }
                                }
                            )
                        }
                    }
                }
                TextButton(
                    onClick = {
                        // Fall back to the general settings screen when the TTS screen cannot be opened
                        runCatching {
                            context.startActivity(Intent("com.android.settings.TTS_SETTINGS"))
                        }.onFailure {
                            // The fallback is also wrapped, so if neither settings screen can be
                            // opened the click does nothing and no error is raised.
                            runCatching {
                                context.startActivity(Intent(Settings.ACTION_SETTINGS))
                            }
                        }
                    }
                ) { Text("Cihaz ses ayarlarını aç") }
                Text("Uyku zamanlayıcısı", style = MaterialTheme.typography.labelLarge)
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Values are minutes, and 0 turns the timer off. The chip highlight is set
                    // immediately rather than waiting for the service to report the new timer.
                    listOf(0, 15, 30, 60).forEach { minutes ->
                        FilterChip(
                            selected = selectedSleep.intValue == minutes,
                            onClick = {
                                selectedSleep.intValue = minutes
                                SpeechPlayback.setSleep(context, minutes)
                            },
                            label = { Text(if (minutes == 0) "Kapalı" else "$minutes dk") },
                            enabled = sameBook
                        )
                    }
                }
                // Uses ceiling division so any partial minute counts as a full one. For example,
                // 61 s gives (61+59)/60 = 2 minutes and 60 s gives 1 minute.
                if (sameBook && state.sleepRemainingSeconds > 0) {
                    Text(
                        "${(state.sleepRemainingSeconds + 59) / 60} dakika sonra duracak.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Kapat", color = settings.textColor) }
        }
    )
}
