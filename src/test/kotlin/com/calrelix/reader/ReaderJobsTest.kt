package com.calrelix.reader

import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.calrelix.reader.data.BookGroup
import com.calrelix.reader.data.LibraryStore
import com.calrelix.reader.ui.ReaderSettings
import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.util.UUID
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class ReaderJobsTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    private fun click(description: String) = app.onNodeWithContentDescription(description).performClick().also { app.waitForIdle() }

    private fun tap(text: String) = app.onAllNodesWithText(text).onFirst().performClick().also { app.waitForIdle() }

    private fun store() = LibraryStore(app.activity)

    private fun open(title: String, pages: Int) {
        click("$title kitabını aç")
        app.await("/ $pages", substring = true)
    }

    private fun menu(item: String) {
        click("Diğer okuma araçları")
        tap(item)
    }

    @Test
    fun opensAPdfTurnsPagesAndGoesBack() {
        app.importPdf("Atlas", pages = 5)
        open("Atlas", 5)
        app.onNodeWithText("1 / 5").assertExists()
        click("Sonraki sayfa")
        click("Sonraki sayfa")
        app.await("3 / 5")
        click("Önceki sayfa")
        app.await("2 / 5")
        app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).onFirst()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(4f) }
        app.await("5 / 5")
        // A restart (rotation) keeps the book open at its place.
        app.activityRule.scenario.recreate()
        app.await("5 / 5")
        click("Kütüphaneye dön")
        app.await("Atlas kitabını aç")
        // The place left is where the book opens again.
        open("Atlas", 5)
        app.onNodeWithText("5 / 5").assertExists()
    }

    @Test
    fun aSlideTurnBackBringsTheEarlierPageInFromTheLeft() {
        app.importPdf("Kayan", pages = 3)
        open("Kayan", 3)
        click("Okuma ayarları")
        tap("Kaydır")
        tap("Kapat")
        click("Sonraki sayfa")
        app.await("PDF sayfa 2")
        val shown = app.onNodeWithContentDescription("PDF sayfa 2").fetchSemanticsNode().boundsInRoot
        app.mainClock.autoAdvance = false
        click("Önceki sayfa")
        val entering = { app.onAllNodesWithContentDescription("PDF sayfa 1").fetchSemanticsNodes().firstOrNull()?.boundsInRoot }
        var frames = 0
        while ((entering()?.width ?: 0f) < 1f && frames++ < 30) {
            app.mainClock.advanceTimeByFrame()
            Thread.sleep(10)
        }
        // Mid-turn, the earlier page comes in from the left: its right edge is not yet in place.
        assertTrue(entering()!!.right < shown.right - 1f)
        app.mainClock.autoAdvance = true
        app.await("1 / 3")
    }

    @Test @Config(qualifiers = "w1280dp-h800dp-land")
    fun wideLandscapeShowsTwoPages() {
        app.importPdf("Albüm", pages = 4)
        tap("Albüm")
        app.await("1–2 / 4")
        click("Sonraki sayfa")
        app.await("3–4 / 4")
    }

    @Test
    fun focusModeAndKeepAwake() {
        app.importPdf("Odak")
        open("Odak", 3)
        val flags = { app.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON }
        assertTrue(flags() != 0)
        menu("Odak modu")
        app.onAllNodesWithContentDescription("Kütüphaneye dön").assertCountEquals(0)
        app.onRoot().performTouchInput { click(center) }
        app.await("Kütüphaneye dön")
        click("Kütüphaneye dön")
        app.waitForIdle()
        assertEquals(0, flags())
    }

    @Test
    fun bookmarksNotesAndCharactersFromTheReader() {
        app.importPdf("Notlu")
        open("Notlu", 3)
        click("Sonraki sayfa")
        menu("Yer imi")
        app.await("Yer imi eklendi.")
        app.letSnackbarGo()
        menu("Notlar")
        app.await("Notlu · 2. sayfa")

        tap("Not ekle")
        app.onNode(hasSetTextAction() and hasText("Yorum")).performTextInput("sayfa kenarı")
        tap("Kaydet")
        app.await("sayfa kenarı")
        tap("Karakter ekle")
        app.onNode(hasSetTextAction() and hasText("İsim")).performTextInput("Kaptan")
        app.onNode(hasSetTextAction() and hasText("Açıklama")).performTextInput("gemiyi yönetir")
        tap("Kaydet")
        app.await("gemiyi yönetir")
        assertEquals(setOf("bookmark", "note", "character"), store().use { it.entries().map { e -> e.kind }.toSet() })

        tap("Düzenle")
        app.onNode(hasSetTextAction() and hasText("sayfa kenarı")).performTextReplacement("yeni kenar")
        tap("Kaydet")
        app.await("yeni kenar")
        tap("Sil")
        app.waitUntil(5_000) { store().use { it.entries().none { e -> e.kind == "character" } } }

        tap("Dışa aktar")
        val exported = File(app.activity.cacheDir, "notlar.md")
        app.answerPicker(exported)
        app.await("Okuma defterin dışa aktarıldı.")
        assertTrue(exported.readText().contains("yeni kenar"))
        app.letSnackbarGo()

        // The bookmark is in the notebook too; back in the book, the same button removes it.
        click("Paneli kapat")
        click("Kütüphaneye dön")
        tap("Defter")
        app.await("Yer imi")
        tap("Kitaplık")
        open("Notlu", 3)
        menu("Yer imi")
        app.waitUntil(5_000) { store().use { it.entries().none { e -> e.kind == "bookmark" } } }
    }

    @Test
    fun contentsListsThePagesAndJumps() {
        app.importPdf("Dizin", pages = 6)
        open("Dizin", 6)
        click("İçindekiler")
        tap("Sayfa 4")
        app.await("4 / 6")
    }

    @Test @Config(qualifiers = "w1280dp-h900dp-land")
    fun readingSettingsForTheBookAndForAll() {
        app.importPdf("Görünüm", pages = 5)
        tap("Görünüm")
        app.await("1–2 / 5")
        click("Okuma ayarları")
        app.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.OnClick) and hasText("Bu kitaba özel görünüm", substring = true)).performClick()
        val row = app.onNodeWithText("Yatayda çift sayfa").fetchSemanticsNode().boundsInRoot.center.y
        app.onNode(isToggleable() and SemanticsMatcher("in its row") { abs(it.boundsInRoot.center.y - row) < 2f }).performClick()
        tap("Gece")
        tap("Kapat")
        val id = store().use { it.books().single().id }
        app.waitUntil(5_000) { store().use { it.loadBookAppearance(id)?.theme } == "night" }
        assertEquals("paper", ReaderSettings.load(app.activity).theme)
        // The page area follows the book's own look: one page at a time.
        app.await("1 / 5")
        click("Sonraki sayfa")
        app.await("2 / 5")

        click("Kütüphaneye dön")
        tap("Görünüm")
        app.await("2 / 5")
        click("Okuma ayarları")
        app.onNodeWithText("Genel görünümü kullan").assertExists().performClick()
        app.waitForIdle()
        tap("Açık")
        tap("Kapat")
        app.waitUntil(5_000) { store().use { it.loadBookAppearance(id) } == null }
        assertEquals("white", ReaderSettings.load(app.activity).theme)
    }

    @Test
    fun readingTimeIsRecordedAndShownOnTheJourney() {
        app.importPdf("Saatli")
        open("Saatli", 3)
        // The clock measures with SystemClock and dates with the wall clock, which the store
        // does not let run ahead of now: both move by the same 2.2 s.
        Thread.sleep(2_200)
        ShadowSystemClock.advanceBy(Duration.ofMillis(2_200))
        // A restart counts the time read so far, and the reading goes on.
        app.activityRule.scenario.recreate()
        app.waitUntil(5_000) { store().use { it.books().single().readingSeconds } >= 2 }
        app.await("1 / 3")
        Thread.sleep(1_100)
        ShadowSystemClock.advanceBy(Duration.ofMillis(1_100))
        click("Kütüphaneye dön")
        app.waitUntil(5_000) { store().use { it.books().single().readingSeconds } >= 3 }
        tap("Yolculuk")
        app.await(LocalDate.now().toString())
    }

    @Test
    fun theNextBookOfASeriesIsOfferedAtTheEnd() {
        app.importPdf("Birinci Cilt", pages = 2)
        app.importPdf("İkinci Cilt", pages = 4)
        store().use { store ->
            val ids = store.books().sortedBy { it.title }.map { it.id }
            store.saveBookGroup(BookGroup(UUID.randomUUID().toString(), "Ciltler", "series", ids, 1))
        }
        tap("Defter")
        tap("Kitaplık")
        click("Ciltler, Seri, 0 / 2 kitap, sıradaki: Birinci Cilt")
        tap("Gruba başla: Birinci Cilt")
        app.await("1 / 2")
        click("Sonraki sayfa")
        tap("Sonraki kitap")
        app.await("“İkinci Cilt”", substring = true)
        tap("Sonraki kitabı aç")
        app.await("1 / 4")
    }
}
