/*
 * Talks JSON over HTTP to the PondWave server: forecast, public sightings, Swamp Squad feed and
 * membership, log upload and unpublish, the latest app version, and clip downloads. A non-2xx
 * answer throws ApiHttpException with the server's detail; a failed connection throws its
 * IOException.
 */
package com.dalvatro.pondwave.data

import android.util.Base64
import com.dalvatro.pondwave.model.ChorusForecast
import com.dalvatro.pondwave.model.LocalFrogLog
import com.dalvatro.pondwave.model.RemoteSighting
import com.dalvatro.pondwave.model.SquadFeed
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Holds no state apart from baseUrl. Each call opens its own HttpURLConnection and blocks until
 * the response is read.
 */
class PondWaveApiClient(private val baseUrl: String) {

    /**
     * Sends the request, including any JSON body, and reads the status code before returning, so
     * callers get a connection whose 2xx body is ready to read. Paths starting with "http" are
     * used as full URLs, as clip URLs are. Other paths are appended to baseUrl after its trailing
     * slashes are trimmed, e.g. base "srv/" with "/api/version" gives "srv/api/version".
     */
    private fun connect(path: String, method: String, token: String?, body: JSONObject?): HttpURLConnection {
        val conn = URL(if (path.startsWith("http")) path else baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        conn.requestMethod = method
        // Allows 5 s to connect and 15 s between reads. A timeout surfaces as an IOException, not
        // as ApiHttpException.
        conn.connectTimeout = 5_000
        conn.readTimeout = 15_000
        // Only fetchSquadFeed and uploadLog can pass a token. Every other call here goes out
        // without the header.
        if (token != null) conn.setRequestProperty("X-Device-Token", token)
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            // The body must be written before responseCode is read, because reading the code
            // completes the request.
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
        val code = conn.responseCode
        if (code !in 200..299) {
            // errorStream can be null, which leaves the text empty.
            val text = conn.errorStream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            // Uses the JSON "detail" field when the error body has one, e.g. {"detail":"busy"}
            // gives "busy". Plain text, or JSON without that field, is passed on whole.
            val detail = runCatching { JSONObject(text).getString("detail") }.getOrDefault(text)
            throw ApiHttpException(code, detail)
        }
        return conn
    }

    /**
     * Every JSON call goes through here. The whole response body must be a JSON object, otherwise
     * JSONObject throws JSONException rather than ApiHttpException.
     */
    private fun request(path: String, method: String = "GET", token: String? = null, body: JSONObject? = null): JSONObject =
        connect(path, method, token, body).let { conn ->
            JSONObject(conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
        }

    /**
     * The state is URL-encoded into the query. All seven fields are required, so a missing one
     * throws JSONException.
     */
    fun fetchForecast(state: String): ChorusForecast =
        request("/api/forecast?state=${URLEncoder.encode(state, "UTF-8")}").let {
            ChorusForecast(
                state = it.getString("state"),
                chorusLevel = it.getString("chorus_level"),
                headline = it.getString("headline"),
                tempF = it.getDouble("temp_f"),
                humidityPct = it.getInt("humidity_pct"),
                rain24hIn = it.getDouble("rain_24h_in"),
                activeSpeciesCount = it.getInt("active_species_count"),
            )
        }

    /**
     * Sends no token. The "sightings" array is decoded by parseSightings.
     */
    fun fetchPublicSightings(state: String): List<RemoteSighting> =
        parseSightings(request("/api/sightings?state=${URLEncoder.encode(state, "UTF-8")}").getJSONArray("sightings"))

    /**
     * Needs the device token; serverRulesAndErrors expects 401 for an unknown one.
     */
    fun fetchSquadFeed(token: String): SquadFeed =
        request("/api/squads/feed", token = token).let { obj ->
            val members = obj.getJSONArray("members")
            // isNull is true for a missing key or a JSON null, and both become Kotlin null. Any
            // other value keeps its string.
            SquadFeed(
                squadName = obj.optString("squad_name").takeIf { !obj.isNull("squad_name") },
                inviteCode = obj.optString("invite_code").takeIf { !obj.isNull("invite_code") },
                members = List(members.length()) { members.getString(it) },
                sightings = parseSightings(obj.getJSONArray("sightings")),
            )
        }

    /** The latest published version and its download URL. */
    fun fetchLatestVersion(): Pair<String, String> =
        request("/api/version").let { it.getString("latest_version") to it.getString("url") }

    /** Uploads a log with its clip (if any) and returns the server's sighting id. */
    fun uploadLog(log: LocalFrogLog, visibility: String, token: String?, clip: File?): String {
        // Keys follow the server's snake_case names. visibility is passed through as given; the
        // tests use "public" and "squad".
        val body = JSONObject()
            .put("species_id", log.speciesId)
            .put("common_name", log.commonName)
            .put("scientific_name", log.scientificName)
            .put("strength_percent", log.strengthPercent)
            .put("state", log.state)
            .put("notes", log.notes)
            .put("usgs_chorus_index", log.usgsChorusIndex)
            .put("lat", log.lat)
            .put("lon", log.lon)
            .put("visibility", visibility)
        // The clip is read whole into memory and sent inline as one-line Base64, which is about
        // 4/3 of the file size. A clip file that does not exist is skipped, and the log uploads
        // without it.
        if (clip != null && clip.exists()) body.put("clip_base64", Base64.encodeToString(clip.readBytes(), Base64.NO_WRAP))
        // The response must carry the new sighting's "id", which callers keep as the published id.
        return request("/api/sightings", "POST", token, body).getString("id")
    }

    /**
     * Sends no token. serverRulesAndErrors expects an unknown id to give 404 "Sighting not found".
     */
    fun unpublish(publishedId: String) {
        request("/api/sightings/${URLEncoder.encode(publishedId, "UTF-8")}", "DELETE")
    }

    /** Creates a squad: (squad name, invite code, device token). */
    fun createSquad(squadName: String, observerName: String): Triple<String, String, String?> =
        squadResult(request("/api/squads", "POST", body = JSONObject().put("squad_name", squadName).put("observer_name", observerName)))

    /**
     * Returns the same shape as createSquad. serverRulesAndErrors expects 400 for an empty
     * observer name.
     */
    fun joinSquad(inviteCode: String, observerName: String): Triple<String, String, String?> =
        squadResult(request("/api/squads/join", "POST", body = JSONObject().put("invite_code", inviteCode).put("observer_name", observerName)))

    /**
     * url is used as-is when it is absolute. An HTTP error throws inside connect, before any
     * directory or file is touched. Otherwise parent directories are created and the file is
     * overwritten.
     */
    fun downloadClipToFile(url: String, file: File): File {
        val conn = connect(url, "GET", null, null)
        file.parentFile?.mkdirs()
        conn.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
        return file
    }

    /**
     * The name and invite code are required. A missing or blank device_token becomes null.
     */
    private fun squadResult(obj: JSONObject) =
        Triple(obj.getString("squad_name"), obj.getString("invite_code"), obj.optString("device_token").ifBlank { null })

    /**
     * Required fields throw JSONException when absent. Optional ones fall back to notes "", usgs
     * index 1, fuzz 0.0 and not protected. lat, lon and clip_url become null when absent or JSON
     * null, which the Community card shows as a hidden or missing location and no play button.
     */
    private fun parseSightings(arr: JSONArray): List<RemoteSighting> = List(arr.length()) { i ->
        val o = arr.getJSONObject(i)
        RemoteSighting(
            id = o.getString("id"),
            speciesId = o.getString("species_id"),
            commonName = o.getString("common_name"),
            scientificName = o.getString("scientific_name"),
            strengthPercent = o.getInt("strength_percent"),
            state = o.getString("state"),
            observerName = o.getString("observer_name"),
            notes = o.optString("notes", ""),
            usgsChorusIndex = o.optInt("usgs_chorus_index", 1),
            fuzzKm = o.optDouble("fuzz_km", 0.0),
            geoprivacyProtected = o.optBoolean("geoprivacy_protected", false),
            lat = if (o.isNull("lat")) null else o.getDouble("lat"),
            lon = if (o.isNull("lon")) null else o.getDouble("lon"),
            clipUrl = if (o.isNull("clip_url")) null else o.getString("clip_url"),
        )
    }
}
