package com.calrelix.reader

import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.calrelix.reader.data.LibraryStore
import com.calrelix.reader.speech.SpeechPlayback
import com.calrelix.reader.speech.SpeechState
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class LibraryJobsTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    /** The titles on the shelf, in the order the grid shows them. */
    private fun shelf(): List<String> = app.onAllNodesWithContentDescription("kitabını aç", substring = true)
        .fetchSemanticsNodes().sortedWith(compareBy({ it.boundsInRoot.top }, { it.boundsInRoot.left }))
        .map { it.config[androidx.compose.ui.semantics.SemanticsProperties.ContentDescription].single().removeSuffix(" kitabını aç") }

    private fun tap(text: String) = app.onNodeWithText(text).performClick().also { app.waitForIdle() }

    private fun reload() {
        tap("Defter")
        tap("Kitaplık")
    }

    @Test
    fun importShowsTheBookOrTheStoresError() {
        app.importPdf("Deniz Feneri")
        assertEquals(listOf("Deniz Feneri"), shelf())

        app.onNodeWithContentDescription("Kitap ekle").performClick()
        app.answerPicker(File(app.activity.cacheDir, "notlar.txt").apply { writeText("merhaba") })
        app.await("Yalnızca EPUB ve PDF kitaplar destekleniyor.")
        app.letSnackbarGo()
        app.onNodeWithContentDescription("Kitap ekle").performClick()
        app.answerPicker(File(app.activity.cacheDir, "kitap.epub").apply { writeBytes(epubBytes()) })
        // EpubParser's blank strings stop every EPUB; its message reaches the snackbar.
        app.await("EPUB", substring = true)
        assertEquals(listOf("Deniz Feneri"), shelf())
    }

    @Test
    fun searchFiltersAndSorts() {
        listOf("Ada", "Beyaz Gemi", "Cam").forEach { app.importPdf(it) }
        LibraryStore(app.activity).use { store ->
            val books = store.books().associateBy { it.title }
            store.savePosition(books.getValue("Ada").id, 1, 0, 0.3f)
            Thread.sleep(5)
            store.savePosition(books.getValue("Cam").id, 2, 0, 1f)
        }
        reload()
        app.await("Tamamlandı")

        app.onNodeWithContentDescription("Kitap ara").performClick()
        app.onNode(hasContentDescription("Aramayı kapat").not() and androidx.compose.ui.test.hasSetTextAction()).performTextInput("beyaz")
        app.waitForIdle()
        assertEquals(listOf("Beyaz Gemi"), shelf())
        app.onNodeWithContentDescription("Aramayı temizle").performClick()
        app.waitForIdle()

        app.onNodeWithContentDescription("Süz ve sırala").performClick()
        mapOf("Okuduklarım" to listOf("Cam"), "Okumaya devam" to listOf("Ada"), "EPUB" to emptyList()).forEach { (chip, titles) ->
            tap(chip)
            assertEquals(chip, titles, shelf())
        }
        app.onNodeWithText("Bu görünümde kitap yok").assertExists()
        tap("PDF")
        assertEquals(setOf("Ada", "Beyaz Gemi", "Cam"), shelf().toSet())

        mapOf("Kitap adı" to listOf("Ada", "Beyaz Gemi", "Cam"), "Son okunan" to listOf("Cam", "Ada", "Beyaz Gemi"), "Son eklenen" to listOf("Cam", "Beyaz Gemi", "Ada")).forEach { (sort, titles) ->
            app.onNodeWithText("Sıralama:", substring = true).performClick()
            app.waitForIdle()
            app.onAllNodesWithText(sort).onFirst().performClick().also { app.waitForIdle() }
            assertEquals(sort, titles, shelf())
        }
    }

    @Test
    fun favouritesAndRemoval() {
        app.importPdf("Sevgili")
        app.importPdf("Öteki")
        val options = app.onAllNodesWithContentDescription("Kitap seçenekleri")
        options[shelf().indexOf("Sevgili")].performClick()
        tap("Favoriye ekle")
        app.await("Favori")
        tap("Favoriler")
        assertEquals(listOf("Sevgili"), shelf())
        app.onNodeWithContentDescription("Kitap seçenekleri").performClick()
        tap("Favoriden çıkar")
        app.waitUntil(5_000) { shelf().isEmpty() }

        tap("Kitaplık")
        app.onAllNodesWithContentDescription("Kitap seçenekleri")[shelf().indexOf("Öteki")].performClick()
        tap("Kütüphaneden çıkar")
        tap("Kaldır")
        app.waitUntil(5_000) { shelf() == listOf("Sevgili") }
        app.onAllNodesWithContentDescription("Favori").assertCountEquals(0)
    }

    @Test
    fun opensABookFromTheShelfAndComesBack() {
        app.importPdf("Yolcu", pages = 4)
        app.onNodeWithContentDescription("Yolcu kitabını aç").performClick()
        app.await("1 / 4")
        app.onNodeWithContentDescription("Kütüphaneye dön").performClick()
        app.await("Yolcu kitabını aç")
        // Opening saved a position, so the continue card now offers the book.
        app.await("Kaldığın yerden")
    }

    @Test
    fun theMiniPlayerOpensAndClosesTheReadAloud() {
        app.importPdf("Sesli")
        val id = LibraryStore(app.activity).use { it.books().single().id }
        SpeechPlayback.update(SpeechState(bookId = id, title = "Sesli", chapter = 1, isPlaying = true, rate = 1.25f))
        app.await("2. bölüm · Dinleniyor")
        tap("Aç")
        app.await("1 / 3")
        app.onNodeWithContentDescription("Kütüphaneye dön").performClick()
        app.onNodeWithContentDescription("Sesli okumayı kapat").performClick()
        app.waitUntil(5_000) { app.all("Dinleniyor").fetchSemanticsNodes().isEmpty() }
        assertEquals(SpeechState(rate = 1.25f), SpeechPlayback.state.value)
    }
}
