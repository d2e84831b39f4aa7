/*
 * Holds all library and reader state at the root and decides what the screen shows. On first
 * composition it installs the sample books and refreshes the lists; selecting a book through
 * openDocument then triggers a load effect that opens the EPUB or counts the PDF pages and finally
 * sets loadedId. The Scaffold shows the library while nothing selected is listed, a loading or
 * error column while the book is not yet loaded, and ReaderScreen once it is. The system pickers
 * and the settings, backup, group and entry dialogs sit on top and start their store work through
 * calrelixAppWork on the same scope.
 */
package com.calrelix.reader

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calrelix.reader.data.Book
import com.calrelix.reader.data.BackupSummary
import com.calrelix.reader.data.BookAppearancePersistence
import com.calrelix.reader.data.BookGroup
import com.calrelix.reader.data.EpubDocument
import com.calrelix.reader.data.LibraryStore
import com.calrelix.reader.data.ReadingDay
import com.calrelix.reader.data.ReadingEntry
import com.calrelix.reader.data.ReadingGoalSettings
import com.calrelix.reader.speech.SpeechPlayback
import com.calrelix.reader.ui.BackupPanel
import com.calrelix.reader.ui.BookAppearance
import com.calrelix.reader.ui.BookGroupDetail
import com.calrelix.reader.ui.BookGroupEditor
import com.calrelix.reader.ui.EntryEditor
import com.calrelix.reader.ui.ReaderLocation
import com.calrelix.reader.ui.ReaderSettings
import com.calrelix.reader.ui.SettingsPanel
import com.calrelix.reader.ui.canvas
import com.calrelix.reader.ui.forest
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * The app's root: owns the library state, the document pickers and the dialogs, and shows either
 * the library sections or the reader for the selected book.
 */
@Composable
fun BookReader() {
    val context = LocalContext.current
    // Not closed with the composition: work started here (a refresh, the last reading-time flush)
    // may still be using it.
    val store = remember { LibraryStore(context) }
    // This scope is shared with ReaderScreen and the dialogs, so work launched on it outlives the
    // reader but not this composable.
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // Shared by refresh and the position saves, which both receive it, so a reload cannot read
    // positions while a save holds the lock.
    val positionMutex = remember { Mutex() }
    // Plain map, not state: the reader's location callback writes the latest (chapter, offset,
    // progress) per book id here, and refresh lays it over the stored values. It is not saveable,
    // so it starts empty after the process is recreated.
    val sessionPositions = remember { mutableMapOf<String, Triple<Int, Int, Float>>() }
    // Any id other than those in the navigation list shows the library.
    val section = rememberSaveable { mutableStateOf("library") }
    val books = remember { mutableStateOf(emptyList<Book>()) }
    val entries = remember { mutableStateOf(emptyList<ReadingEntry>()) }
    val groups = remember { mutableStateOf(emptyList<BookGroup>()) }
    val readingDays = remember { mutableStateOf(emptyList<ReadingDay>()) }
    // Saveable, unlike the lists, so after a restart this id may point at a book that is not
    // listed yet; the library is shown until refresh brings it back.
    val activeGroupId = rememberSaveable { mutableStateOf<String?>(null) }
    // Survives recreation while loadedId does not, so after a restart the load effect opens the
    // book again once the list has it.
    val selectedId = rememberSaveable { mutableStateOf<String?>(null) }
    // Consumed by ReaderScreen, which applies the location and resets it to null.
    val jump = remember { mutableStateOf<ReaderLocation?>(null) }
    val loadedId = remember { mutableStateOf<String?>(null) }
    val document = remember { mutableStateOf<EpubDocument?>(null) }
    // Stays 0 for EPUB books; only PDFs get a page count.
    val pdfCount = remember { mutableIntStateOf(0) }
    val loading = remember { mutableStateOf(false) }
    val openError = remember { mutableStateOf<String?>(null) }
    val bookAppearance = remember { mutableStateOf<BookAppearance?>(null) }
    // Read synchronously on first composition; later changes are written back through
    // save(context).
    val settings = remember { mutableStateOf(ReaderSettings.load(context)) }
    val goal = remember { mutableStateOf(ReadingGoalSettings.load(context)) }
    val goalOpen = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<ReadingEntry?>(null) }
    val speech = SpeechPlayback.state.collectAsState()
    val selectedGroupId = remember { mutableStateOf<String?>(null) }
    val editingGroupId = remember { mutableStateOf<String?>(null) }
    val groupEditorOpen = remember { mutableStateOf(false) }
    val groupError = remember { mutableStateOf<String?>(null) }
    // Set before a group save or delete is launched and passed to the group dialogs as their busy
    // flag.
    val groupBusy = remember { mutableStateOf(false) }
    val settingsOpen = remember { mutableStateOf(false) }
    val backupOpen = remember { mutableStateOf(false) }
    val backupBusy = remember { mutableStateOf(false) }
    // A backup archive that was chosen and summarised but not yet restored; the cleanup effect of
    // the backup dialog drops it.
    val preparedBackup = remember { mutableStateOf<File?>(null) }
    val backupSummary = remember { mutableStateOf<BackupSummary?>(null) }
    val importing = remember { mutableStateOf(false) }

    // The OpenDocument contract gives a null uri when the picker is cancelled, so every launcher
    // below does nothing then.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) calrelixAppWork(scope, snackbar) {
            importBookAndRefresh(snackbar, importing, store, uri, positionMutex, groups, sessionPositions, books, entries, readingDays)
        }
    }
    // Creates a markdown file; exportAction supplies the suggested file name.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/markdown")) { uri ->
        if (uri != null) calrelixAppWork(scope, snackbar) { snackbar.exportDoneNotice(context, uri, store) }
    }
    // Creates the zip that backupExport writes; positionMutex goes along with it.
    val backupSaveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        if (uri != null) calrelixAppWork(scope, snackbar) { backupExport(positionMutex, snackbar, backupBusy, context, uri, store) }
    }
    // The chosen archive is only prepared and summarised here; restoring waits for the panel's
    // restore button.
    val backupPickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) calrelixAppWork(scope, snackbar) { backupSelect(backupBusy, preparedBackup, backupSummary, context, uri, store) }
    }
    // Only EPUB and PDF files can be picked for import.
    val importAction = { importLauncher.launch(arrayOf("application/epub+zip", "application/pdf")) }
    val exportAction = { exportLauncher.launch("calrelix-okuma-defteri.md") }
    val openBook = { book: Book -> openDocument(context, activeGroupId, jump, selectedId, loadedId, document, pdfCount, loading, bookAppearance, book) }

    // Keyed on Unit, so it runs once while BookReader stays composed. Samples are installed before
    // the first refresh so that the list includes them; a failed install shows its message and the
    // refresh still runs.
    LaunchedEffect(Unit) {
        try {
            withContext(Dispatchers.IO) { installSamples(context, store) }
        } catch (failure: Exception) {
            snackbar.showSnackbar(failure.localizedMessage ?: "Örnek kitaplar yüklenemedi.")
        }
        // Launched rather than awaited, so its failure is reported by calrelixAppWork and not by
        // the catch above.
        calrelixAppWork(scope, snackbar) { refresh(positionMutex, store, groups, sessionPositions, books, entries, readingDays) }
    }
    // The goal editor lives on the journey, so opening it from the library goes there.
    LaunchedEffect(goalOpen.value) { if (goalOpen.value) section.value = "journey" }
    // Loads what the reader needs for the selected book once the library lists it (after a
    // restart the list comes back first); openDocument has cleared the old values.
    val selectedBook = books.value.firstOrNull { it.id == selectedId.value }
    // Keyed on the id of the listed selection: it runs when another book is selected or when the
    // selected one first appears in the list; refreshes that keep the same id do not restart it.
    LaunchedEffect(selectedBook?.id) {
        val book = selectedBook ?: return@LaunchedEffect
        // openDocument normally clears loadedId first, so this only skips when the selected book
        // is still marked loaded and its document is in place.
        if (loadedId.value == book.id) return@LaunchedEffect
        openError.value = null
        try {
            val (opened, pages) = withContext(Dispatchers.IO) {
                // PDFs get no document, only a page count; EPUBs get their document and a count of
                // 0, and the pair is split into opened and pages.
                if (book.format == "PDF") null to countPdfPages(book) else openEpubDocument(store, book) to 0
            }
            // Read before loadedId is set, so the reader's first composition already uses the
            // book's own look.
            bookAppearance.value = BookAppearancePersistence.load(context, book.id)
            document.value = opened
            pdfCount.intValue = pages
            // Set last: it flips the screen from the loading column to ReaderScreen, which must
            // find document and pdfCount already filled.
            loadedId.value = book.id
        } catch (cancelled: CancellationException) {
            // A cancelled load, as when the selection changes mid-load, is passed on instead of
            // being shown as an open error.
            throw cancelled
        } catch (failure: Exception) {
            // The message appears under the title in the loading column, next to the way back to
            // the library.
            openError.value = failure.localizedMessage ?: "Kitap açılamadı."
        } finally {
            // Cleared on success, failure and cancellation alike, so the spinner never stays after
            // the load ends.
            loading.value = false
        }
    }

    MaterialTheme(lightColorScheme(primary = forest, secondary = forest, background = canvas, surface = Color.White)) {
        Scaffold(containerColor = canvas, snackbarHost = { SnackbarHost(snackbar) }) { padding ->
            when {
                // Also taken when selectedId names a book that is not in the list yet, such as
                // right after a restart.
                selectedBook == null -> BoxWithConstraints(Modifier.fillMaxSize().padding(padding)) {
                    with(CalrelixBoxContent(activeGroupId, context, selectedId, scope, store, positionMutex, sessionPositions, exportAction, importAction, section, entries, books, jump, loadedId, document, pdfCount, loading, bookAppearance, groups, readingDays, snackbar, editing, goal, goalOpen, speech, selectedGroupId, editingGroupId, groupEditorOpen, groupError, settingsOpen)) { Content() }
                }
                // The reader is shown only once the load effect has marked this exact book loaded.
                loadedId.value == selectedBook.id -> Column(Modifier.fillMaxSize().padding(padding)) {
                    ReaderScreen(selectedBook, document.value, pdfCount.intValue, settings, bookAppearance, jump, books, entries, groups, readingDays, activeGroupId, selectedId, speech, editing, store, scope, positionMutex, sessionPositions, snackbar, openBook, exportAction)
                }
                else -> Column(Modifier.fillMaxSize().padding(padding).padding(24.dp), Arrangement.spacedBy(12.dp, Alignment.CenterVertically), Alignment.CenterHorizontally) {
                    Text(selectedBook.title, style = MaterialTheme.typography.titleLarge)
                    // The spinner disappears once loading is cleared; an error text may then stay
                    // on its own.
                    if (loading.value) CircularProgressIndicator(color = forest)
                    openError.value?.let { Text(it) }
                    // Only the selection is cleared; loadedId keeps its value.
                    TextButton({ selectedId.value = null }) { Text("Kütüphaneye dön") }
                }
            }
        }

        // Every change is applied and saved at once; choosing backup closes settings before
        // opening the backup panel, so the two never show together.
        if (settingsOpen.value) SettingsPanel(settings.value, { settings.value = it; it.save(context) }, { settingsOpen.value = false }, onBackup = {
            settingsOpen.value = false
            backupOpen.value = true
        })
        if (backupOpen.value) {
            // Leaving the dialog drops a backup that was chosen but not restored.
            DisposableEffect(Unit) { PreparedBackupCleanup(preparedBackup) }
            BackupPanel(
                books.value.size, entries.value.size, backupBusy.value, backupSummary.value,
                onExport = { backupSaveLauncher.launch("calrelix-yedek.zip") },
                onSelect = { backupPickLauncher.launch(arrayOf("application/zip", "application/octet-stream")) },
                onRestore = {
                    preparedBackup.value?.let { archive ->
                        calrelixAppWork(scope, snackbar) {
                            // Runs only when an archive has been prepared; without one the restore
                            // button starts nothing.
                            backupFlow(context, positionMutex, sessionPositions, archive, snackbar, backupBusy, store, bookAppearance, settings, goal, groups, books, entries, readingDays, preparedBackup, backupSummary, backupOpen)
                        }
                    }
                },
                onDismiss = {
                    backupOpen.value = false
                    backupSummary.value = null
                },
                groupCount = groups.value.size,
            )
        }
        // Shown while selectedGroupId names a listed group, so a group removed by a refresh closes
        // its detail dialog. Opening a book closes the dialog first and then marks the group
        // active, which ReaderScreen uses to offer the next book.
        groups.value.firstOrNull { it.id == selectedGroupId.value }?.let { group ->
            BookGroupDetail(
                group, books.value,
                onDismiss = { selectedGroupId.value = null },
                onOpen = { book ->
                    selectedGroupId.value = null
                    openBook(book)
                    activeGroupId.value = group.id
                },
                onEdit = {
                    editingGroupId.value = group.id
                    groupError.value = null
                    groupEditorOpen.value = true
                },
                onDelete = {
                    groupBusy.value = true
                    scope.launch { deleteBookGroupAndRefresh(store, group, positionMutex, groups, sessionPositions, books, entries, readingDays, selectedGroupId, groupError, groupBusy) }
                },
                busy = groupBusy.value,
                errorMessage = groupError.value,
            )
        }
        // The editor gets null when editingGroupId is null or names no listed group.
        if (groupEditorOpen.value) BookGroupEditor(
            groups.value.firstOrNull { it.id == editingGroupId.value }, books.value,
            onDismiss = {
                groupEditorOpen.value = false
                editingGroupId.value = null
            },
            onSave = { group ->
                groupBusy.value = true
                groupError.value = null
                scope.launch { saveBookGroupAndRefresh(store, group, positionMutex, groups, sessionPositions, books, entries, readingDays, groupEditorOpen, editingGroupId, groupError, groupBusy) }
            },
            busy = groupBusy.value,
            errorMessage = groupError.value,
        )
        editing.value?.let { entry ->
            EntryEditor(entry.kind, entry.quote, entry.note, onDismiss = { editing.value = null }) { note ->
                editing.value = null
                // The editor is closed before the save starts, so a failed save is reported only
                // in the snackbar.
                calrelixAppWork(scope, snackbar) { saveReadingNote(store, entry, note, positionMutex, groups, sessionPositions, books, entries, readingDays) }
            }
        }
    }
}
