/*
 * Drives the real MainActivity under Robolectric through Compose test APIs to check whole user
 * journeys: the notebook, the reading journey and goal, global reader settings and library backup.
 * Each test seeds data straight through LibraryStore, then acts only through the UI by its visible
 * Turkish labels, and finally checks both the screen and what was persisted. The tall 2400dp
 * screen qualifier keeps most targets within reach. store() opens a fresh LibraryStore on every
 * call, and every caller closes it with use.
 */
package com.calrelix.reader

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.calrelix.reader.data.LibraryStore
import com.calrelix.reader.data.ReadingGoalSettings
import com.calrelix.reader.ui.ReaderSettings
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class WorkspaceJobsTest {
    /**
     * The rule launches MainActivity before each test, so app.activity is ready as soon as a test
     * body runs.
     */
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    /**
     * Clicks the first node carrying exactly this text and then waits for idle; taking the first
     * avoids a failure when a label shows up more than once.
     */
    private fun tap(text: String) = app.onAllNodesWithText(text).onFirst().performClick().also { app.waitForIdle() }

    private fun store() = LibraryStore(app.activity)

    @Test
    fun notebookListsFiltersOpensEditsRemovesAndExports() {
        app.importPdf("Defterli")
        // Entries are written straight to the store, so the notebook needs no trip through the
        // reader; the note sits at index 2 of the three-page PDF.
        store().use { store ->
            val id = store.books().single().id
            store.addEntry(id, "note", 2, 0, note = "ilk düşünce")
            store.addEntry(id, "highlight", 1, 0, quote = "altı çizili")
            store.addEntry(id, "bookmark", 0, 0)
        }
        tap("Defter")
        app.await("ilk düşünce")
        // The highlights filter must hide the note and keep the quote; Tümü then brings every kind
        // back before the edit.
        tap("Vurgular")
        app.onAllNodesWithText("ilk düşünce").assertCountEquals(0)
        app.onNodeWithText("altı çizili").assertExists()
        tap("Tümü")

        tap("Düzenle")
        // Only the open editor field has both a set-text action and this text, so the match skips
        // the list row that shows the same words.
        app.onNode(hasSetTextAction() and hasText("ilk düşünce")).performTextReplacement("ikinci düşünce")
        tap("Kaydet")
        app.await("ikinci düşünce")

        // The newest entry, the bookmark, comes first; removing asks first.
        app.onAllNodesWithText("Kaldır").onFirst().performClick()
        // Limiting the match to a node inside the dialog picks the confirming button, not the
        // list's own Kaldır buttons.
        app.onNode(hasText("Kaldır") and hasAnyAncestor(isDialog())).performClick()
        // Polls the database for up to five seconds until the three seeded entries drop to two.
        app.waitUntil(5_000) { store().use { it.entries().size } == 2 }

        tap("Dışa aktar")
        val exported = File(app.activity.cacheDir, "defter.md")
        app.answerPicker(exported)
        app.await("Okuma defterin dışa aktarıldı.")
        // The message argument prints the whole exported file if the edited note is missing from
        // it.
        assertTrue(exported.readText(), exported.readText().contains("ikinci düşünce"))
        app.letSnackbarGo()

        // Tapping the note opens the book at its stored index 2, which the reader shows as page 3
        // of 3.
        tap("ikinci düşünce")
        app.await("3 / 3")
    }

    @Test
    fun journeyShowsTotalsAndKeepsTheGoal() {
        app.importPdf("Biten")
        app.importPdf("Süren")
        store().use { store ->
            val books = store.books().associateBy { it.title }
            // Progress 1f marks Biten as finished, while Süren stays part-read at 0.4.
            store.savePosition(books.getValue("Biten").id, 2, 0, 1f)
            store.savePosition(books.getValue("Süren").id, 0, 0, 0.4f)
            val now = System.currentTimeMillis()
            // A 125-second interval for today, which the journey is expected to show as 2 dk.
            store.recordReadingInterval(books.getValue("Süren").id, now - 125_000, now)
        }
        fun setGoal(minutes: String) {
            app.onNodeWithText("Günlük hedef", substring = true).performClick()
            app.onNode(hasSetTextAction()).performTextReplacement(minutes)
            tap("Kaydet")
        }
        // The library's goal card opens the editor on the journey.
        setGoal("200")
        // 200 lies above the 120-minute ceiling, so the editor stays open with the range message,
        // and Vazgeç dismisses it.
        app.await("Günlük hedef 5–120 dakika olmalı.")
        tap("Vazgeç")
        tap("Yolculuk")
        app.await("2 dk")
        // With two books imported and one of them at full progress, the totals are expected to
        // appear as a single 2 and a single 1.
        app.onAllNodesWithText("2").assertCountEquals(1)
        app.onAllNodesWithText("1").assertCountEquals(1)
        app.onNodeWithText(LocalDate.now().toString()).assertExists()

        setGoal("45")
        app.await("Günlük hedef 45 dk")
        // Recreating the activity shows that the 45-minute goal is read back from storage, not
        // from state held by the old activity.
        app.activityRule.scenario.recreate()
        tap("Yolculuk")
        app.await("Günlük hedef 45 dk")
        // 0 is accepted even though it is below 5, because it turns the goal off, as the saved
        // value confirms.
        setGoal("0")
        app.await("Günlük hedef kapalı")
        assertEquals(0, ReadingGoalSettings.load(app.activity).minutes)
    }

    @Test
    fun globalSettingsPersist() {
        app.onNodeWithContentDescription("Ayarlar").performClick()
        tap("Gece")
        // Sets the first slider, the font size, straight to 24 through its semantics action
        // instead of a drag.
        app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).onFirst().performSemanticsAction(SemanticsActions.SetProgress) { it(24f) }
        // The keep-awake switch is the panel's last.
        app.onAllNodes(isToggleable()).onLast().performScrollTo().performClick()
        tap("Kapat")
        val saved = ReaderSettings.load(app.activity)
        // keepAwake ends up false after a single toggle, so the switch is expected to start out
        // on.
        assertEquals(Triple("night", 24f, false), Triple(saved.theme, saved.fontSize, saved.keepAwake))
    }

    @Test
    fun backupIsSavedInspectedAndMergedIntoAnEmptyLibrary() {
        app.importPdf("Yedekli")
        store().use { it.addEntry(it.books().single().id, "note", 0, 0, note = "saklı") }
        app.onNodeWithContentDescription("Ayarlar").performClick()
        app.onNodeWithText("Kitaplık yedeğini al").performScrollTo().performClick()
        tap("Yedek kaydet")
        val archive = File(app.activity.cacheDir, "yedek.zip")
        app.answerPicker(archive)
        app.await("Kitaplığının tam yedeği kaydedildi.")
        app.letSnackbarGo()

        // Deleting the only book through the store empties the library, so the merge has to add
        // everything back.
        store().use { store -> store.deleteBook(store.books().single()) }
        tap("Yedek dosyası seç")
        app.answerPicker(archive)
        app.await("Seçilen yedek: 1 kitap, 1 okuma kaydı, 0 grup.")
        tap("Birleştirip yükle")
        app.await("1 kitap, 1 okuma kaydı ve 0 grup eklendi.")
        // The open action labelled with the restored title shows that the book is listed again.
        app.await("Yedekli kitabını aç")
    }
}
