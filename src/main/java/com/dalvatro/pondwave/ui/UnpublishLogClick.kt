/*
 * Click handler that forwards its stored log to onUnpublishLog on every invocation.
 */
package com.dalvatro.pondwave.ui

import com.dalvatro.pondwave.model.LocalFrogLog

internal class UnpublishLogClick(
    private val onUnpublishLog: (LocalFrogLog) -> Unit,
    private val log: LocalFrogLog,
) : () -> Unit {
    override fun invoke() {
        onUnpublishLog(log)
    }
}
