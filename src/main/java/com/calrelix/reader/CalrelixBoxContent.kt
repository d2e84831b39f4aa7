/*
 * Wraps the shared screen content in one of three frames, chosen from the available width and a
 * phone check. The class keeps the state holders and actions its caller passes in and forwards
 * most of them to CalrelixAppContent, so the body is defined once and placed in whichever frame
 * applies. Navigation controls write the shared section state. The side rail also starts a refresh
 * through calrelixAppWork, while the bottom-bar items receive the same holders. The settings and
 * add buttons only set settingsOpen or call importAction.
 */
package com.calrelix.reader

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.calrelix.reader.data.Book
import com.calrelix.reader.data.BookGroup
import com.calrelix.reader.data.EpubDocument
import com.calrelix.reader.data.LibraryStore
import com.calrelix.reader.data.ReadingDay
import com.calrelix.reader.data.ReadingEntry
import com.calrelix.reader.data.ReadingGoalSettings
import com.calrelix.reader.speech.SpeechState
import com.calrelix.reader.ui.BookAppearance
import com.calrelix.reader.ui.LeafMark
import com.calrelix.reader.ui.ReaderLocation
import com.calrelix.reader.ui.ToolButton
import com.calrelix.reader.ui.phoneLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Each parameter is a reference to a state holder owned by the caller, so writes made here, such
 * as to section or settingsOpen, reach the same objects the rest of the app reads. settingsOpen is
 * used only by this frame and is not forwarded to the content.
 */
internal class CalrelixBoxContent(
    private val activeGroupId: MutableState<String?>,
    private val context: Context,
    private val selectedId: MutableState<String?>,
    private val scope: CoroutineScope,
    private val store: LibraryStore,
    private val positionMutex: Mutex,
    private val sessionPositions: MutableMap<String, Triple<Int, Int, Float>>,
    private val exportAction: () -> Unit,
    private val importAction: () -> Unit,
    private val section: MutableState<String>,
    private val entries: MutableState<List<ReadingEntry>>,
    private val books: MutableState<List<Book>>,
    private val jump: MutableState<ReaderLocation?>,
    private val loadedId: MutableState<String?>,
    private val document: MutableState<EpubDocument?>,
    private val pdfCount: MutableIntState,
    private val loading: MutableState<Boolean>,
    private val bookAppearance: MutableState<BookAppearance?>,
    private val groups: MutableState<List<BookGroup>>,
    private val readingDays: MutableState<List<ReadingDay>>,
    private val snackbar: SnackbarHostState,
    private val editing: MutableState<ReadingEntry?>,
    private val goal: MutableState<ReadingGoalSettings>,
    private val goalOpen: MutableState<Boolean>,
    private val speech: State<SpeechState>,
    private val selectedGroupId: MutableState<String?>,
    private val editingGroupId: MutableState<String?>,
    private val groupEditorOpen: MutableState<Boolean>,
    private val groupError: MutableState<String?>,
    private val settingsOpen: MutableState<Boolean>
) {
    // Declared as an extension on BoxWithConstraintsScope so maxWidth, the measured width of the
    // enclosing box, can be read to pick the layout.
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // For example, a width of 840dp gives tablet = true, while 799dp gives false.
        val tablet = maxWidth >= 800.dp
        val phone = phoneLayout()
        // CalrelixAppContent(...) returns a composable, and the trailing () invokes it. Wrapping
        // this in one lambda keeps the long argument list identical across all three branches. The
        // phone flag is passed through so the content can adapt its own layout.
        val content: @Composable () -> Unit = { CalrelixAppContent(activeGroupId, context, selectedId, scope, store, positionMutex, sessionPositions, exportAction, importAction, section, entries, books, jump, loadedId, document, pdfCount, loading, bookAppearance, groups, readingDays, snackbar, editing, goal, goalOpen, speech, phone, selectedGroupId, editingGroupId, groupEditorOpen, groupError)() }
        // Phone layout, wide side-navigation layout, or the default header with a bottom bar.
        when {
            // The phone check comes before the width check, so a phone layout wins even when
            // maxWidth is 800dp or more.
            phone -> Column(Modifier.fillMaxSize()) {
                Row(
                    Modifier.fillMaxWidth()
                        .padding(horizontal = 18.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    LeafMark(22.dp)
                    Text("Calrelix", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(start = 8.dp))
                    Spacer(Modifier.weight(1f))
                    // The button only sets settingsOpen to true. Nothing in this class sets it
                    // back to false.
                    ToolButton(Icons.Outlined.Settings, "Ayarlar") { settingsOpen.value = true }
                    ToolButton(Icons.Outlined.Add, "Kitap ekle") {
                        importAction()
                    }
                }
                // weight(1f) gives the content whatever height is left after the header row and
                // the navigation bar are measured.
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { content() }
                NavigationBar(
                    containerColor = Color.White,
                    tonalElevation = 0.dp,
                    windowInsets = WindowInsets(0)
                ) { PhoneNavItems(section, scope, positionMutex, store, sessionPositions, groups, books, entries, readingDays, snackbar) }
            }
            tablet -> Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
                SideNavigation(
                    section.value,
                    books.value.size,
                    {
                        // The section is switched immediately. The refresh then runs
                        // asynchronously in scope, with snackbar passed to calrelixAppWork
                        // alongside it.
                        section.value = it
                        calrelixAppWork(scope, snackbar) { refresh(positionMutex, store, groups, sessionPositions, books, entries, readingDays) }
                    },
                    { settingsOpen.value = true },
                    importAction
                )
                // weight(1f) fills the width beside the rail, and fillMaxHeight stretches the
                // content to the full row height.
                Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) { content() }
            }
            else -> Column(Modifier.fillMaxSize()) {
                Row(
                    Modifier.fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    LeafMark(24.dp)
                    Text("Calrelix", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(start = 8.dp))
                    Spacer(Modifier.weight(1f))
                    ToolButton(Icons.Outlined.Settings, "Ayarlar") { settingsOpen.value = true }
                    ToolButton(Icons.Outlined.Add, "Kitap ekle") {
                        importAction()
                    }
                }
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { content() }
                NavigationBar(
                    containerColor = Color.White,
                    tonalElevation = 0.dp
                ) { WideNavItems(section, scope, positionMutex, store, sessionPositions, groups, books, entries, readingDays, snackbar) }
            }
        }
    }
}
