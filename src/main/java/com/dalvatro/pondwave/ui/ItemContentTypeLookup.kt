/*
 * Turns an index into that item's content type, which may be null. Indexes outside the list throw.
 */
package com.dalvatro.pondwave.ui

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
