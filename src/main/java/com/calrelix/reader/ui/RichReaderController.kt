/*
 * Sends page turns and jumps to the attached reader view as JavaScript calls, queuing them while
 * no view is attached.
 */
package com.calrelix.reader.ui

import org.json.JSONObject

class RichReaderController {
    internal var view: RichReaderWebView? = null
    private val pending = mutableListOf<String>()

    // Commands issued before a view is attached are queued until attach().
    private fun command(javascript: String) {
        view?.command(javascript) ?: pending.add(javascript)
    }

    fun next() = command("CalrelixReader.turn(1)")
    fun previous() = command("CalrelixReader.turn(-1)")
    fun goToPage(page: Int) = command("CalrelixReader.goToPage($page)")
    fun goToOffset(offset: Int) = command("CalrelixReader.goToOffset($offset)")

    /**
     * JSONObject.quote turns the fragment into a quoted JavaScript string literal, so quotes in it
     * cannot break the call.
     */
    fun goToFragment(fragment: String) {
        command("CalrelixReader.goToFragment(${JSONObject.quote(fragment)})")
    }

    internal fun attach(value: RichReaderWebView) {
        view = value
        // Queued commands run in the order they were issued, then the queue is emptied so none is
        // sent twice.
        pending.toList().forEach { value.command(it) }
        pending.clear()
    }
}
