/*
 * A no-argument callback that passes one vocalization's audio path to the caller's play handler.
 */
package com.dalvatro.pondwave.ui

import com.dalvatro.pondwave.model.SpeciesVocalization

internal class PlayVocalizationAction(
    private val onPlayReferenceAsset: (String) -> Unit,
    private val vocalization: SpeciesVocalization,
) : () -> Unit {
    override fun invoke() {
        onPlayReferenceAsset(vocalization.audioPath)
    }
}
