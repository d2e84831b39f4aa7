package com.calrelix.reader.ui

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

val forest = Color(0xFF2E6B4A)
val muted = Color(0xFF6A736C)
val canvas = Color(0xFFF7F5EF)
val pale = Color(0xFFE8F0E6)
val line = Color(0xFFD8DCD3)
val ink = Color(0xFF1F2A24)
val editorSurface = Color.White
val neutralLine = Color(0xFFDCDFD8)
val raspberry = Color(0xFFB23A5E)

@Composable
fun string(@StringRes id: Int): String = stringResource(id)

@Composable
fun VerticalSpacer(height: Int) = Spacer(Modifier.height(height.dp))

@Composable
fun DialogTitle(text: String) = Text(text, fontFamily = FontFamily.Serif)

/** Two panes side by side in the given proportions; on phones the right pane goes under the left. */
@Composable
fun ResponsiveTwoPane(leftWeight: Float, rightWeight: Float, left: @Composable () -> Unit, right: @Composable () -> Unit) {
    if (phoneLayout()) Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { left(); right() }
    else Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(16.dp), Alignment.Top) {
        Box(Modifier.weight(leftWeight)) { left() }
        Box(Modifier.weight(rightWeight)) { right() }
    }
}

/**
 * A dialog on tablets and a bottom sheet on phones. While [dismissible] is false, neither the back
 * key nor a tap outside closes it.
 */
@Composable
fun AdaptiveReaderDialog(
    onDismissRequest: () -> Unit,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
    confirmButton: @Composable () -> Unit = {},
    dismissButton: (@Composable () -> Unit)? = null,
    neutralButton: (@Composable () -> Unit)? = null,
    containerColor: Color = canvas,
    contentColor: Color = ink,
    mutedColor: Color = muted,
    sheetTextColor: Color = contentColor,
    dismissible: Boolean = true,
) {
    val properties = DialogProperties(dismissOnBackPress = dismissible, dismissOnClickOutside = dismissible, usePlatformDefaultWidth = !phoneLayout())
    val buttons: @Composable () -> Unit = {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            neutralButton?.invoke(); dismissButton?.invoke(); confirmButton()
        }
    }
    if (!phoneLayout()) {
        AlertDialog(onDismissRequest, buttons, title = title, text = text, containerColor = containerColor, titleContentColor = contentColor, textContentColor = contentColor, properties = properties)
        return
    }
    Dialog(onDismissRequest, properties) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            Surface(Modifier.fillMaxWidth(), RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp), color = containerColor, contentColor = sheetTextColor) {
                Column(Modifier.padding(horizontal = 22.dp, vertical = 14.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Box(Modifier.align(Alignment.CenterHorizontally).width(36.dp).height(4.dp).background(mutedColor.copy(alpha = .4f), RoundedCornerShape(2.dp)))
                    ProvideTextStyle(MaterialTheme.typography.titleLarge) { title() }
                    Box(Modifier.heightIn(max = 560.dp)) { CompositionLocalProvider(LocalContentColor provides sheetTextColor) { text() } }
                    Box(Modifier.align(Alignment.End)) { buttons() }
                }
            }
        }
    }
}
