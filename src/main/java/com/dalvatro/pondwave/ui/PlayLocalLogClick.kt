/*
 * Click handler that passes its stored log to onPlayLocalLog each time it is invoked.
 */
package com.dalvatro.pondwave.ui

import com.dalvatro.pondwave.model.LocalFrogLog

internal class PlayLocalLogClick(
    private val onPlayLocalLog: (LocalFrogLog) -> Unit,
    private val log: LocalFrogLog,
) : () -> Unit {
    override fun invoke() {
        onPlayLocalLog(log)
    }
}
