/*
 * Key selector that ignores its argument and yields null for every item.
 */
package com.dalvatro.pondwave.ui

object MyLogsTabNullKeyLambda : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
