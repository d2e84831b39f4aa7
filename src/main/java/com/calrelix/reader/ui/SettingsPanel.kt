/*
 * Builds the reader's appearance dialog. Every control reads the current ReaderSettings and
 * reports a change by passing onChange a copy with one field replaced. The panel keeps no settings
 * state of its own, so the caller must pass the new settings back in before any control moves. The
 * arguments decide which sections appear: a null bookSpecific hides the per-book toggle, a true
 * pdf swaps the text controls for a hint, and a null onBackup hides the backup button. phoneLayout
 * decides whether the chip rows scroll sideways.
 */
package com.calrelix.reader.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale

@Composable
fun SettingsPanel(settings: ReaderSettings, onChange: (ReaderSettings) -> Unit, onDismiss: () -> Unit, pdf: Boolean = false, onBackup: (() -> Unit)? = null, bookSpecific: Boolean? = null, onBookSpecific: (Boolean) -> Unit = {}) {
    val phone = phoneLayout()
    AdaptiveReaderDialog(onDismiss, { Text("Görünüm") }, {
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // This row shows only when bookSpecific is non-null. Tapping anywhere on the row sends
            // the inverted value, and the Switch gets a null callback so it does not handle taps
            // separately.
            bookSpecific?.let { active ->
                Row(Modifier.fillMaxWidth().clickable { onBookSpecific(!active) }, verticalAlignment = Alignment.CenterVertically) {
                    Text("Bu kitaba özel görünüm", Modifier.weight(1f)); Switch(active, null)
                }
                Text(if (active) "Yazı ve sayfa tercihlerin yalnızca bu kitapta saklanır." else "Genel görünüm kullanılıyor. Değişiklikler diğer kitaplara da uygulanır.", style = MaterialTheme.typography.bodySmall, color = muted)
                // This button appears only while the per-book option is active, and it always
                // sends false, the same as tapping the row while it is on.
                if (active) TextButton({ onBookSpecific(false) }) { Text("Genel görünümü kullan") }
                HorizontalDivider()
            }
            Text("Sayfa rengi", style = MaterialTheme.typography.labelLarge)
            // On phone layouts the chip rows scroll horizontally, and each label is held to one
            // line with no soft wrap so it never breaks onto a second line.
            Row(Modifier.then(if (phone) Modifier.horizontalScroll(rememberScrollState()) else Modifier), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each pair is a stored value followed by its label. The chip whose value equals
                // settings.theme is selected, so an unrecognised theme string leaves no chip
                // selected.
                listOf("paper" to "Kâğıt", "white" to "Açık", "night" to "Gece").forEach { (v, l) ->
                    FilterChip(settings.theme == v, { onChange(settings.copy(theme = v)) }, label = { Text(l, maxLines = 1, softWrap = false) })
                }
            }
            // Font size, line spacing, margin, typeface and heading options apply only to
            // reflowable text, so PDFs get a pinch-zoom hint instead.
            if (!pdf) {
                Text("Yazı boyutu · ${settings.fontSize.toInt()}")
                // With steps = 15 the slider has 17 stops, one per whole number from 14 to 30,
                // which matches the toInt() in the label above.
                Slider(settings.fontSize, { onChange(settings.copy(fontSize = it)) }, valueRange = 14f..30f, steps = 15)
                // The Turkish locale formats the decimal with a comma, so 1.5 shows as "1,5".
                Text("Satır aralığı · ${String.format(Locale.forLanguageTag("tr"), "%.1f", settings.lineSpacing)}")
                // With 7 steps over 1.2 to 2 the slider has 9 stops, spaced 0.1 apart.
                Slider(settings.lineSpacing, { onChange(settings.copy(lineSpacing = it)) }, valueRange = 1.2f..2f, steps = 7)
                Text("Kenar boşluğu")
                // With 10 steps over 16 to 60 the slider has 12 stops, spaced 4 apart.
                Slider(settings.margin, { onChange(settings.copy(margin = it)) }, valueRange = 16f..60f, steps = 10)
                Row(verticalAlignment = Alignment.CenterVertically) { Text("Kitap yazı tipi", Modifier.weight(1f)); Switch(settings.serif, { onChange(settings.copy(serif = it)) }) }
                Row(verticalAlignment = Alignment.CenterVertically) { Text("Başlıkları yeni sayfadan başlat", Modifier.weight(1f)); Switch(settings.headingsOnNewPage, { onChange(settings.copy(headingsOnNewPage = it)) }) }
            } else Text("PDF sayfalarını iki parmağınla yakınlaştırabilir ve kaydırabilirsin.", style = MaterialTheme.typography.bodyMedium, color = muted)
            Text("Sayfa hareketi", style = MaterialTheme.typography.labelLarge)
            Row(Modifier.then(if (phone) Modifier.horizontalScroll(rememberScrollState()) else Modifier), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf("curl" to "Calrelix", "slide" to "Kaydır", "none" to "Anında").forEach { (v, l) -> FilterChip(settings.turnStyle == v, { onChange(settings.copy(turnStyle = v)) }, label = { Text(l, maxLines = 1, softWrap = false) }) }
            }
            // The speed chips are hidden when turnStyle is "none", because an instant turn has no
            // animation to time.
            if (settings.turnStyle != "none") {
                Text("Hareket hızı", style = MaterialTheme.typography.labelLarge)
                Row(Modifier.then(if (phone) Modifier.horizontalScroll(rememberScrollState()) else Modifier), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A turnDurationMs value other than 460, 760 or 1100 leaves no chip selected.
                    listOf(460 to "Hızlı", 760 to "Dengeli", 1100 to "Yavaş").forEach { (v, l) -> FilterChip(settings.turnDurationMs == v, { onChange(settings.copy(turnDurationMs = v)) }, label = { Text(l, maxLines = 1, softWrap = false) }) }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Sol kenardan parlaklık", Modifier.weight(1f)); Switch(settings.edgeBrightness, { onChange(settings.copy(edgeBrightness = it)) })
            }
            if (settings.edgeBrightness) Text("Sol dış kenarda yukarı veya aşağı sürükle.", style = MaterialTheme.typography.bodySmall, color = muted)
            Row(verticalAlignment = Alignment.CenterVertically) { Text("Yatayda çift sayfa", Modifier.weight(1f)); Switch(settings.doublePage, { onChange(settings.copy(doublePage = it)) }) }
            Row(verticalAlignment = Alignment.CenterVertically) { Text("Okurken ekran açık kalsın", Modifier.weight(1f)); Switch(settings.keepAwake, { onChange(settings.copy(keepAwake = it)) }) }
            // The divider and backup button appear only when a backup callback is supplied.
            onBackup?.let { HorizontalDivider(); TextButton(onClick = it) { Text("Kitaplık yedeğini al") } }
        }
    }, { TextButton(onDismiss) { Text("Kapat") } })
}
