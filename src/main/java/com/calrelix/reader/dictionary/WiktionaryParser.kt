/*
 * Turns a dictionary API response, given as raw bytes, into a DictionaryEntry. It first reads the
 * XML envelope: a provider error or a missing field becomes an IOException, and a missing page
 * becomes null. It then parses the embedded HTML and walks its elements in document order. Two
 * flags, turkish and partOfSpeech, are set by heading-like elements and decide which later lists
 * count as definitions. The result links to the exact revision on tr.wiktionary.org.
 */
package com.calrelix.reader.dictionary

import java.io.IOException
import java.net.URLEncoder
import org.jsoup.Jsoup
import org.jsoup.parser.Parser

object WiktionaryParser {
    @Throws(IOException::class)
    fun parse(bytes: ByteArray): DictionaryEntry? {
        val root = Jsoup.parse(String(bytes, Charsets.UTF_8), "", Parser.xmlParser())
        // Only the missingtitle code means "no such word" and yields null; any other error code
        // throws.
        root.selectFirst("error")?.let { error ->
            if (error.attr("code") == "missingtitle") return null
            throw IOException("Dictionary provider error")
        }
        val response = root.selectFirst("parse") ?: throw IOException("Missing dictionary response")
        // A title that DictionaryWords.normalize maps to null is rejected.
        val title = response.attr("title").takeIf { DictionaryWords.normalize(it) != null } ?: throw IOException("Invalid dictionary title")
        // The revision must be a positive Long because the permalink below embeds it.
        val revision = response.attr("revid").toLongOrNull()?.takeIf { it > 0 } ?: throw IOException("Missing dictionary revision")
        // The HTML arrives as escaped text inside the XML, so wholeText is parsed a second time as
        // an HTML document.
        val html = Jsoup.parse(response.selectFirst("text")?.wholeText() ?: throw IOException("Missing dictionary text"))

        val definitions = mutableListOf<String>()
        // Both flags carry state across elements. A section element sets turkish from its id and
        // clears partOfSpeech, so lists count only after a new part-of-speech heading.
        var turkish = false
        var partOfSpeech = false
        html.select("").forEach { element ->
            when {
                element.tagName() == "" -> {
                    turkish = element.id() == ""
                    partOfSpeech = false
                }
                element.tagName() == "" -> partOfSpeech = startsPartOfSpeech(element.text())
                element.tagName() == "" -> partOfSpeech = startsPartOfSpeech(element.text())
                // A list is collected only when no ancestor carries either excluded tag name.
                turkish && partOfSpeech && element.tagName() == "" &&
                    element.parents().all { it.tagName() != "" && it.tagName() != "" } -> {
                    element.children().filter { it.tagName() == "" }.forEach { item ->
                        val clone = item.clone()
                        clone.select("ul,ol,dl,table,script,style,.reference,.mw-editsection").remove()
                        val text = clone.text().trim()
                        // Blank items are skipped, and each definition is capped at 2,000
                        // characters.
                        if (text.isNotBlank()) definitions.add(text.take(2_000))
                    }
                }
            }
        }
        // No definitions is treated the same as a missing word.
        if (definitions.isEmpty()) return null
        val web = "https://tr.wiktionary.org/w/index.php?title=${URLEncoder.encode(title, "UTF-8")}&oldid=$revision"
        // Duplicates are dropped keeping first-seen order, then at most 12 are kept.
        return DictionaryEntry(title, definitions.distinct().take(12), web)
    }

    /**
     * Matching is exact and case-sensitive on the trimmed heading text.
     */
    private fun startsPartOfSpeech(value: String): Boolean =
        value.trim() in setOf("", "", "Özel ad", "Sıfat", "", "Fiil", "Eylem", "Zarf", "Belirteç", "Zamir", "", "", "Edat", "Ünlem", "")
}
