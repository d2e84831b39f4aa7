/*
 * Turns an in-book link into the plain text of the footnote or endnote it targets, returning null
 * at any failed step. The href's path is resolved against the source chapter and matched to a
 * chapter, its fragment is looked up there, and the enclosing note is cleaned and flattened to
 * text.
 */
package com.calrelix.reader.data

import java.net.URI
import java.net.URLDecoder
import org.jsoup.Jsoup
import org.jsoup.nodes.Element

object EpubFootnotes {
    fun resolve(document: EpubDocument, sourceChapter: Int, href: String, referenceIsNote: Boolean = false): EpubFootnote? {
        val source = document.chapters.getOrNull(sourceChapter) ?: return null
        val uri = runCatching { URI(href) }.getOrNull() ?: return null
        // Absolute links are only followed when they point at the book's own virtual host.
        if (uri.isAbsolute && (uri.scheme != "https" || uri.host != "calrelix.local" || uri.port !in listOf(-1, 443) || uri.userInfo != null)) return null
        // A relative link carrying an authority, such as "//host/x#n", is rejected.
        if (!uri.isAbsolute && uri.rawAuthority != null) return null
        // A literal '+' in the fragment is kept rather than decoded to a space.
        val fragment = runCatching { URLDecoder.decode((uri.rawFragment?.takeIf { it.isNotBlank() } ?: return null).replace("+", "%2B"), "UTF-8") }.getOrNull() ?: return null
        val rawPath = uri.rawPath ?: ""
        val path = runCatching {
            when {
                // An empty path, as in "#n1", points into the source chapter itself.
                rawPath.isEmpty() -> source.href
                uri.isAbsolute -> EpubParser.resolve("", rawPath.removePrefix("/"))
                else -> EpubParser.resolve(source.href.substringBeforeLast('/', ""), rawPath)
            }
        }.getOrNull() ?: return null
        val chapterIndex = document.chapters.indexOfFirst { it.href == path }
        if (chapterIndex < 0) return null
        val parsed = Jsoup.parse(document.chapters[chapterIndex].html)
        val target = parsed.getElementById(fragment) ?: return null
        // The note is the target itself or its closest ancestor marked as a footnote or endnote.
        val note = (listOf(target) + target.parents()).firstOrNull(::isNote)
        // With referenceIsNote set, a target outside any note is used as the body on its own.
        if (!referenceIsNote && note == null) return null
        val body = (note ?: target).clone().apply {
            select("script,style,iframe,object,embed").remove()
            getAllElements().filter { "doc-backlink" in it.tokens("role") || "backlink" in it.tokens("epub:type") }.forEach(Element::remove)
            // Blank lines after block elements keep paragraphs apart in wholeText; runs of three
            // or more newlines are then cut to two.
            select("p,li,blockquote,div,section").forEach { it.appendText("\n\n") }
        }.wholeText().lines().joinToString("\n") { it.replace(Regex("[\\t \\u00a0]+"), " ").trim() }.replace(Regex("\n{3,}"), "\n\n").trim()
        return EpubFootnote(chapterIndex, fragment, body).takeIf { body.isNotBlank() }
    }

    private fun Element.tokens(attribute: String): List<String> = attr(attribute).trim().split(Regex("\\s+"))
    private fun isNote(element: Element): Boolean {
        val epub = element.tokens("epub:type")
        return epub.any { it == "footnote" || it == "endnote" } || element.tokens("role").any { it == "doc-footnote" || it == "doc-endnote" }
    }
}
