package com.calrelix.reader

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextReplacement
import com.calrelix.reader.data.LibraryStore
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class GroupJobsTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    private fun tap(text: String) = app.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick().also { app.waitForIdle() }

    private fun choose(title: String) = (isToggleable() and hasText(title)).let { row ->
        app.onNode(hasScrollToNodeAction() and hasAnyAncestor(isDialog())).performScrollToNode(row)
        app.onNode(row).performClick()
    }

    private fun groups() = LibraryStore(app.activity).use { store -> store.bookGroups().map { group -> group.name to group.kind to group.bookIds.map { id -> store.books().first { it.id == id }.title } } }

    private fun newGroup(name: String, kind: String, vararg titles: String) {
        app.onNodeWithText("+ Yeni grup").performClick()
        app.onNode(hasSetTextAction() and hasText("Grup adı")).performTextInput(name)
        tap(kind)
        titles.forEach(::choose)
        tap("Kaydet")
        app.await("$name, $kind", substring = true)
    }

    @Test
    fun seriesAndCollectionsAreCreatedEditedOpenedAndDeleted() {
        listOf("Bir", "İki", "Üç").forEach { app.importPdf(it) }
        newGroup("Saga", "Seri", "Bir", "İki", "Üç")
        newGroup("Seçkim", "Seçki", "İki")
        assertEquals(listOf("Saga" to "series" to listOf("Bir", "İki", "Üç"), "Seçkim" to "collection" to listOf("İki")), groups().sortedBy { it.first.first })
        app.onNodeWithText("0 / 3 tamamlandı").assertExists()
        app.onNodeWithText("Sıradaki: Bir").assertExists()

        app.onNodeWithContentDescription("Saga, Seri", substring = true).performClick()
        tap("Seriyi düzenle")
        app.onNode(hasSetTextAction() and hasText("Saga")).performTextReplacement("Destan")
        app.onNodeWithContentDescription("Üç kitabını yukarı taşı").performClick()
        app.onNodeWithContentDescription("İki kitabını gruptan çıkar").performClick()
        tap("Kaydet")
        app.await("Destan, Seri", substring = true)
        assertEquals("Destan" to "series" to listOf("Bir", "Üç"), groups().first { it.first.second == "series" })

        app.onNodeWithContentDescription("Destan, Seri", substring = true).performClick()
        tap("Gruba başla: Bir")
        app.await("1 / 3")
        app.onNodeWithContentDescription("Kütüphaneye dön").performClick()
        // The started book is now the one to continue.
        app.onNodeWithContentDescription("Destan, Seri", substring = true).performClick()
        app.await("Devam et: Bir")
    }

    @Test
    fun draggingAHandleOverTheNextRowReorders() {
        listOf("Cilt A", "Cilt B", "Cilt C").forEach { app.importPdf(it) }
        newGroup("Ciltler", "Seri", "Cilt A", "Cilt C", "Cilt B")
        app.onNodeWithContentDescription("Ciltler, Seri", substring = true).performClick()
        tap("Seriyi düzenle")
        val handle = { title: String -> app.onNodeWithContentDescription("$title kitabını sürükleyerek sırala") }
        val rows = handle("Cilt C").fetchSemanticsNode().boundsInRoot.center.y - handle("Cilt A").fetchSemanticsNode().boundsInRoot.center.y
        handle("Cilt A").performTouchInput {
            down(center)
            repeat(10) { moveBy(Offset(0f, rows / 10)) }
            up()
        }
        tap("Kaydet")
        app.waitUntil(5_000) { groups().single().second == listOf("Cilt C", "Cilt A", "Cilt B") }
    }

    @Test @Config(qualifiers = "w411dp-h700dp")
    fun holdingAHandleInAScrolledListDoesNotScrollIt() {
        listOf("Cilt A", "Cilt B", "Cilt C").forEach { app.importPdf(it) }
        newGroup("Ciltler", "Seri", "Cilt A", "Cilt B", "Cilt C")
        app.onNodeWithContentDescription("Ciltler, Seri", substring = true).performClick()
        tap("Seriyi düzenle")
        app.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("Okuma sırası"))).performScrollToIndex(2)
        val handle = app.onNodeWithContentDescription("Cilt B kitabını sürükleyerek sırala")
        val top = handle.fetchSemanticsNode().boundsInRoot.top
        // The drag's edge zones are near the list's own edges, not near the top of the small handle.
        app.mainClock.autoAdvance = false
        handle.performTouchInput { down(center); moveBy(Offset(0f, 2f)) }
        app.mainClock.advanceTimeBy(600)
        assertEquals(top, handle.fetchSemanticsNode().boundsInRoot.top, 1f)
        handle.performTouchInput { up() }
        app.mainClock.autoAdvance = true
    }

    @Test
    fun deletingAfterConfirmationAndShowingTheStoresError() {
        listOf("Bir", "İki").forEach { app.importPdf(it) }
        newGroup("Saga", "Seri", "Bir")
        app.onNodeWithContentDescription("Saga, Seri", substring = true).performClick()
        tap("Grubu sil")
        tap("Sil")
        app.waitUntil(5_000) { groups().isEmpty() }

        app.onNodeWithText("+ Yeni grup").performClick()
        app.onNode(hasSetTextAction() and hasText("Grup adı")).performTextInput("Yarım")
        choose("İki")
        LibraryStore(app.activity).use { store -> store.deleteBook(store.books().first { it.title == "İki" }) }
        tap("Kaydet")
        app.await("Gruptaki kitap kütüphanede bulunamadı.")
    }
}
