/*
 * Turns an index into that item's content type, which may be null. Indexes outside the list throw.
 */
package com.dalvatro.pondwave.ui

public class ItemContentTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
