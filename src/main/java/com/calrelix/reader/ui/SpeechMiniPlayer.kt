/*
 * Shows a compact bar with the current speech playback for a book, and nothing when no book is
 * set. It reads everything from one SpeechState and sends actions out in two ways: pause, resume
 * and stop go to SpeechPlayback with the current context, and opening goes to the caller's onOpen.
 */
package com.calrelix.reader.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Headphones
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.calrelix.reader.speech.SpeechPlayback
import com.calrelix.reader.speech.SpeechState

@Composable
fun SpeechMiniPlayer(state: SpeechState, onOpen: () -> Unit) {
    // Returning early means callers can place the bar without checking first; with a null bookId
    // nothing is drawn.
    if (state.bookId == null) return
    val context = LocalContext.current
    Surface(shape = RoundedCornerShape(12.dp), color = pale) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(Icons.Outlined.Headphones, null, tint = forest)
            Column(Modifier.weight(1f)) {
                // An empty or whitespace-only title falls back to the default label.
                Text(state.title.ifBlank { "Sesli okuma" }, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    state.message ?: when {
                        state.completed -> "Kitabın sonuna geldin."
                        state.loading -> "Ses hazırlanıyor…"
                        // chapter is shown counting from one, so chapter 0 appears as "1. bölüm".
                        state.isPlaying -> "${state.chapter + 1}. bölüm · Dinleniyor"
                        else -> "Duraklatıldı"
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = muted,
                    maxLines = 2,
                )
            }
            // When a message is shown or the book is finished, the play/pause button is hidden and
            // only open and close remain.
            if (state.message == null && !state.completed) {
                // Loading counts as playing, so a tap while audio is being prepared pauses it.
                // Keying remember on state rebuilds the lambda whenever the state changes.
                IconButton(onClick = remember(state, context) { { if (state.isPlaying || state.loading) SpeechPlayback.pause(context) else SpeechPlayback.resume(context) } }) {
                    Icon(if (state.isPlaying || state.loading) Icons.Outlined.Pause else Icons.Outlined.PlayArrow, if (state.isPlaying || state.loading) "Dinlemeyi duraklat" else "Dinlemeye devam et")
                }
            }
            TextButton(onOpen) { Text("Aç") }
            // Close always calls stop, whatever the playback state.
            IconButton(remember(context) { { SpeechPlayback.stop(context) } }) { Icon(Icons.Outlined.Close, "Sesli okumayı kapat") }
        }
    }
}
