package com.calrelix.reader

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Starts the app; `mvn -B test -Dtest=AppStartTest` also prints what each layout shows. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    private fun startsWithLibrary(layout: String, header: String) {
        app.await("Kitaplığın boş")
        app.onNodeWithText(header).assertIsDisplayed()
        app.onNodeWithContentDescription("Ayarlar").assertIsDisplayed()
        app.onNodeWithContentDescription("Kitap ekle").assertIsDisplayed()
        println("--- $layout ---\n" + app.screenText())
    }

    @Test @Config(qualifiers = "w411dp-h2400dp")
    fun navigatesBetweenTheSections() {
        app.await("Kitaplığın boş")
        mapOf("Defter" to "Okuma defterin", "Yolculuk" to "Okuma yolculuğun", "Favoriler" to "Sevilenler", "Kitaplık" to "Kitaplığın").forEach { (tab, heading) ->
            app.onNodeWithText(tab).performClick()
            app.await(heading)
        }
    }

    @Test @Config(qualifiers = "w411dp-h891dp")
    fun phone() = startsWithLibrary("phone", "Calrelix")

    @Test @Config(qualifiers = "w1280dp-h900dp")
    fun tablet() = startsWithLibrary("tablet (side navigation)", "Kitaplık (0)")

    @Test @Config(qualifiers = "w700dp-h1000dp")
    fun wide() = startsWithLibrary("wide", "Calrelix")
}
