/*
 * Turns a list index into that item's key. An out-of-range index throws.
 */
package com.dalvatro.pondwave.ui

class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
