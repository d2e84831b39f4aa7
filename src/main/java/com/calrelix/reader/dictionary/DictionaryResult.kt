/*
 * Outcome of a lookup; Invalid means the selection normalized to no usable word.
 */
package com.calrelix.reader.dictionary

sealed interface DictionaryResult {
    data class Found(val entry: DictionaryEntry, val cached: Boolean) : DictionaryResult
    data object Missing : DictionaryResult
    data object Invalid : DictionaryResult
    data object Error : DictionaryResult
}
