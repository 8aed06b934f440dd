/*
 * Turns a per-item content-type function into an index-based one through items[index]; an
 * out-of-range index throws.
 */
package com.dalvatro.pondwave.ui

class MyLogsTabItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
