/*
 * Builds three stateless pieces of phone reader chrome: a top header with a back button, a title
 * and an overflow menu; a bottom navigation row with previous and next controls, a page label, a
 * position slider and a percentage; and an actions row. All state is hoisted to the caller. Each
 * piece only reads the flags and values it is given and reports taps through callbacks. Colours
 * derive from settings.textColor with varying alpha, so the chrome follows whatever text colour
 * the caller's settings supply.
 */
package com.calrelix.reader.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.BackHand
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.List
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Notes
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.TextFields
import androidx.compose.material.icons.outlined.Undo
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The caller owns menu visibility: the more button reports true, and dismissal or any item reports
 * false through onMenu. The menu opens or closes only after the caller feeds the new value back as
 * menuOpen.
 */
@Composable
fun PhoneReaderHeader(
    title: String,
    settings: ReaderSettings,
    menuOpen: Boolean,
    onMenu: (Boolean) -> Unit,
    bookmarked: Boolean,
    canReturn: Boolean,
    onBack: () -> Unit,
    onSearch: () -> Unit,
    onNotes: () -> Unit,
    onBookmark: () -> Unit,
    onFocus: () -> Unit,
    onReturn: () -> Unit,
) {
    // The dark background is chosen only when theme equals the exact string "night"; every other
    // value, including unknown ones, falls back to canvas.
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (settings.theme == "night") Color(0xFF15201E) else canvas)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        ToolButton(Icons.Outlined.ArrowBack, "Kütüphaneye dön", onClick = onBack)
        // weight(1f) gives the title whatever width is left between the back button and the menu
        // box, so a long title is ellipsized instead of pushing the menu off screen.
        Text(
            title,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 8.dp),
            color = settings.textColor,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleMedium,
        )
        // Wrapping the button and the DropdownMenu in one Box anchors the menu to the more button.
        Box(contentAlignment = Alignment.TopStart) {
            ToolButton(Icons.Outlined.MoreHoriz, "Diğer okuma araçları", active = menuOpen) {
                onMenu(true)
            }
            // A tap outside the menu or a back press arrives here and requests closing.
            DropdownMenu(expanded = menuOpen, onDismissRequest = { onMenu(false) }) {
                // Every item calls onMenu(false) before its own action, so the menu has already
                // been asked to close when the action runs.
                DropdownMenuItem(
                    { Text("Ara") },
                    leadingIcon = { Icon(Icons.Outlined.Search, null) },
                    onClick = {
                        onMenu(false)
                        onSearch()
                    },
                )
                DropdownMenuItem(
                    { Text("Notlar") },
                    leadingIcon = { Icon(Icons.Outlined.Notes, null) },
                    onClick = {
                        onMenu(false)
                        onNotes()
                    },
                )
                // When bookmarked is true this item shows a filled icon plus a trailing check, and
                // otherwise an outline icon with no check. onBookmark receives no value, so the
                // caller decides what a tap means.
                DropdownMenuItem(
                    { Text("Yer imi") },
                    leadingIcon = {
                        Icon(
                            if (bookmarked) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder,
                            null,
                        )
                    },
                    trailingIcon = {
                        if (bookmarked) Icon(Icons.Outlined.Check, null)
                    },
                    onClick = {
                        onMenu(false)
                        onBookmark()
                    },
                )
                // The return item exists only while canReturn is true; otherwise the menu holds
                // four items.
                if (canReturn) {
                    DropdownMenuItem(
                        { Text("Geri dön") },
                        leadingIcon = { Icon(Icons.Outlined.Undo, null) },
                        onClick = {
                            onMenu(false)
                            onReturn()
                        },
                    )
                }
                DropdownMenuItem(
                    { Text("Odak modu") },
                    leadingIcon = { Icon(Icons.Outlined.BackHand, null) },
                    onClick = {
                        onMenu(false)
                        onFocus()
                    },
                )
            }
        }
    }
}

/**
 * slider is the thumb position in 0..last, and progress is a 0..1 fraction used only for the
 * percentage text. onSlider fires on every drag step and onSliderFinished fires once on release,
 * so the caller can hold back a page jump until the drag ends.
 */
@Composable
fun PhoneReaderNavigation(
    pageLabel: String,
    progress: Float,
    slider: Float,
    last: Int,
    enabled: Boolean,
    canPrevious: Boolean,
    canNext: Boolean,
    settings: ReaderSettings,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onSlider: (Float) -> Unit,
    onSliderFinished: () -> Unit,
    nextBookAction: (@Composable () -> Unit)? = null,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tint mirrors the enabled flag, 0.7 alpha when a previous page exists and 0.2 when
        // not, because the custom tint replaces the button's own disabled colouring.
        IconButton(
            onClick = onPrevious,
            enabled = canPrevious,
            modifier = Modifier.size(48.dp),
        ) {
            Icon(
                Icons.Outlined.ChevronLeft,
                "Önceki sayfa",
                tint = settings.textColor.copy(alpha = if (canPrevious) .7f else .2f),
            )
        }
        // The 92dp cap keeps a long label from taking the weighted space the slider needs.
        Text(
            pageLabel,
            modifier = Modifier.widthIn(max = 92.dp),
            color = settings.textColor.copy(alpha = .65f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodySmall,
        )
        // The upper bound is forced to at least 1, so last = 0 gives 0f..1f rather than an empty
        // range; the slider is then disabled by the last > 0 check. With last = 250 the range is
        // 0f..250f, and the slider is also disabled whenever enabled is false.
        Slider(
            value = slider,
            onValueChange = onSlider,
            valueRange = 0f..last.coerceAtLeast(1).toFloat(),
            enabled = last > 0 && enabled,
            onValueChangeFinished = onSliderFinished,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 4.dp),
            colors = SliderDefaults.colors(
                thumbColor = forest,
                activeTrackColor = forest,
                inactiveTrackColor = settings.textColor.copy(alpha = .1f),
            ),
        )
        // toInt truncates, so progress 0.427 shows "%42" and 0.999 shows "%99". Nothing clamps the
        // value, so a progress above 1 would show more than 100.
        Text(
            "%${(progress * 100).toInt()}",
            color = settings.textColor.copy(alpha = .65f),
            maxLines = 1,
            style = MaterialTheme.typography.bodySmall,
        )
        // A supplied nextBookAction fully replaces the next-page button, and onNext and canNext
        // are then ignored.
        if (nextBookAction != null) {
            nextBookAction()
        } else {
            IconButton(
                onClick = onNext,
                enabled = canNext,
                modifier = Modifier.size(48.dp),
            ) {
                Icon(
                    Icons.Outlined.ChevronRight,
                    "Sonraki sayfa",
                    tint = settings.textColor.copy(alpha = if (canNext) .7f else .2f),
                )
            }
        }
    }
}

/**
 * When pdf is true, both the reading estimate and the speech button are left out. contentsOpen and
 * speechOpen only mark their buttons as active and do not open anything themselves.
 */
@Composable
fun PhoneReaderActions(
    pdf: Boolean,
    settings: ReaderSettings,
    estimate: String?,
    contentsOpen: Boolean,
    speechOpen: Boolean,
    onContents: () -> Unit,
    onAppearance: () -> Unit,
    onSpeech: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The estimate line needs a non-PDF document and a non-null estimate; otherwise the row of
        // buttons moves up with no gap.
        if (!pdf && estimate != null) Text(
            estimate,
            color = settings.textColor.copy(alpha = .6f),
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(horizontal = 16.dp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodySmall,
        )
        // SpaceEvenly spreads two buttons for PDFs or three otherwise across the full width.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            ToolButton(Icons.Outlined.List, "İçindekiler", active = contentsOpen, onClick = onContents)
            // The appearance button has no active flag, so it never shows a highlighted state.
            ToolButton(Icons.Outlined.TextFields, "Okuma ayarları", onClick = onAppearance)
            if (!pdf) ToolButton(
                Icons.Outlined.RecordVoiceOver,
                "Sesli oku",
                active = speechOpen,
                onClick = onSpeech,
            )
        }
    }
}
