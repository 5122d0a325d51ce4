/*
 * Downloads the POI list as JSON over HTTP on the IO dispatcher and returns either the decoded
 * list or a failure reason, so callers branch on the result instead of catching. endpoint is
 * shared mutable state read at each call, so setting it before fetchAll redirects that fetch.
 */
package com.fentafen.arworld.core.data.repository

import com.fentafen.arworld.core.data.model.Poi
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Closed set of outcomes, letting a when over it be exhaustive.
 */
sealed interface PoiFetchResult {
    data class Success(val pois: List<Poi>) : PoiFetchResult
    data class Failure(val reason: String) : PoiFetchResult
}

object RemotePoiRepository {
    /** Where the POI list is fetched from; a run points it at the feed's server. */
    var endpoint: String = System.getProperty("arworld.poi.endpoint", "http://localhost:8080/pois.json")

    suspend fun fetchAll(): PoiFetchResult = withContext(Dispatchers.IO) {
        try {
            val connection = URL(endpoint).openConnection() as HttpURLConnection
            try {
                val code = connection.responseCode
                // A non-2xx answer, e.g. 404, becomes Failure("HTTP 404") without reading the
                // body.
                if (code !in 200..299) {
                    PoiFetchResult.Failure("HTTP $code")
                } else {
                    val body = connection.inputStream.bufferedReader().use { it.readText() }
                    PoiFetchResult.Success(Json.decodeFromString<List<Poi>>(body))
                }
            } finally {
                // Runs on both branches, so the connection is released even when decoding throws.
                connection.disconnect()
            }
        } catch (e: Exception) {
            // Any exception ends here as a Failure carrying the exception's text: a refused
            // connection, truncated JSON or a POI lacking a required field.
            PoiFetchResult.Failure(e.toString())
        }
    }
}
