/*
 * A key function that gives null for every item.
 */
package com.dalvatro.pondwave.ui

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
