/*
 * Holds a resource's raw bytes together with its MIME type.
 */
package com.calrelix.reader.data

data class EpubResource(val bytes: ByteArray, val mimeType: String)
