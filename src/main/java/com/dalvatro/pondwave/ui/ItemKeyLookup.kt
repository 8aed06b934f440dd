/*
 * Turns a list index into that item's key. An out-of-range index throws.
 */
package com.dalvatro.pondwave.ui

public class ItemKeyLookup(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
