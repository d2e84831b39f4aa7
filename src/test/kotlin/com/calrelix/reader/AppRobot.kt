package com.calrelix.reader

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.io.File
import org.robolectric.Shadows.shadowOf

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Waits until a node with [text] (or that content description) is shown. */
fun AppRule.await(text: String, substring: Boolean = false) = waitUntil(5_000) {
    onAllNodes(hasText(text, substring) or hasContentDescription(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
}

fun AppRule.all(text: String): SemanticsNodeInteractionCollection = onAllNodesWithText(text, substring = true, useUnmergedTree = true)

/** Answers the document picker or file creator that the app has just started with [file]. */
fun AppRule.answerPicker(file: File) {
    waitForIdle()
    val shadow = shadowOf(activity)
    val request = shadow.nextStartedActivityForResult
    shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    waitForIdle()
}

/** A PDF picked through the app's import button, waiting for the library to show it. */
fun AppRule.importPdf(name: String, pages: Int = 3): File {
    val file = writePdf(File(activity.cacheDir, "picked/$name.pdf"), pages)
    onAllNodes(hasContentDescription("Kitap ekle")).onFirst().performClick()
    answerPicker(file)
    await("“$name” kitaplığına eklendi.")
    letSnackbarGo()
    return file
}

/** Lets the main looper's clock pass a snackbar's time, so it stops covering the navigation bar. */
fun AppRule.letSnackbarGo() {
    mainClock.advanceTimeBy(11_000)
    waitForIdle()
}

fun AppRule.screenText(): String = onRoot(useUnmergedTree = true).printToString()
