/*
 * Opens an EPUB zip once and reads its container and package documents to map each manifest path
 * to its media type. It also records which font entries are XOR-masked, with the key and the
 * number of leading bytes it covers. read then serves only images, fonts and CSS by manifest path,
 * unmasks recorded fonts, and rewrites SVG to remove scripting elements, event handlers and
 * references outside the book's images. read and close both synchronize on the instance, and after
 * close, read returns null instead of touching the closed zip.
 */
package com.calrelix.reader.data

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.ZipFile
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.parser.Parser

class EpubResourceReader(file: File) : Closeable {
    private val zip: ZipFile
    private val archive: EpubParser.Archive
    private val mimeTypes = linkedMapOf<String, String>()
    private val encryption = linkedMapOf<String, Pair<ByteArray, Int>>()
    private var closed = false

    init {
        // Size is checked before opening, so an oversized or non-regular file never reaches
        // ZipFile.
        if (!file.isFile || file.length() > EpubParser.MAX_ARCHIVE_BYTES) throw IOException("EPUB archive too large.")
        zip = ZipFile(file)
        try {
            archive = EpubParser.Archive(zip)
            val container = EpubParser.xml(archive.read("META-INF/container.xml", EpubParser.MAX_XML_BYTES))
            // Prefers the rootfile declared as a package document and falls back to the first
            // rootfile of any type.
            val rootfile = EpubParser.elements(container, "rootfile")
                .firstOrNull { it.getAttribute("media-type") == "application/oebps-package+xml" }
                ?: EpubParser.elements(container, "rootfile").firstOrNull()
                ?: throw IOException("Missing EPUB package.")
            val packagePath = EpubParser.resolve("", rootfile.getAttribute("full-path"))
            val opf = EpubParser.xml(archive.read(packagePath, EpubParser.MAX_XML_BYTES))
            // Manifest hrefs are relative to the package's folder: OEBPS/content.opf gives root
            // OEBPS, and a package at the archive root gives an empty root.
            val root = packagePath.substringBeforeLast('/', "")
            EpubParser.elements(opf, "item").forEach {
                mimeTypes[EpubParser.resolve(root, it.getAttribute("href"))] = it.getAttribute("media-type")
            }
            val identifiers = EpubParser.elements(opf, "identifier")
            // The identifier named by the package's unique-identifier attribute is the key source,
            // and the first identifier is used when none matches.
            val identifier = identifiers.firstOrNull { it.getAttribute("id") == opf.documentElement.getAttribute("unique-identifier") }
                ?: identifiers.firstOrNull()
            val uniqueIdentifier = identifier?.textContent.orEmpty()
            val encryptionXml = archive.optional("META-INF/encryption.xml", EpubParser.MAX_XML_BYTES)
            encryptionXml?.let { bytes ->
                EpubParser.elements(EpubParser.xml(bytes), "EncryptedData").forEach { item ->
                    val algorithm = EpubParser.elements(item, "EncryptionMethod").firstOrNull()?.getAttribute("Algorithm")
                    val reference = EpubParser.elements(item, "CipherReference").firstOrNull()
                        ?.getAttribute("URI")
                        ?.let { EpubParser.resolve("", it) }
                        ?: return@forEach
                    // Only font obfuscation is supported: the XOR key and how many leading bytes it covers.
                    val prefix = when (algorithm) {
                        "http://www.idpf.org/2008/embedding" -> {
                            // The key is the 20-byte SHA-1 of the identifier with spaces, tabs and
                            // line breaks removed, applied over the first 1040 bytes.
                            val source = uniqueIdentifier.replace(Regex("[\\t\\n\\r ]"), "").toByteArray(Charsets.UTF_8)
                            MessageDigest.getInstance("SHA-1").digest(source) to 1040
                        }
                        "http://ns.adobe.com/pdf/enc#RC" -> {
                            val hex = uniqueIdentifier.trim().removePrefix("urn:uuid:").replace("-", "")
                            if (!Regex("[0-9a-fA-F]{32}").matches(hex)) throw IOException("Invalid EPUB font identifier.")
                            // Each hex pair becomes one key byte, so "0a" gives 10, which yields a
                            // 16-byte key over the first 1024 bytes.
                            ByteArray(16) { index -> hex.substring(index * 2, index * 2 + 2).toInt(16).toByte() } to 1024
                        }
                        else -> throw IOException("EPUB DRM is unsupported.")
                    }
                    val mime = mimeTypes[reference].orEmpty()
                    // An encrypted entry must be in the manifest with a font type; an unlisted
                    // reference gets an empty type and fails here.
                    if (!isFont(mime)) throw IOException("Encrypted EPUB resource is not a font.")
                    encryption[reference] = prefix
                }
            }
        } catch (error: Exception) {
            // The zip is closed before rethrowing because a half-built reader is never returned to
            // a caller who could close it.
            zip.close()
            throw IOException("Cannot read EPUB resources.", error)
        }
    }

    @Synchronized
    fun read(path: String): EpubResource? {
        if (closed) return null
        // Any exception while reading or sanitising yields null rather than propagating.
        return runCatching {
            val key = EpubParser.resolve("", path)
            val mime = mimeTypes[key] ?: return null
            // Paths listed in the manifest with other types, such as XHTML chapters, are refused.
            if (!(mime.startsWith("image/") || isFont(mime) || mime == "text/css")) return null
            val raw = archive.read(key, 12 * 1024 * 1024, false)
            // Undo font obfuscation on the leading bytes.
            encryption[key]?.let { (prefix, length) ->
                val usable = prefix.size
                // The key repeats cyclically, so with a 20-byte key, byte 25 is XORed with key
                // byte 5; files shorter than the covered length are unmasked entirely.
                for (index in 0 until minOf(raw.size, length)) {
                    raw[index] = (raw[index].toInt() xor prefix[index % usable].toInt()).toByte()
                }
            }
            val bytes = if (mime == "image/svg+xml") {
                // The strict XML parse only makes malformed SVG throw, so read returns null; its
                // result is discarded.
                EpubParser.xml(raw)
                val document = Jsoup.parse(String(raw, Charsets.UTF_8), "", Parser.xmlParser())
                // Strip scripting and embedding elements from the SVG.
                val blockedTags = setOf(
                    "script", "foreignobject", "iframe", "object", "embed", "animate", "animatetransform", "set",
                )
                // Names are compared lowercase after any namespace prefix, so svg:script and
                // foreignObject both match.
                document.allElements
                    .filter { it.normalName().substringAfter(':').lowercase(Locale.ROOT) in blockedTags }
                    .forEach(Element::remove)

                // Drop event handlers and any reference that does not point to an image inside the book.
                // The name is read after its prefix, since any prefix may stand for xlink.
                val referenceAttributes = setOf("href", "src")
                document.allElements.forEach { element ->
                    element.attributes().asList().forEach { attribute ->
                        if (attribute.key.startsWith("on", ignoreCase = true)) element.removeAttr(attribute.key)
                        if (attribute.key.substringAfter(':').lowercase(Locale.ROOT) !in referenceAttributes) return@forEach
                        // Control characters and spaces are stripped first, so " #a" counts as a
                        // fragment.
                        val value = attribute.value.replace(Regex("[\\u0000-\\u0020]"), "")
                        if (value.startsWith('#')) return@forEach
                        val resolved = runCatching {
                            // Relative values resolve against the SVG's own folder, and anything
                            // resolve rejects counts as not an image.
                            EpubParser.resolve(key.substringBeforeLast('/', ""), value)
                        }.getOrNull()
                        // A reference survives only if it names a manifest item with an image
                        // type.
                        val embeddedImage = resolved?.let { mimeTypes[it].orEmpty().startsWith("image/") } == true
                        if (!embeddedImage) element.removeAttr(attribute.key)
                    }
                }
                document.outerHtml().toByteArray(Charsets.UTF_8)
            } else raw
            EpubResource(bytes, mime)
        }.getOrNull()
    }

    /**
     * Any media type containing "font" counts, which already covers the font/ prefix.
     */
    private fun isFont(mime: String) = mime.startsWith("font/") || mime.contains("font") || mime == "application/vnd.ms-opentype"
    @Synchronized override fun close() {
        // Repeated calls return without closing the zip again.
        if (closed) return
        closed = true
        zip.close()
    }
}
