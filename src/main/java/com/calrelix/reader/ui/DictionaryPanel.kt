/*
 * Shows a dictionary dialog for one selected word and fills it from a DictionaryRepository whose
 * files live under the app cache directory. The lookup runs in a LaunchedEffect keyed on the word
 * and a retry counter, so both a new word and a retry press restart it. The effect writes its
 * outcome into a single nullable result state, where null means loading, and the dialog body
 * branches on that state. The source and license buttons both go through openUrl, which hands the
 * link to another app.
 */
package com.calrelix.reader.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.calrelix.reader.dictionary.DictionaryRepository
import com.calrelix.reader.dictionary.DictionaryResult
import com.calrelix.reader.dictionary.DictionaryWords
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun DictionaryPanel(
    word: String,
    settings: ReaderSettings,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val application = context.applicationContext
    // Keyed on the application context, so recompositions and word changes reuse one repository
    // instead of building a new one each time.
    val repository = remember(application) {
        DictionaryRepository(File(context.applicationContext.cacheDir, "dictionary"))
    }
    // Both states are keyed on word, so a new word starts again with attempt 0 and a null
    // (loading) result.
    var lookupAttempt by remember(word) { mutableIntStateOf(0) }
    var result by remember(word) { mutableStateOf<DictionaryResult?>(null) }

    // Incrementing lookupAttempt restarts this effect and cancels any lookup still running for the
    // previous key.
    LaunchedEffect(word, lookupAttempt) {
        // Clearing first brings back the spinner during a retry and hides the retry button until
        // the new outcome arrives.
        result = null
        // The repository call runs on the IO dispatcher, and the assignment happens after
        // withContext returns.
        result = withContext(Dispatchers.IO) {
            repository.lookup(word)
        }
    }

    AdaptiveReaderDialog(
        onDismissRequest = onDismiss,
        title = {
            val clean = DictionaryWords.normalize(word)
            Text("Sözlük · ${clean ?: word.take(80)}", fontFamily = FontFamily.Serif)
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 440.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    "İlk arama internet gerektirir. Yalnızca seçtiğin sözcük Vikisözlük'e gönderilir; bulunan anlamlar daha sonra çevrimdışı kullanılabilir.",
                    style = MaterialTheme.typography.bodySmall
                )
                // Copying into a local val lets the branches smart-cast, which the delegated var
                // would not allow.
                when (val current = result) {
                    null -> {
                        CircularProgressIndicator(color = settings.textColor)
                        Text("Anlam aranıyor…")
                    }

                    is DictionaryResult.Found -> {
                        // The cached flag only chooses which label is shown above the definitions.
                        Text(
                            if (current.cached) "Önbellekten · Çevrimdışı kullanılabilir" else "İnternetten alındı",
                            style = MaterialTheme.typography.labelSmall
                        )
                        // Numbering starts from 1, so the definition at index 0 is shown as "1.".
                        current.entry.definitions.forEachIndexed { index, definition ->
                            Text("${index + 1}. $definition")
                        }
                        Text(
                            "Kaynak: Türkçe Vikisözlük katkıda bulunanları. Anlamlar düz metne dönüştürüldü; örnekler çıkarıldı.",
                            style = MaterialTheme.typography.bodySmall
                        )
                        TextButton(
                            onClick = { openUrl(context, current.entry.sourceUrl) }
                        ) {
                            DictionarySourceLabel(settings)
                        }
                    }

                    DictionaryResult.Invalid -> {
                        Text("Sözlük için tek bir sözcük seç.")
                    }

                    DictionaryResult.Missing -> {
                        Text("Bu sözcük için Türkçe anlam bulunamadı. Çekimli bir sözcükse kökünü seçerek deneyebilirsin.")
                    }

                    DictionaryResult.Error -> {
                        Text("Sözlüğe ulaşılamadı. İnternet bağlantını kontrol edip yeniden dene.")
                    }
                }
                // This license link is shown for every result state, including loading.
                TextButton(
                    onClick = { openUrl(context, "https://creativecommons.org/licenses/by-sa/4.0/deed.tr") }
                ) {
                    LicenseLabel(settings)
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                DictionaryCloseLabel(settings)
            }
        },
        neutralButton = {
            if (result == DictionaryResult.Error || result == DictionaryResult.Missing) {
                TextButton(onClick = { lookupAttempt++ }) {
                    RetryLabel(settings)
                }
            }
        },
        containerColor = settings.pageColor,
        contentColor = settings.textColor,
        sheetTextColor = settings.textColor
    )
}

/**
 * Any exception from startActivity, such as when no app can handle the VIEW intent, is discarded,
 * so a tap with no handler leaves the dialog as it was.
 */
private fun openUrl(context: Context, url: String) {
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
