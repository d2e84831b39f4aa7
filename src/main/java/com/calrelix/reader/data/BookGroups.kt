package com.calrelix.reader.data

import java.util.UUID

const val MAX_BOOK_GROUPS = 5000
const val MAX_GROUP_BOOKS = 5000
const val MAX_GROUP_MEMBERSHIPS = 100000

fun validatedBookGroup(group: BookGroup): BookGroup {
    // Only canonical lowercase UUID text passes, and a parse failure counts as invalid.
    val id = runCatching { UUID.fromString(group.id).toString() == group.id }.getOrDefault(false)
    require(id) { "Grup kimliği geçersiz." }
    // Whitespace-only names fail, and the trimmed name is stored.
    val name = group.name.trim()
    require(name.length in 1..100) { "Grup adı 1–100 karakter olmalı." }
    require(group.kind == "series" || group.kind == "collection") { "Grup türü geçersiz." }
    require(group.createdAt >= 0) { "Grup tarihi geçersiz." }
    val ids = group.bookIds.toList()
    // Duplicate ids are rejected, so each book appears at most once.
    require(ids.size <= MAX_GROUP_BOOKS && ids.toSet().size == ids.size) { "Grup kitapları geçersiz." }
    return group.copy(name = name, bookIds = ids)
}

/** Gruptaki bitmemiş kitaplardan en son açılanı seçer (eşitlikte grup sırasında önce
    geleni). Hiçbiri açılmadıysa grup sırasındaki ilk bitmemiş kitaba düşer. */
fun nextBookInGroup(group: BookGroup, books: List<Book>): Book? {
    val byId = books.associateBy { it.id }
    val unfinished = group.bookIds
        .mapNotNull { byId[it] }
        .filter { it.progress < 1f }
    // Books with lastOpened 0 or less never win on recency.
    return unfinished.filter { it.lastOpened > 0 }.maxByOrNull { it.lastOpened }
        ?: unfinished.firstOrNull()
}

/**
 * Grubun sırasında mevcut kitaptan sonra gelen ilk bulunan kitap. Kitap grupta yoksa
 * ya da dizinin sonuna gelindiyse `null` döner.
 */
fun nextOrderedBook(group: BookGroup, currentBookId: String, books: List<Book>): Book? {
    val index = group.bookIds.indexOf(currentBookId).takeIf { it >= 0 } ?: return null
    val byId = books.associateBy { it.id }
    // Ids with no matching book are skipped rather than ending the search.
    return group.bookIds.asSequence()
        .drop(index + 1)
        .mapNotNull { byId[it] }
        .firstOrNull()
}
