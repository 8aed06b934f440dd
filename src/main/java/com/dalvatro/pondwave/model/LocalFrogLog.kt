/*
 * Holds one frog log record with species, call strength, coordinates, notes, temperature and
 * creation time, plus optional media file names and publish and sync fields.
 */
package com.dalvatro.pondwave.model

/**
 * The trailing nullable fields default to null, so a log can be built without media or publish
 * data and later filled in through the data class copy.
 */
data class LocalFrogLog(
    val id: String,
    val speciesId: String,
    val commonName: String,
    val scientificName: String,
    val strengthPercent: Int,
    val strengthLabel: String,
    val lat: Double,
    val lon: Double,
    val state: String,
    val notes: String,
    val usgsChorusIndex: Int,
    val tempF: Double?,
    val farFieldUsed: Boolean,
    val createdAtMs: Long,
    val clipFileName: String? = null,
    val photoFileName: String? = null,
    val publishedId: String? = null,
    val publishedVisibility: String? = null,
    val pendingSyncVisibility: String? = null,
)
