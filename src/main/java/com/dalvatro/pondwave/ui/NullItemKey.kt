/*
 * A key function that gives null for every item.
 */
package com.dalvatro.pondwave.ui

public object NullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
