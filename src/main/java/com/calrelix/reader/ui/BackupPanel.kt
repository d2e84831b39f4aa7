/*
 * Renders the backup dialog as a stateless Compose panel. It shows the library counts and offers
 * export and file selection. Once a selected backup's summary is passed in, it also shows that
 * backup's counts and a merge-restore button. All real work happens in the caller through the four
 * callbacks; the panel only reflects the busy flag and summary it is given. While busy is true,
 * every button is disabled, outside dismissal is ignored and a progress row appears, so the caller
 * must clear busy afterwards or the dialog cannot be closed.
 */
package com.calrelix.reader.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrelix.reader.data.BackupSummary

/**
 * groupCount defaults to 0, so callers that omit it show zero groups in the library line.
 */
@Composable
fun BackupPanel(
    bookCount: Int,
    entryCount: Int,
    busy: Boolean,
    summary: BackupSummary?,
    onExport: () -> Unit,
    onSelect: () -> Unit,
    onRestore: () -> Unit,
    onDismiss: () -> Unit,
    groupCount: Int = 0,
) {
    AdaptiveReaderDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("Yedekleme") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text("Kitapların, serilerin, seçkilerin, kaldığın yerler, notların, vurguların ve okuma ayarların tek yedekte saklanır.")
                Text("Kitaplığında $bookCount kitap, $entryCount okuma kaydı ve $groupCount grup var.", color = muted)

                OutlinedButton(
                    onClick = onExport,
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Yedek kaydet") }

                HorizontalDivider(color = line)
                // Restore is described as a merge: existing books and positions stay, and only
                // missing ones are added from the backup.
                Text(
                    "Mevcut kitapların ve konumların korunur. Seçtiğin yedekteki eksik kitaplar ve kayıtlar eklenir.",
                    color = muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedButton(
                    onClick = onSelect,
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Yedek dosyası seç") }

                // summary is null until a file has been chosen. It gates both these lines and the
                // confirm button, so onRestore cannot fire before a selection. For example, a
                // summary of 3 books, 10 entries and 1 group prints exactly those three numbers.
                if (summary != null) {
                    Text(
                        "Seçilen yedek: ${summary.bookCount} kitap, ${summary.entryCount} okuma kaydı, ${summary.groupCount} grup.",
                        color = forest,
                    )
                    Text(
                        "Geri yüklediğinde yedekteki okuma ayarları da uygulanır.",
                        color = muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The progress row is shown only while busy, alongside the disabled buttons, as
                // the only visible sign that work is running.
                if (busy) Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    CircularProgressIndicator(color = forest, strokeWidth = 2.dp, modifier = Modifier.size(20.dp))
                    Text("Kitaplığın hazırlanıyor…", style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = { if (summary != null) TextButton(onClick = onRestore, enabled = !busy) { Text("Birleştirip yükle") } },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text("Kapat") } },
        containerColor = canvas,
        dismissible = !busy,
    )
}
