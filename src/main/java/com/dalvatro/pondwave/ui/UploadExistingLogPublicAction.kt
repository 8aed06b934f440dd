/*
 * Binds one log to the shared upload callback as a no-argument action that passes "public" as the
 * second argument.
 */
package com.dalvatro.pondwave.ui

import com.dalvatro.pondwave.model.LocalFrogLog

internal class UploadExistingLogPublicAction(
    private val onUploadExistingLog: (LocalFrogLog, String) -> Unit,
    private val log: LocalFrogLog,
) : () -> Unit {
    override fun invoke() {
        onUploadExistingLog(log, "public")
    }
}
