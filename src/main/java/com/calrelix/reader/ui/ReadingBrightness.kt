/*
 * Wraps reading content in a Box and passes it an adjust callback that changes the hosting
 * activity window's brightness through a ReadingBrightnessSession. Each accepted adjustment stores
 * the returned percentage and bumps a revision counter, which shows a badge and restarts its hide
 * timer. The session is created per window and restores the window's starting brightness when it
 * is disposed.
 */
package com.calrelix.reader.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Walks down ContextWrapper layers until an Activity is found. If the chain ends without one, the
 * result is null and adjustments do nothing.
 */
private fun Context.readingActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.readingActivity()
    else -> null
}

@Composable
fun ReadingBrightness(
    settings: ReaderSettings,
    modifier: Modifier = Modifier,
    content: @Composable (adjust: (Float) -> Unit) -> Unit,
) {
    val context = LocalContext.current
    val window = context.readingActivity()?.window
    // Keyed on the window so that a different window gets a new session, and that session captures
    // the new window's own starting brightness.
    val session = remember(window) { window?.let(::ReadingBrightnessSession) }
    // Lets the adjust lambda remembered below read the latest setting without being recreated when
    // settings change.
    val edgeBrightness by rememberUpdatedState(settings.edgeBrightness)
    var percent by remember { mutableStateOf<Int?>(null) }
    var revision by remember { mutableIntStateOf(0) }
    // Puts the original brightness back when the session changes or this composable leaves
    // composition.
    DisposableEffect(session) { onDispose { session?.restore() } }
    // Hides the indicator once adjustments pause; each adjustment restarts the timer.
    LaunchedEffect(revision) {
        if (percent != null) {
            delay(1_100)
            percent = null
        }
    }
    val adjust = remember(session) {
        { delta: Float ->
            if (edgeBrightness && !delta.isInfinite() && !delta.isNaN()) {
                // With no activity window the session is null, so percent becomes null and no
                // badge appears.
                percent = session?.adjust(delta)
                revision += 1
            }
        }
    }
    Box(modifier = modifier) {
        content(adjust)
        // The badge shows only while a percentage is set, so it disappears when the timer clears
        // it.
        if (percent != null) {
            Surface(
                modifier = Modifier.align(Alignment.CenterStart).padding(20.dp),
                shape = RoundedCornerShape(14.dp),
                color = Color(0xEE20342B),
                contentColor = Color.White,
            ) {
                Text("Parlaklık %$percent", modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp))
            }
        }
    }
}
