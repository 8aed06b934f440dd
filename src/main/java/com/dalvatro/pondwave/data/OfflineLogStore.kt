/*
 * Stores the LocalFrogLog records as one JSON array in a single UTF-8 file. saveAll rewrites the
 * whole file on each call, and loadAll reads it back. Both methods use the same key names, so a
 * key changed in one must be changed in the other. A read failure of any kind gives an empty list,
 * not partial data.
 */
package com.dalvatro.pondwave.data

import com.dalvatro.pondwave.model.LocalFrogLog
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class OfflineLogStore(private val file: File) {
    fun loadAll(): List<LocalFrogLog> {
        // A file that does not exist gives an empty list.
        if (!file.exists()) return emptyList()
        // Malformed JSON or a missing or wrongly typed required field throws inside the block. One
        // bad entry therefore discards every log in the file.
        return runCatching {
            val array = JSONArray(file.readText(Charsets.UTF_8))
            List(array.length()) { index ->
                val item = array.getJSONObject(index)
                // get* calls throw when a key is absent. notes, usgs_chorus_index and
                // far_field_used fall back to "", 1 and true. The nullable fields are checked with
                // isNull first, which is also true for an absent key, so they come back as null.
                LocalFrogLog(
                    id = item.getString("id"),
                    speciesId = item.getString("species_id"),
                    commonName = item.getString("common_name"),
                    scientificName = item.getString("scientific_name"),
                    strengthPercent = item.getInt("strength_percent"),
                    strengthLabel = item.getString("strength_label"),
                    lat = item.getDouble("lat"),
                    lon = item.getDouble("lon"),
                    state = item.getString("state"),
                    notes = item.optString("notes", ""),
                    usgsChorusIndex = item.optInt("usgs_chorus_index", 1),
                    tempF = if (item.isNull("temp_f")) null else item.optDouble("temp_f"),
                    farFieldUsed = item.optBoolean("far_field_used", true),
                    createdAtMs = item.getLong("created_at_ms"),
                    clipFileName = if (item.isNull("clip_file_name")) null else item.optString("clip_file_name"),
                    photoFileName = if (item.isNull("photo_file_name")) null else item.optString("photo_file_name"),
                    publishedId = if (item.isNull("published_id")) null else item.optString("published_id"),
                    publishedVisibility = if (item.isNull("published_visibility")) null else item.optString("published_visibility"),
                    pendingSyncVisibility = if (item.isNull("pending_sync_visibility")) null else item.optString("pending_sync_visibility"),
                )
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Replaces the file's contents with exactly this list, so callers must pass every log they
     * want kept, not only new ones.
     */
    fun saveAll(logs: List<LocalFrogLog>) {
        val array = JSONArray()
        logs.forEach { log ->
            array.put(
                JSONObject().apply {
                    put("id", log.id)
                    put("species_id", log.speciesId)
                    put("common_name", log.commonName)
                    put("scientific_name", log.scientificName)
                    put("strength_percent", log.strengthPercent)
                    put("strength_label", log.strengthLabel)
                    put("lat", log.lat)
                    put("lon", log.lon)
                    put("state", log.state)
                    put("notes", log.notes)
                    put("usgs_chorus_index", log.usgsChorusIndex)
                    // In org.json, putting a null value removes the key. loadAll's isNull checks
                    // read that absent key back as null, so null fields survive the round trip.
                    put("temp_f", log.tempF)
                    put("far_field_used", log.farFieldUsed)
                    put("created_at_ms", log.createdAtMs)
                    put("clip_file_name", log.clipFileName)
                    put("photo_file_name", log.photoFileName)
                    put("published_id", log.publishedId)
                    put("published_visibility", log.publishedVisibility)
                    put("pending_sync_visibility", log.pendingSyncVisibility)
                },
            )
        }
        // Creates any missing parent directories before writing. When the path has no parent,
        // parentFile is null and this step does nothing.
        file.parentFile?.mkdirs()
        file.writeText(array.toString(), Charsets.UTF_8)
    }
}
