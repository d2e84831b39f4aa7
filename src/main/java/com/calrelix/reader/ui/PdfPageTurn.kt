/*
 * Animates PDF page changes by keying AnimatedContent on the page number and deriving an angle for
 * each page from its enter/exit state. A remembered two-slot array holds the previous and current
 * page, so the arriving and leaving pages agree on the turn direction. The angle becomes either a
 * horizontal slide or a rotation about one edge, with shadow and a darkening gradient that grow
 * with it.
 */
package com.calrelix.reader.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterExitState
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import kotlin.math.abs

/** PDF için calrelix dönme efekti. */
@Composable
fun PdfPageTurn(page: Int, settings: ReaderSettings, modifier: Modifier, content: @Composable (Int) -> Unit) {
    // The page the latest turn started from, so the entering page knows the direction too.
    val turn = remember { intArrayOf(page, page) }
    // Shifts only when the page really changes, so recomposing on the same page keeps the previous
    // page; going 3→4 leaves [3, 4].
    if (turn[1] != page) { turn[0] = turn[1]; turn[1] = page }
    if (settings.turnStyle == "none") { Box(modifier) { content(page) } }
    else AnimatedContent(page, modifier.clipToBounds(), transitionSpec = {
        (EnterTransition.None togetherWith ExitTransition.None).apply { targetContentZIndex = if (targetState > initialState) -1f else 1f }
    }, label = "Kitap yaprağı") { shown ->
        val forward = page >= if (shown == page) turn[0] else shown
        // Arriving content compares with the previous page, leaving content with itself. Forward,
        // the arriving page starts at 88 and the leaving one ends at -88.
        val angle by transition.animateFloat({ tween(settings.turnDurationMs) }, label = "Calrelix açısı") { state ->
            when (state) { EnterExitState.Visible -> 0f; EnterExitState.PreEnter -> if (forward) 88f else -88f; EnterExitState.PostExit -> if (forward) -88f else 88f }
        }
        Box(Modifier.fillMaxSize().graphicsLayer {
            // Scales 88 to a full width, so -44 shifts half a width left.
            if (settings.turnStyle == "slide") translationX = angle / 88f * size.width else rotationY = angle
            // Forward turns hinge on the left edge, backward ones on the right.
            transformOrigin = TransformOrigin(if (forward) 0f else 1f, .5f); cameraDistance = 36 * density; shadowElevation = if (settings.turnStyle != "slide") abs(angle) / 5 * density else 0f
        }.background(settings.pageColor)) {
            content(shown)
            // Darkness is angle/200, capped at .35: 40° gives .2, and 88° is capped.
            if (settings.turnStyle != "slide" && abs(angle) > .1f) Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(if (forward) listOf(Color.Black.copy(alpha = (abs(angle) / 200).coerceAtMost(.35f)), Color.Transparent) else listOf(Color.Transparent, Color.Black.copy(alpha = (abs(angle) / 200).coerceAtMost(.35f))))))
        }
    }
}
