package com.calrelix.reader.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.util.Base64
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.calrelix.reader.data.EpubDocument
import com.calrelix.reader.data.EpubFootnote
import com.calrelix.reader.data.EpubFootnotes
import com.calrelix.reader.data.EpubResourceReader
import com.calrelix.reader.data.ReadingEntry
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.jsoup.Jsoup
import org.jsoup.nodes.Entities

@SuppressLint("SetJavaScriptEnabled")
class RichReaderWebView(context: Context, file: File) : WebView(context) {
    /**
     * The values come unchanged from Bridge.location, which also records the offset so show() will
     * not send it back as a jump.
     */
    var onLocation: (offset: Int, page: Int, count: Int, end: Int) -> Unit =
        { _, _, _, _ -> }
    /**
     * Called from follow() for an in-book link to another chapter, with the chapter index and the
     * link fragment, which is empty when the link has none.
     */
    var onChapter: (Int, String) -> Unit = { _, _ -> }
    /**
     * Receives the action kind (highlight, note or dictionary), the start and end offsets and the
     * quoted text, and only for selections whose end is past their start.
     */
    var onSelection: (String, Int, Int, String) -> Unit = { _, _, _, _ -> }
    var onToggleTools: () -> Unit = {}
    var onBoundary: (Int) -> Unit = {}
    var onFootnote: (EpubFootnote) -> Unit = {}
    /**
     * Always gets a finite value clamped to the range -1 to 1.
     */
    var onBrightnessDelta: (Float) -> Unit = {}
    var onManualTurn: () -> Unit = {}

    /**
     * Opened on the book file for the life of the view and closed by dispose(); it answers every
     * request that is not the chapter or a reader asset.
     */
    private val resources = EpubResourceReader(file)
    /**
     * Main-thread scope for snapshot encoding; SupervisorJob keeps one failed capture from
     * cancelling the others, and dispose() cancels the whole scope.
     */
    private val captureScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var disposed = false
    private var document: EpubDocument? = null
    /**
     * Starts at -1 so the first show() can never match and always loads a page.
     */
    private var chapter = -1
    /**
     * Incremented on each chapter load and written into the page as data-calrelix-epoch; bridge
     * calls and selection replies carrying an older value are ignored.
     */
    private var epoch = 0
    /**
     * False from each new load until Bridge.loaded reports the current epoch; while false,
     * command() queues scripts instead of running them.
     */
    private var ready = false
    /**
     * lastOffset is the last position the page reported and requestedOffset the last one asked
     * for; show() skips goToOffset when the anchor equals either.
     */
    private var lastOffset = -1
    private var requestedOffset = -1
    /**
     * The last JSON sent to the page, compared as text to decide whether configure or highlights
     * must be sent again.
     */
    private var style = ""
    private var marks = ""
    private val pending = mutableListOf<String>()

    init {
        contentDescription = "Kitap sayfası"
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
        setBackgroundColor(Color.TRANSPARENT)
        settings.apply {
            javaScriptEnabled = true
            // File and content access are off and network loads are blocked; the page gets its
            // content from shouldInterceptRequest.
            allowFileAccess = false
            allowContentAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            blockNetworkLoads = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            domStorageEnabled = false
            databaseEnabled = false
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            textZoom = 100
            standardFontFamily = "serif"
        }
        // The page script reaches Bridge under this name, and dispose() removes it by the same
        // name.
        addJavascriptInterface(Bridge(), "CalrelixNative")
        webViewClient = object : WebViewClient() {
            // WebView calls this off the main thread, which is why html and loadedPath are
            // volatile.
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? {
                val uri = request.url
                if (uri.scheme != "https" || uri.host != "calrelix.local" || uri.port !in listOf(-1, 443) ||
                    request.method != "GET"
                ) return blocked()
                val path = uri.path.orEmpty().removePrefix("/")
                // Only these two exact paths map to assets under reader/, so a request cannot name
                // any other asset file.
                if (path == "_calrelix/reader.js" || path == "_calrelix/reader.css") {
                    val bytes = context.assets.open("reader/${path.substringAfterLast('/')}")
                        .use { it.readBytes() }
                    return response(bytes, if (path.endsWith(".js")) "application/javascript" else "text/css")
                }
                // The current chapter comes from the cleaned buffer built by show() rather than
                // from the archive.
                if (path == loadedPath) return response(html, "text/html")
                // Missing entries and any script or HTML resource from the book are refused with a
                // 403.
                val value = resources.read(path) ?: return blocked()
                if (value.mimeType.contains("javascript") || value.mimeType.contains("html")) return blocked()
                val bytes = if (value.mimeType == "text/css") {
                    // For example, "body > p" becomes "body :where(.calrelix-content) > p", the same
                    // rewrite that is applied to inline style blocks.
                    preserveBodySelectors(String(value.bytes)).toByteArray()
                } else {
                    value.bytes
                }
                return response(bytes, value.mimeType)
            }

            // Every navigation is cancelled and handed to follow(), so the WebView never leaves
            // the loaded chapter on its own.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                follow(request.url.toString())
                return true
            }
        }
        // Download requests are accepted and ignored.
        setDownloadListener { _, _, _, _, _ -> }
    }

    /**
     * With the same document instance and chapter index, only changed settings, highlights or a
     * new anchor are sent as commands; otherwise the epoch advances and the page is rebuilt,
     * carrying settings and highlights in body attributes instead.
     */
    fun show(
        doc: EpubDocument,
        chapterIndex: Int,
        anchor: Int,
        spread: Boolean,
        settings: ReaderSettings,
        entries: List<ReadingEntry>
    ) {
        // A disposed view or a book with no chapters leaves the page as it is.
        if (disposed || doc.chapters.isEmpty()) return
        // Out-of-range indexes are clamped, so 12 in a five-chapter book loads chapter 4 and -3
        // loads chapter 0.
        val safeIndex = chapterIndex.coerceIn(doc.chapters.indices)
        val nextStyle = JSONObject()
            .put("fontSize", settings.fontSize)
            .put("lineSpacing", settings.lineSpacing)
            .put("margin", settings.margin)
            .put("spread", spread)
            .put("serif", settings.serif)
            .put("theme", settings.theme)
            .put("headingsOnNewPage", settings.headingsOnNewPage)
            .put("turnStyle", settings.turnStyle)
            .put("turnDurationMs", settings.turnDurationMs)
            .put("edgeBrightness", settings.edgeBrightness)
            .toString()
        // Only highlight entries of this chapter become marks, each as an object with start, end
        // and color.
        val nextMarks = JSONArray().also { array ->
            entries.filter { it.kind == "highlight" && it.chapter == safeIndex }
                .forEach {
                    array.put(
                        JSONObject()
                            .put("start", it.offset)
                            .put("end", it.endOffset)
                            .put("color", it.color)
                    )
                }
        }.toString()
        // Identity comparison: an equal but separate document instance forces a full reload.
        if (document === doc && chapter == safeIndex) {
            if (style != nextStyle) {
                style = nextStyle
                command("CalrelixReader.configure($style,null)")
            }
            if (marks != nextMarks) {
                marks = nextMarks
                command("CalrelixReader.highlights($marks)")
            }
            // If the page reported 340 and the caller passes 340 back, nothing is sent; passing
            // 500 sends goToOffset(500) once and remembers it until the page reports again.
            if (anchor != lastOffset && anchor != requestedOffset) {
                requestedOffset = anchor
                command("CalrelixReader.goToOffset($anchor)")
            }
            return
        }
        document = doc
        chapter = safeIndex
        // Advanced before the HTML is built so the body attribute and every later bridge check use
        // the new value.
        epoch++
        ready = false
        // Commands queued for the chapter being left are dropped with it.
        pending.clear()
        lastOffset = -1
        // Set to the anchor because the new page reads its start from data-calrelix-offset, not
        // from a goToOffset command.
        requestedOffset = anchor
        style = nextStyle
        marks = nextMarks
        val value = doc.chapters[safeIndex]
        // Chapters without an href get a made-up path; shouldInterceptRequest compares request
        // paths with this value to serve the buffer.
        loadedPath = value.href.ifBlank { "_calrelix/chapter-$safeIndex.xhtml" }
        // New for each load; the policy allows only scripts with this nonce, and only the injected
        // reader script carries it.
        val nonce = UUID.randomUUID().toString()
        val parsed = Jsoup.parse(
            value.html.ifBlank {
                "<html><body><p><span data-calrelix-start='0' data-calrelix-end='${value.text.length}'>${Entities.escape(value.text)}</span></p></body></html>"
            }
        )
        // Book scripts, frames, embeds, base tags and http-equiv meta tags are removed before the
        // policy meta is added, so the policy added below is the only http-equiv meta left.
        parsed.select("script,iframe,object,embed,base,meta[http-equiv]").remove()
        // Inline style blocks get the same body-selector rewrite as stylesheets served from the
        // archive.
        parsed.select("style").forEach { it.html(preserveBodySelectors(it.data())) }
        parsed.head().apply {
            prependElement("meta").attr("name", "viewport")
                .attr("content", "width=device-width, initial-scale=1, maximum-scale=1")
            // Prepended after the viewport, so the policy ends up as the first element in head,
            // ahead of everything from the book.
            prependElement("meta").attr("http-equiv", "Content-Security-Policy")
                .attr(
                    "content",
                    "default-src 'none'; img-src https://calrelix.local data:; style-src https://calrelix.local " +
                        "'unsafe-inline'; font-src https://calrelix.local data:; script-src 'nonce-$nonce'; " +
                        "connect-src 'none'; frame-src 'none'; object-src 'none'; base-uri 'none'; form-action 'none'"
                )
            appendElement("link").attr("rel", "stylesheet")
                .attr("href", "https://calrelix.local/_calrelix/reader.css")
            appendElement("script").attr("nonce", nonce)
                .attr("src", "https://calrelix.local/_calrelix/reader.js")
                .attr("defer", "")
        }
        // The page script reads its epoch token, starting offset, settings and highlights from
        // these attributes.
        parsed.body()
            .attr("data-calrelix-epoch", epoch.toString())
            .attr("data-calrelix-offset", anchor.toString())
            .attr("data-calrelix-settings", style)
            .attr("data-calrelix-highlights", marks)
        // Stored before loadUrl so the intercepted request for loadedPath finds the new bytes.
        html = parsed.outerHtml().toByteArray()
        // Slashes are left unencoded so a nested href keeps its directories in the URL path.
        loadUrl("https://calrelix.local/${Uri.encode(loadedPath, "/")}")
    }

    /**
     * Runs at once after the page reported loaded; before that, scripts wait in pending and run
     * later in call order.
     */
    internal fun command(js: String) {
        if (disposed) return
        if (ready) evaluateJavascript(js, null) else pending += js
    }

    @Volatile private var html = ByteArray(0)
    @Volatile private var loadedPath = ""

    /**
     * Hosts other than calrelix.local open in another app only for http and https, with launch
     * failures ignored; for in-book https links a footnote found by EpubFootnotes wins over
     * chapter navigation.
     */
    private fun follow(value: String, referenceIsNote: Boolean = false) {
        val uri = Uri.parse(value)
        if (uri.host != "calrelix.local") {
            if (uri.scheme == "http" || uri.scheme == "https") {
                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }
            return
        }
        if (uri.scheme != "https") return
        document?.let { source ->
            EpubFootnotes.resolve(source, chapter, value, referenceIsNote)?.let { note ->
                onFootnote(note)
                return
            }
        }
        val index = document?.chapters?.indexOfFirst {
            it.href == uri.path.orEmpty().removePrefix("/")
        } ?: -1
        // A path that matches no chapter href is ignored.
        if (index >= 0) onChapter(index, uri.fragment.orEmpty())
    }

    /**
     * Both overloads wrap the system callback so the selection menu gains the three reader
     * actions.
     */
    override fun startActionMode(callback: ActionMode.Callback, type: Int): ActionMode? =
        super.startActionMode(selectionCallback(callback), type)

    override fun startActionMode(callback: ActionMode.Callback): ActionMode? =
        super.startActionMode(selectionCallback(callback))

    private fun selectionCallback(original: ActionMode.Callback): ActionMode.Callback2 =
        object : ActionMode.Callback2() {
            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                val result = original.onCreateActionMode(mode, menu)
                // Each item is added only if the menu does not already hold that id, so creating
                // the mode again does not duplicate it.
                if (menu.findItem(367105) == null) {
                    menu.add(Menu.NONE, 367105, 0, "Vurgula").setShowAsAction(1)
                }
                if (menu.findItem(367106) == null) {
                    menu.add(Menu.NONE, 367106, 1, "Not al").setShowAsAction(1)
                }
                if (menu.findItem(367107) == null) {
                    menu.add(Menu.NONE, 367107, 2, "Sözlük").setShowAsAction(1)
                }
                return result
            }

            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean =
                original.onPrepareActionMode(mode, menu)

            override fun onActionItemClicked(
                mode: ActionMode,
                item: MenuItem
            ): Boolean {
                if (item.itemId !in listOf(367105, 367106, 367107)) {
                    return original.onActionItemClicked(mode, item)
                }
                // Captured now so a reply that arrives after a chapter change is dropped.
                val requestedEpoch = epoch
                evaluateJavascript("JSON.stringify(CalrelixReader.selection())") { encoded ->
                    runCatching {
                        if (requestedEpoch == epoch && !disposed) {
                            // evaluateJavascript hands back its result JSON-encoded, so the
                            // stringified selection arrives as a JSON string; decoding it once
                            // gives the object text, and a null result is not a String and stops
                            // here.
                            val json = JSONTokener(encoded).nextValue() as? String
                                ?: return@runCatching
                            val value = JSONObject(json)
                            // A collapsed selection, where end is not past start, reports nothing.
                            if (value.getInt("end") > value.getInt("start")) {
                                val kind = when (item.itemId) {
                                    367105 -> "highlight"
                                    367107 -> "dictionary"
                                    else -> "note"
                                }
                                onSelection(
                                    kind,
                                    value.getInt("start"),
                                    value.getInt("end"),
                                    value.getString("quote")
                                )
                            }
                        }
                    }
                    // Outside runCatching, so the menu closes even when parsing fails or the epoch
                    // has changed.
                    mode.finish()
                }
                return true
            }

            override fun onDestroyActionMode(mode: ActionMode) = original.onDestroyActionMode(mode)

            // Positioning is left to the wrapped callback when it supports it, else to the
            // default.
            override fun onGetContentRect(mode: ActionMode, view: View, outRect: Rect) {
                if (original is ActionMode.Callback2) {
                    original.onGetContentRect(mode, view, outRect)
                } else {
                    super.onGetContentRect(mode, view, outRect)
                }
            }
        }

    /**
     * Repeated calls return early; snapshot work and loading stop before the bridge, the archive
     * reader and the WebView are torn down, and afterwards show() and command() do nothing.
     */
    fun dispose() {
        if (disposed) return
        disposed = true
        captureScope.cancel()
        stopLoading()
        removeJavascriptInterface("CalrelixNative")
        resources.close()
        pending.clear()
        destroy()
    }

    /**
     * WebView calls these off the main thread, so each one posts to the main thread and checks the
     * epoch and disposed there before touching state or callbacks.
     */
    inner class Bridge {
        @JavascriptInterface
        fun capture(token: Int, request: Int) {
            post {
                if (token != epoch || disposed || width <= 0 || height <= 0) return@post
                // The longer side is capped at 1600 px, so a 1080 by 2400 view gives scale 0.667
                // and a 720 by 1600 bitmap, while smaller views keep scale 1.
                val scale = minOf(1f, 1_600f / maxOf(width, height))
                val output = Bitmap.createBitmap(
                    (width * scale).toInt().coerceAtLeast(1),
                    (height * scale).toInt().coerceAtLeast(1),
                    Bitmap.Config.ARGB_8888
                )
                try {
                    // Drawing happens on the main thread; only PNG compression and Base64 encoding
                    // move to Dispatchers.Default.
                    Canvas(output).apply {
                        this.scale(scale, scale)
                        draw(this)
                    }
                } catch (_: Exception) {
                    output.recycle()
                    // The page still gets an answer for this request id, with an empty string
                    // meaning no image.
                    evaluateJavascript("CalrelixReader.acceptSnapshot($request,'')", null)
                    return@post
                }
                captureScope.launch {
                    try {
                        val encoded = withContext(Dispatchers.Default) {
                            ByteArrayOutputStream().use { bytes ->
                                output.compress(Bitmap.CompressFormat.PNG, 100, bytes)
                                "data:image/png;base64," +
                                    Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
                            }
                        }
                        // Checked again because encoding finished later, possibly after a chapter
                        // change or dispose().
                        if (token == epoch && !disposed) {
                            evaluateJavascript(
                                "CalrelixReader.acceptSnapshot($request,${JSONObject.quote(encoded)})",
                                null
                            )
                        }
                    } catch (error: CancellationException) {
                        // Rethrown so cancellation by dispose() is not reported to the page as a
                        // failed snapshot.
                        throw error
                    } catch (_: Exception) {
                        if (token == epoch && !disposed) {
                            evaluateJavascript("CalrelixReader.acceptSnapshot($request,'')", null)
                        }
                    } finally {
                        // Once encoding is launched, the bitmap is recycled on every path,
                        // including cancellation.
                        output.recycle()
                    }
                }
            }
        }

        @JavascriptInterface
        fun loaded(token: Int) {
            post {
                if (token != epoch || disposed) return@post
                ready = true
                // Queued scripts run in the order command() received them, then the queue is
                // emptied.
                pending.toList().forEach { evaluateJavascript(it, null) }
                pending.clear()
            }
        }

        @JavascriptInterface
        fun location(token: Int, offset: Int, page: Int, count: Int, end: Int) {
            post {
                if (token == epoch && !disposed) {
                    // Both are set so a later show() that passes this same offset sends no jump.
                    lastOffset = offset
                    requestedOffset = offset
                    onLocation(offset, page, count, end)
                }
            }
        }

        @JavascriptInterface
        fun link(token: Int, url: String, referenceIsNote: Boolean) {
            post { if (token == epoch && !disposed) follow(url, referenceIsNote) }
        }

        @JavascriptInterface
        fun toggle(token: Int) {
            post { if (token == epoch && !disposed) onToggleTools() }
        }

        @JavascriptInterface
        fun brightness(token: Int, delta: Float) {
            post {
                // Infinite and NaN deltas are dropped; finite ones are clamped, so 3.5 becomes 1.
                if (token == epoch && !disposed && !delta.isInfinite() && !delta.isNaN()) {
                    onBrightnessDelta(delta.coerceIn(-1f, 1f))
                }
            }
        }

        @JavascriptInterface
        fun manualTurn(token: Int) {
            post { if (token == epoch && !disposed) onManualTurn() }
        }

        @JavascriptInterface
        fun boundary(token: Int, direction: Int) {
            post { if (token == epoch && !disposed) onBoundary(direction) }
        }
    }
    /**
     * Every served resource gets status 200, the caller's mime type, and no-store and nosniff
     * headers.
     */
    private fun response(bytes: ByteArray, mime: String) = WebResourceResponse(
        mime, "UTF-8", 200, "OK", mapOf("Cache-Control" to "no-store", "X-Content-Type-Options" to "nosniff"),
        ByteArrayInputStream(bytes)
    )

    /**
     * Refused requests get an empty plain-text 403 body.
     */
    private fun blocked() = WebResourceResponse(
        "text/plain", "UTF-8", 403, "Forbidden", emptyMap(), ByteArrayInputStream(ByteArray(0))
    )

    // Rewrites `body >` child selectors so they target children of the `.calrelix-content` wrapper instead.
    private fun preserveBodySelectors(css: String): String =
        Regex("""(?i)(?<![a-z0-9_-])body(\s*(?:[.#][a-z0-9_-]+)*)\s*>""")
            .replace(css) { "body${it.groupValues[1]} :where(.calrelix-content) >" }
}
