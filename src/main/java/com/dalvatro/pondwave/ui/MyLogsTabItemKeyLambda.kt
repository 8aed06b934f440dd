/*
 * Turns a per-item key function into an index-based one; an out-of-range index throws.
 */
package com.dalvatro.pondwave.ui

class MyLogsTabItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
