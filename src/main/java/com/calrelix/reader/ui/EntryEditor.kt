/*
 * Three small composables for the reader's entry screens. EntryEditor is a dialog that edits
 * either a character or a plain note in local remembered state and passes a single trimmed string
 * to onSave. A character is packed as its name, a newline, then its description, and this same
 * string is split apart again when it comes back as initial. CharacterCard shows one
 * CharacterEntry, with edit on tap and a separate delete button. EmptyPanel is a placeholder with
 * an optional action button.
 */
package com.calrelix.reader.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Dialog for saving a character (name on the first line, description after it) or a plain note.
@Composable
internal fun EntryEditor(kind: String, quote: String, initial: String = "", onDismiss: () -> Unit, onSave: (String) -> Unit) {
    // The phone flag only decides whether the field column scrolls vertically, so tall content
    // stays reachable on small screens.
    val phone = phoneLayout()
    // Keyed on all three inputs, so the note, name and description reset when the dialog is
    // reused for another entry.
    var value by remember(kind, quote, initial) { mutableStateOf(initial) }
    // The name is everything before the first newline. For example, initial "Ada\nA mathematician"
    // gives "Ada". With no newline, the whole string becomes the name.
    var name by remember(kind, quote, initial) { mutableStateOf(if (kind == "character") initial.substringBefore('\n') else "") }
    // The description is the text after the first newline, so any later newlines stay inside it.
    // The "" default leaves it empty when initial has no newline.
    var description by remember(kind, quote, initial) { mutableStateOf(if (kind == "character") initial.substringAfter('\n', "") else "") }
    AdaptiveReaderDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (kind == "character") "Karakter kaydet" else "Bir not bırak") },
        text = {
            Column(
                Modifier.then(if (phone) Modifier.verticalScroll(rememberScrollState()) else Modifier),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // A blank quote is not shown, and a long one is cut to its first 240 characters
                // for display only.
                if (quote.isNotBlank()) Text(quote.take(240), color = muted, style = MaterialTheme.typography.bodySmall)
                if (kind == "character") {
                    // The single-line name field keeps newlines out of the name, which keeps the
                    // packed name/description split at the first newline unambiguous.
                    OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("İsim") }, singleLine = true)
                    OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth(), label = { Text("Açıklama") }, minLines = 3)
                } else OutlinedTextField(value, { value = it }, Modifier.fillMaxWidth(), label = { Text("Yorum") }, minLines = 4)
            }
        },
        confirmButton = {
            TextButton({
                // A character with an empty description saves as "Ada\n", which reopens as name
                // "Ada" and an empty description.
                onSave(if (kind == "character") "${name.trim()}\n${description.trim()}" else value.trim())
            }, enabled = if (kind == "character") name.isNotBlank() else value.isNotBlank()) { Text("Kaydet") }
        },
        dismissButton = { TextButton(onDismiss) { Text("Vazgeç") } }
    )
}

/**
 * The whole card is the edit target, and delete is a separate button inside it.
 */
@Composable
internal fun CharacterCard(entry: CharacterEntry, canDelete: Boolean, onEdit: () -> Unit, onDelete: () -> Unit) {
    // The clip comes before clickable, so the touch feedback stays inside the rounded corners.
    Surface(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable(onClick = onEdit), color = editorSurface, border = BorderStroke(1.dp, neutralLine)) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 gives the text column all width left over after the delete button, so long
            // names ellipsize instead of pushing the button off the card.
            Column(Modifier.weight(1f)) {
                Text(entry.name, color = ink, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (entry.description.isNotBlank()) Text(entry.description, color = muted, style = MaterialTheme.typography.bodySmall, maxLines = 3, overflow = TextOverflow.Ellipsis)
                // The quote count only appears when the entry has at least one quote.
                if (entry.quotes.isNotEmpty()) Text("${entry.quotes.size} alıntı", color = raspberry, style = MaterialTheme.typography.labelSmall)
            }
            TextButton(onDelete, enabled = canDelete) { Text("Sil", fontWeight = FontWeight.SemiBold) }
        }
    }
}

@Composable
internal fun EmptyPanel(title: String, body: String, action: String? = null, onAction: () -> Unit = {}) {
    Surface(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)), color = editorSurface, border = BorderStroke(1.dp, neutralLine)) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(title, color = ink, fontWeight = FontWeight.Bold)
            Text(body, color = muted, style = MaterialTheme.typography.bodySmall)
            // With action null no button is drawn, and the default no-op onAction is never used.
            action?.let { TextButton(onAction) { Text(it, fontWeight = FontWeight.SemiBold) } }
        }
    }
}
