/*
 * Named series or collection of ordered book ids, checked by validatedBookGroup.
 */
package com.calrelix.reader.data

data class BookGroup(
    val id: String,
    val name: String,
    val kind: String,
    val bookIds: List<String>,
    val createdAt: Long,
)
