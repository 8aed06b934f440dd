/*
 * Describes one sighting: species, strength, state, observer, notes, a fuzz distance, and nullable
 * coordinates and clip link.
 */
package com.dalvatro.pondwave.model

/**
 * Data-class equality spans every field, not only id.
 */
data class RemoteSighting(
    val id: String,
    val speciesId: String,
    val commonName: String,
    val scientificName: String,
    val strengthPercent: Int,
    val state: String,
    val observerName: String,
    val notes: String,
    val usgsChorusIndex: Int,
    val fuzzKm: Double,
    val geoprivacyProtected: Boolean,
    val lat: Double?,
    val lon: Double?,
    val clipUrl: String?
)
