/*
 * Turns an EPUB file on disk into an EpubDocument. parse checks the archive, reads container.xml
 * to find the package document, collects metadata, manifest and spine, and turns each HTML spine
 * item into an EpubChapter. Archive indexes the ZIP entries once and charges counted reads against
 * one shared byte budget, so all reads for a book must go through the same Archive. resolve and
 * normalize turn hrefs into the same path form Archive uses as keys, and xml refuses DOCTYPE and
 * ENTITY declarations before parsing. chapter produces both the plain chapter text and an HTML
 * copy whose text is wrapped in spans carrying offsets into that text, and readToc maps navigation
 * links onto chapter indices by comparing these paths.
 */
package com.calrelix.reader.data

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.URLDecoder
import java.util.IdentityHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import org.jsoup.Jsoup
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode
import org.jsoup.select.NodeTraversor
import org.jsoup.select.NodeVisitor
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.xml.sax.SAXException
import org.xml.sax.SAXParseException
import org.xml.sax.helpers.DefaultHandler

object EpubParser {
    private const val MAX_ENTRIES = 10_000
    /**
     * Checked against the file's length on disk before the ZIP is opened.
     */
    internal const val MAX_ARCHIVE_BYTES = 256L * 1024 * 1024
    /**
     * Total decompressed bytes one Archive may deliver across all counted reads, not per entry.
     */
    private const val MAX_READ_BYTES = 48L * 1024 * 1024
    /**
     * Limit on the sum of the sizes the ZIP entries declare, checked while indexing.
     */
    private const val MAX_EXPANDED_BYTES = 256L * 1024 * 1024
    internal const val MAX_XML_BYTES = 2 * 1024 * 1024
    private const val MAX_CHAPTER_BYTES = 8 * 1024 * 1024
    private const val MAX_COVER_BYTES = 12 * 1024 * 1024

    /**
     * Any IOException passes through with its own message; any other exception is wrapped in an
     * IOException, so callers only ever have to handle IOException.
     */
    fun parse(file: File): EpubDocument = try {
        if (!file.isFile || file.length() > MAX_ARCHIVE_BYTES) {
            throw IOException("EPUB dosyası bulunamadı veya dosya çok büyük.")
        }
        ZipFile(file).use { zip ->
            val archive = Archive(zip)
            // mimetype is optional, but when present its trimmed content must match exactly.
            archive.optional("mimetype", 100)?.let { mime ->
                if (mime.toString(Charsets.UTF_8).trim() != "application/epub+zip") {
                    throw IOException("Bu dosya geçerli bir EPUB değil.")
                }
            }
            archive.optional("META-INF/encryption.xml", MAX_XML_BYTES)?.let { data ->
                val encryption = xml(data)
                val allowedEmbeddingAlgorithms = setOf(
                    "http://www.idpf.org/2008/embedding",
                    "",
                )
                // An EncryptedData whose first EncryptionMethod has an Algorithm outside the
                // allowed set counts as DRM. One with no EncryptionMethod yields null, which is
                // not in the set, so it counts too.
                val hasDrm = encryption.elements("EncryptedData").any {
                    it.elements("EncryptionMethod").firstOrNull()?.getAttribute("Algorithm") !in allowedEmbeddingAlgorithms
                }
                if (hasDrm) {
                    throw IOException("DRM ile korunan EPUB kitapları desteklenmiyor.")
                }
            }
            val container = xml(archive.read("META-INF/container.xml", MAX_XML_BYTES))
            // Prefers the rootfile with the package media type and falls back to the first
            // rootfile.
            val rootfile = container.elements("rootfile").firstOrNull { it.getAttribute("media-type") == "application/oebps-package+xml" }
                ?: container.elements("rootfile").firstOrNull()
                ?: throw IOException("EPUB kitap içeriği bulunamadı.")
            // An empty directory makes full-path relative to the archive root.
            val opfPath = resolve("", rootfile.getAttribute("full-path"))
            val opfDocument = xml(archive.read(opfPath, MAX_XML_BYTES))
            val opf = opfDocument.documentElement
            // localName is only set because xml parses namespace-aware.
            if (opf.localName != "package") {
                throw IOException("EPUB kitap bilgisi geçersiz.")
            }
            val metadata = opf.elements("metadata").firstOrNull()
            // Without a non-blank title the file name minus its extension is used.
            val title = metadata?.elements("title")?.firstOrNull()?.textContent?.clean()?.takeIf(String::isNotBlank) ?: file.nameWithoutExtension
            // Every non-blank creator is kept, joined with ", ".
            val author = metadata?.elements("creator")?.mapNotNull { it.textContent.clean().takeIf(String::isNotBlank) }
                ?.joinToString(", ")?.takeIf(String::isNotBlank) ?: "Bilinmeyen yazar"
            val manifest = opf.elements("manifest").firstOrNull() ?: throw IOException("EPUB içerik listesi eksik.")
            val items = mutableMapOf<String, Item>()
            // "OEBPS/content.opf" gives "OEBPS"; a root-level "content.opf" gives "", so manifest
            // hrefs resolve from the root.
            val opfDirectory = opfPath.substringBeforeLast('/', "")
            manifest.elements("item").forEach {
                val id = it.getAttribute("")
                // A blank or repeated id fails the whole parse instead of overwriting an earlier
                // item.
                if (id.isBlank() || items.containsKey(id)) {
                    throw IOException("EPUB içerik listesi geçersiz.")
                }
                items[id] = Item(resolve(opfDirectory, it.getAttribute("href")), it.getAttribute("media-type"), it.getAttribute("properties").split(Regex("")).toSet())
            }
            val spine = opf.elements("spine").firstOrNull() ?: throw IOException("EPUB okuma sırası eksik.")
            val chapters = mutableListOf<EpubChapter>()
            val chapterNavigationIndices = mutableListOf<Int>()
            // Spine order sets chapter order. An itemref naming no manifest item fails the parse,
            // while non-HTML items and items with the nav property are skipped.
            spine.elements("itemref").forEach { itemref ->
                val idref = itemref.getAttribute("idref")
                val item = items[idref] ?: throw IOException("EPUB bölüm kaydı bulunamadı.")
                if (item.mediaType in setOf("application/xhtml+xml", "text/html") && "nav" !in item.properties) {
                    // The ordinal is only a fallback title. href is set to the archive path so
                    // addTocEntry can match navigation targets against it.
                    val parsed = chapter(archive.read(item.path, MAX_CHAPTER_BYTES), chapters.size + 1).copy(href = item.path)
                    if (parsed.text.isNotBlank()) {
                        // Indices point into chapters. Spine pages with text, images only and then
                        // text again give chapters 0, 1 and 2 and indices [0, 2].
                        chapterNavigationIndices += chapters.size
                        chapters += parsed
                    } else if (Jsoup.parse(parsed.html).body().select("img, svg, table").isNotEmpty()) {
                        // Pages with only images, SVG or tables are kept but get no navigation index.
                        chapters += parsed
                    }
                }
            }
            if (chapters.isEmpty()) throw IOException("EPUB içinde okunabilir içerik bulunamadı.")
            val coverId = metadata?.elements("meta")?.firstOrNull { it.getAttribute("name") == "cover" }?.getAttribute("content")
            // An item with the cover-image property wins over the one named by a meta name="cover"
            // entry.
            val coverItem = items.values.firstOrNull { "cover-image" in it.properties } ?: coverId?.let(items::get)
            // A cover item that is not an image is ignored, and a missing entry gives a null
            // cover.
            val cover = coverItem?.takeIf { it.mediaType.startsWith("image/") }?.let { archive.optional(it.path, MAX_COVER_BYTES) }
            // Runs after chapters are built, because navigation entries are kept only when they
            // point at a chapter's href.
            val navigation = readToc(archive, items, spine.getAttribute(""), chapters)
            // The resource map lists every manifest path with its media type, not only the spine
            // items.
            EpubDocument(title, author, chapters, cover, items.values.associate { it.path to it.mediaType }, navigation, chapterNavigationIndices)
        }
    } catch (error: IOException) {
        throw error
    } catch (error: Exception) {
        throw IOException("EPUB dosyası bozuk veya desteklenmeyen içerik taşıyor.", error)
    }

    /**
     * Reads entries from a ZipFile it does not close; parse closes it through use.
     */
    class Archive(private val zip: ZipFile) {
        /**
         * Keys are normalized entry names, so paths from resolve find them directly.
         */
        private val entries = LinkedHashMap<String, ZipEntry>()
        /**
         * Grows across every counted read call, so the limit applies to the book as a whole.
         */
        private var readBytes = 0L

        /**
         * Any entry name that normalize rejects, a name repeated after normalization, or an
         * unknown size fails the archive. The 10,000th entry is accepted and the 10,001st is
         * refused.
         */
        init {
            var expandedBytes = 0L
            val all = zip.entries()
            while (all.hasMoreElements()) {
                if (entries.size >= MAX_ENTRIES) throw IOException("EPUB çok fazla dosya içeriyor.")
                val entry = all.nextElement()
                val path = normalize(entry.name)
                // ZipEntry.size is -1 when the size is unknown.
                if (entries.containsKey(path) || entry.size < 0) throw IOException("EPUB arşivi geçersiz.")
                expandedBytes += entry.size
                if (expandedBytes > MAX_EXPANDED_BYTES) throw IOException("EPUB açıldığında çok büyük.")
                entries[path] = entry
            }
        }

        /**
         * Only a missing entry gives null; a present entry that is a directory or too large still
         * throws from read.
         */
        fun optional(path: String, limit: Int): ByteArray? = entries[path]?.let { read(path, limit) }

        /**
         * countBudget false would keep a read out of the shared total; every call shown uses the
         * default.
         */
        fun read(path: String, limit: Int, countBudget: Boolean = true): ByteArray {
            val entry = entries[path]?.takeUnless(ZipEntry::isDirectory) ?: throw IOException("EPUB içeriği eksik: $path")
            // Checks the declared size first; the loop below checks the bytes actually streamed,
            // because the two may differ.
            if (entry.size > limit) throw IOException("")
            zip.getInputStream(entry).use { input ->
                val output = ByteArrayOutputStream(entry.size.toInt().coerceAtMost(64 * 1024))
                val buffer = ByteArray(8192)
                var size = 0
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    size += count
                    if (countBudget) readBytes += count
                    // size covers this entry and readBytes all counted reads. Three 20 MiB
                    // chapters each pass the 8 MiB per-entry limit check only if smaller, but the
                    // total fails once it passes 48 MiB.
                    if (size > limit || readBytes > MAX_READ_BYTES) throw IOException("EPUB içerik boyutu sınırı aşıldı.")
                    output.write(buffer, 0, count)
                }
                return output.toByteArray()
            }
        }
    }

    private data class Item(val path: String, val mediaType: String, val properties: Set<String>)

    /**
     * The fragment and query are cut off and plus signs removed before URL decoding. For directory
     * "OEBPS" and href "ch1.xhtml#p3" the joined path is "OEBPS/ch1.xhtml" before normalize runs.
     */
    internal fun resolve(directory: String, href: String): String {
        val cleaned = URLDecoder.decode(href.substringBefore('#').substringBefore('?').replace("+", ""), "UTF-8")
        if (cleaned.isBlank() || cleaned.startsWith('/') || scheme.containsMatchIn(cleaned)) {
            throw IOException("EPUB içinde geçersiz dosya yolu.")
        }
        return normalize(if (directory.isBlank()) cleaned else "$directory/$cleaned")
    }

    /**
     * Empty and "." segments are dropped, and ".." removes the last kept segment or fails when
     * none is left, so a result never climbs above the archive root. Segments are joined again
     * with "/".
     */
    internal fun normalize(path: String): String {
        if (path.startsWith('/') || '\\' in path || '\u0000' in path || scheme.containsMatchIn(path)) {
            throw IOException("EPUB içinde güvenli olmayan dosya yolu.")
        }
        val safe = mutableListOf<String>()
        path.split(*charArrayOf()).forEach {
            when (it) {
                "", "." -> Unit
                ".." -> {
                    if (safe.isEmpty()) throw IOException("EPUB dosya yolu arşiv dışına çıkıyor.")
                    safe.removeAt(safe.lastIndex)
                }
                else -> safe += it
            }
        }
        if (safe.isEmpty()) throw IOException("EPUB içinde boş dosya yolu.")
        return safe.joinToString("/")
    }

    internal fun xml(bytes: ByteArray): Document {
        // ISO-8859-1 maps every byte to one character, so the declaration scan works on any input
        // encoding without decoding errors.
        val text = bytes.toString(Charsets.ISO_8859_1)
        if (Regex("<!\\s*(DOCTYPE|ENTITY)", RegexOption.IGNORE_CASE).containsMatchIn(text.replace("", ""))) {
            throw IOException("EPUB XML dış varlık veya DTD içeremez.")
        }
        val factory = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            isValidating = false
            isExpandEntityReferences = false
            // Each feature is set inside runCatching, so a parser that lacks one still builds.
            runCatching { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
            runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
            runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
            runCatching { setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) }
        }
        return factory.newDocumentBuilder().apply {
            // Any request for an external resource aborts the parse.
            setEntityResolver { _, _ -> throw SAXException("Dış XML kaynakları desteklenmiyor.") }
            setErrorHandler(object : DefaultHandler() {
                // Parse errors are rethrown instead of reported and ignored, so malformed XML
                // fails the parse.
                override fun error(exception: SAXParseException) = throw exception
                override fun fatalError(exception: SAXParseException) = throw exception
            })
        }.parse(ByteArrayInputStream(bytes))
    }

    /**
     * Searches all descendants of the root element, at any depth and in any namespace, by local
     * name; the root itself is not matched.
     */
    internal fun Document.elements(name: String): List<Element> = documentElement.elements(name)

    /**
     * The JvmName annotations give these overloads distinct names for the JVM.
     */
    @JvmName("documentElements") internal fun elements(document: Document, name: String): List<Element> = document.elements(name)

    @JvmName("elementElements") internal fun elements(element: Element, name: String): List<Element> = element.elements(name)

    internal fun Element.elements(name: String): List<Element> {
        val nodes = getElementsByTagNameNS("*", name)
        // getElementsByTagNameNS returns matches in document order.
        return List(nodes.length) { nodes.item(it) as Element }
    }

    /**
     * One character of chapter text with the text node and index it came from; line breaks added
     * by breakLine have no node.
     */
    private data class CharacterSource(val value: Char, val node: TextNode? = null, val position: Int = 0)

    private fun readToc(archive: Archive, items: Map<String, Item>, spineToc: String, chapters: List<EpubChapter>): List<EpubTocEntry> {
        /**
         * Prefers the EPUB 3 nav item, then the item named by the spine's toc attribute, then any
         * NCX item. With none of these the book has no navigation.
         */
        val navigation = items.values.firstOrNull { "nav" in it.properties } ?: items[spineToc] ?: items.values.firstOrNull { it.mediaType == "application/x-dtbncx+xml" } ?: return emptyList()
        val entries = mutableListOf<EpubTocEntry>()
        val content = archive.read(navigation.path, MAX_XML_BYTES)
        /**
         * Only an item with the nav property is parsed as HTML; an item found by the spine id or
         * the NCX media type is parsed as XML.
         */
        if ("nav" in navigation.properties) {
            val document = Jsoup.parse(ByteArrayInputStream(content), null, "")
            val toc = document.select("nav").firstOrNull { "" in it.attr("epub:type").split(*charArrayOf()) || it.attr("role") == "" } ?: document.selectFirst("nav") ?: return emptyList()
            toc.select("a[href]").forEach { link ->
                addTocEntry(chapters, entries, navigation, link.text(), link.attr("href"), (link.parents().count { it.normalName() == "" || it.normalName() == "" } - 1).coerceAtLeast(0))
            }
        } else {
            val document = xml(content)
            // navPoints come back flattened in document order. depth counts navPoint ancestors, so
            // a top-level point gets 0 and its child 1.
            document.elements("navPoint").forEach { point ->
                val content = point.elements("content").firstOrNull() ?: return@forEach
                val label = point.elements("navLabel").firstOrNull()?.textContent.orEmpty()
                var depth = 0
                var parent = point.parentNode
                while (parent != null) {
                    if (parent.localName == "navPoint" || parent.nodeName == "navPoint") depth += 1
                    parent = parent.parentNode
                }
                addTocEntry(chapters, entries, navigation, label, content.getAttribute("src"), depth)
            }
        }
        return entries
    }

    /**
     * hrefs resolve against the navigation file's directory. An href that fails to resolve, or a
     * target matching no chapter's href, is dropped without error. The fragment is stored decoded.
     */
    private fun addTocEntry(chapters: List<EpubChapter>, entries: MutableList<EpubTocEntry>, source: Item, title: String, rawHref: String, depth: Int) {
        val target = runCatching { resolve(source.path.substringBeforeLast('/', ""), rawHref) }.getOrNull() ?: return
        val chapterIndex = chapters.indexOfFirst { it.href == target }
        if (chapterIndex >= 0) {
            entries += EpubTocEntry(title.clean(), chapterIndex, URLDecoder.decode(rawHref.substringAfter('#', "").replace("+", ""), "UTF-8"), depth)
        }
    }

    /**
     * Parses one chapter twice in effect. The clone gives the plain text, and the original becomes
     * the HTML, with each text node swapped for a span recording where its characters sit in that
     * text.
     */
    private fun chapter(bytes: ByteArray, ordinal: Int): EpubChapter {
        val parsed = Jsoup.parse(ByteArrayInputStream(bytes), null, "")
        parsed.outputSettings().prettyPrint(false)
        // Both trees are walked in the same order, so the nth text node of each corresponds; the
        // map is built before anything is removed from the clone.
        val extracted = parsed.clone()
        val contentNodes = parsed.allTextNodes()
        val extractedNodes = extracted.allTextNodes()
        val sourceByExtractedNode = IdentityHashMap<TextNode, TextNode>()
        extractedNodes.forEachIndexed { index, node -> sourceByExtractedNode[node] = contentNodes[index] }
        extracted.select("script, style, nav, noscript, [hidden], [aria-hidden=true]").remove()
        val body = extracted.body()
        // Falls back to the document title and then to the ordinal.
        val title = body.selectFirst("")?.text()?.clean()?.takeIf(String::isNotBlank)
            ?: extracted.title().clean().takeIf(String::isNotBlank)
            ?: ordinal.toString()

        val raw = mutableListOf<CharacterSource>()
        // Each whitespace match in a text node becomes one space at the match's start position.
        // Block elements ask for two line breaks on entry and on exit.
        NodeTraversor.traverse(object : NodeVisitor {
            override fun head(node: Node, depth: Int) {
                if (node is TextNode) {
                    val source = sourceByExtractedNode[node]!!
                    val text = node.wholeText
                    var lastWrittenIndex = 0
                    text.replace(whitespace) { match ->
                        for (index in lastWrittenIndex until match.range.first) {
                            raw += CharacterSource(text[index], source, index)
                        }
                        raw += CharacterSource(' ', source, match.range.first)
                        lastWrittenIndex = match.range.last + 1
                        " "
                    }
                    for (index in lastWrittenIndex until text.length) {
                        raw += CharacterSource(text[index], source, index)
                    }
                } else if (node is org.jsoup.nodes.Element) {
                    when {
                        node.normalName() == "" -> raw.breakLine(1)
                        node.isBlock -> raw.breakLine(2)
                    }
                }
            }

            override fun tail(node: Node, depth: Int) {
                if (node is org.jsoup.nodes.Element && node.isBlock && node.normalName() != "") raw.breakLine(2)
            }
        }, body)

        val runs = mutableListOf<CharacterSource>()
        val line = mutableListOf<CharacterSource>()
        // Trims each line and drops a space that follows a space, even across text nodes, so "a "
        // then " b" give "a b".
        fun flush() {
            val trimmed = line.dropWhile { it.value.isWhitespace() }.dropLastWhile { it.value.isWhitespace() }
            for (candidate in trimmed) {
                if (candidate.value == ' ' && runs.lastOrNull()?.value == ' ') continue
                runs += candidate
            }
            line.clear()
        }
        for (character in raw) {
            if (character.value == '\n') {
                flush()
                runs += character
            } else {
                line += character
            }
        }
        flush()
        // Leading and trailing whitespace goes, so the text starts and ends with content.
        while (runs.firstOrNull()?.value?.isWhitespace() == true) runs.removeAt(0)
        while (runs.lastOrNull()?.value?.isWhitespace() == true) runs.removeAt(runs.lastIndex)
        val text = runs.joinToString("") { it.value.toString() }

        // Per source node, pairs of (position in node, offset in text) in increasing order.
        val sourceRanges = IdentityHashMap<TextNode, MutableList<Pair<Int, Int>>>()
        runs.forEachIndexed { index, character ->
            character.node?.let {
                sourceRanges.getOrPut(it) { mutableListOf() } += character.position to index
            }
        }
        // Remove active content and unsafe attributes from the rendered HTML.
        parsed.select(
            "script, noscript, iframe, frame, frameset, object, embed, applet, form, input, " +
                "button, textarea, select, base, meta, foreignObject, animate, animateTransform, set"
        ).remove()
        // An attribute is dropped when any of the four tests below holds.
        parsed.allElements.forEach { element ->
            element.attributes().asList().forEach { attribute ->
                val name = attribute.key.lowercase()
                val value = attribute.value
                val isEventHandler = name.startsWith("")
                val isReservedDataAttribute = name.startsWith("data-calrelix")
                val isUnsafeNavigation = name in UNSAFE_NAVIGATION_ATTRIBUTES
                val isExternalReference = name.substringAfter(':') in URL_ATTRIBUTES && Regex("").replace(value.trim(), "").let {
                    it.startsWith("//") || it.startsWith('/') || scheme.containsMatchIn(it)
                }
                if (isEventHandler || isReservedDataAttribute || isUnsafeNavigation || isExternalReference) {
                    element.removeAttr(attribute.key)
                }
            }
        }
        // Nodes removed with elements above have no parent and get no span; text under head, style
        // or script is skipped.
        sourceRanges.forEach { (node, ranges) ->
            if (node.parent() == null || node.ancestors().any { it.normalName() in setOf("head", "style", "script") }) {
                return@forEach
            }
            val start = ranges.first().second
            // end is exclusive, one past the last mapped character.
            val end = ranges.last().second + 1
            val isSvgText = node.ancestors().any { it.normalName() == "svg" }
            val span = org.jsoup.nodes.Element(if (isSvgText) "tspan" else "span")
                .attr("data-calrelix-start", start.toString())
                .attr("data-calrelix-end", end.toString())
            val value = node.wholeText
            val expected = text.substring(start, end)
            if (value != expected) {
                // Whitespace normalization makes the source text differ from the chapter
                // text; keep the source text and map each of its characters to a chapter offset.
                span.appendText(value)
                var rangeIndex = 0
                // The map has one entry per source index plus one for the end. For "a", a
                // three-character whitespace run collapsed to one space, then "b" at offset 10,
                // ranges are (0,10), (1,11), (4,12) and the map is [10,11,12,12,12,13].
                val characterMap = (0..value.length).map { valueIndex ->
                    while (rangeIndex < ranges.size && ranges[rangeIndex].first < valueIndex) rangeIndex++
                    if (rangeIndex < ranges.size) ranges[rangeIndex].second else end
                }
                span.attr("data-calrelix-map", characterMap.joinToString(",", prefix = "[", postfix = "]"))
            } else {
                span.appendText(text.substring(start, end))
            }
            node.replaceWith(span)
        }

        // Pretty printing is off, so the output keeps the whitespace the source had.
        val cleanedHtml = parsed.outerHtml()
        return EpubChapter(title, text, html = cleanedHtml)
    }

    /**
     * Collects text nodes in document order; parsed and clone rely on this for their indices to
     * match.
     */
    private fun org.jsoup.nodes.Document.allTextNodes(): List<TextNode> = buildList {
        NodeTraversor.traverse(object : NodeVisitor {
            override fun head(node: Node, depth: Int) { if (node is TextNode) add(node) }
            override fun tail(node: Node, depth: Int) = Unit
        }, this@allTextNodes)
    }

    /**
     * Nearest ancestor first, up to the document root.
     */
    private fun Node.ancestors(): List<org.jsoup.nodes.Element> {
        val result = mutableListOf<org.jsoup.nodes.Element>()
        var parent = parent()
        while (parent != null) {
            if (parent is org.jsoup.nodes.Element) result += parent
            parent = parent.parent()
        }
        return result
    }

    /**
     * Removes trailing spaces, adds nothing at the start of the text, and counts existing line
     * breaks. A list ending in one break with target 2 gains one more.
     */
    private fun MutableList<CharacterSource>.breakLine(targetLineBreaks: Int) {
        while (lastOrNull()?.value == ' ') removeAt(lastIndex)
        if (isEmpty()) return
        val existingLineBreaks = takeLastWhile { it.value == '\n' }.size
        repeat((targetLineBreaks - existingLineBreaks).coerceAtLeast(0)) { add(CharacterSource('\n')) }
    }

    /**
     * Replaces every whitespace match with one space, then trims.
     */
    private fun String.clean(): String = whitespace.replace(this, " ").trim()
    private val whitespace = Regex("")
    private val scheme = Regex("")
    // Matched after the prefix, since any prefix may stand for xlink.
    private val URL_ATTRIBUTES = setOf("href", "src", "poster", "data")
    private val UNSAFE_NAVIGATION_ATTRIBUTES = setOf("", "srcset", "action", "formaction", "ping")
}
