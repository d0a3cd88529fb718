/*
 * Finds the base URL of a server that answers a health check and remembers it in TabletPrefs. It
 * first probes the saved URL and then the fixed candidates, one at a time. After that it scans
 * hosts 2 to 254 on up to three subnet prefixes, in parallel batches. The first healthy address is
 * saved and returned, and null means nothing answered. All probing runs on the IO dispatcher, with
 * short timeouts so each dead address stays cheap.
 */
package com.ralrotra.tablet

import android.content.Context
import android.net.wifi.WifiManager
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.NetworkInterface
import java.util.Collections
import java.util.concurrent.TimeUnit

class ServerDetector(private val context: Context, private val prefs: TabletPrefs) {
    /**
     * The call timeout caps each probe at 1.2 s, so a batch of 32 unreachable hosts finishes in
     * about that time instead of stalling the scan.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(800, TimeUnit.MILLISECONDS)
        .readTimeout(900, TimeUnit.MILLISECONDS)
        .callTimeout(1_200, TimeUnit.MILLISECONDS)
        .build()

    // The emulator's host and a common fixed address for the restaurant server.
    private val fixedCandidates = listOf("http://10.0.2.2:8000/api", "http://192.168.1.100:8000/api")

    suspend fun detect(): String? = withContext(Dispatchers.IO) {
        // The saved URL comes first so a server that worked before is reused. Deduplicating after
        // normalizing means one address is probed only once.
        val priority = (listOfNotNull(prefs.savedServerUrl()) + fixedCandidates)
            .map(::normalizeApiBase)
            .distinct()

        for (candidate in priority) {
            if (isHealthy(candidate)) {
                prefs.saveServerUrl(candidate)
                return@withContext candidate
            }
        }

        // Candidates whose string already appears in the priority list are skipped, because they
        // were just probed and failed.
        val scanCandidates = subnetCandidates().filterNot { it in priority }

        // Probe the subnet in batches of 32 parallel requests, stopping at the first healthy server
        coroutineScope {
            for (batch in scanCandidates.chunked(32)) {
                // awaitAll waits for the whole batch even after an early hit, then firstOrNull
                // takes the healthy candidate that comes first in batch order. Three prefixes give
                // 759 candidates, which is 24 batches.
                val found = batch
                    .map { candidate -> async(Dispatchers.IO) { candidate.takeIf { isHealthy(it) } } }
                    .awaitAll()
                    .filterNotNull()
                    .firstOrNull()
                if (found != null) {
                    prefs.saveServerUrl(found)
                    // Leaves the batch loop, and this value becomes the result of withContext.
                    return@coroutineScope found
                }
            }
            null
        }
    }

    /**
     * A server counts as healthy only if the response is a success and its body is a JSON object
     * whose status is "ok". A timeout, a bad URL or a parse error all yield false.
     */
    private fun isHealthy(apiBase: String): Boolean {
        return try {
            val request = Request.Builder().url("${normalizeApiBase(apiBase)}/health").get().build()
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                response.isSuccessful && runCatching {
                    JsonParser.parseString(body).asJsonObject.stringValue("status") == "ok"
                }.getOrDefault(false)
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun subnetCandidates(): List<String> {
        // A linked set keeps the gateway prefix first and drops repeats, so 192.168.1 is not
        // scanned twice when the gateway is on it.
        val prefixes = linkedSetOf<String>()
        gatewayPrefix()?.let(prefixes::add)
        wifiIpPrefix()?.let(prefixes::add)
        prefixes.add("192.168.1")

        return prefixes.flatMap { prefix ->
            (2..254).map { host -> "http://$prefix.$host:8000/api" }
        }.distinct()
    }

    private fun gatewayPrefix(): String? {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return null
        @Suppress("DEPRECATION")
        val gateway = wifiManager.dhcpInfo?.gateway ?: return null
        // The gateway address is stored with its first octet in the lowest byte
        return listOf(
            gateway and 0xff,
            gateway shr 8 and 0xff,
            gateway shr 16 and 0xff,
            gateway shr 24 and 0xff,
        ).joinToString(".").substringBeforeLast('.', "")
    }

    private fun wifiIpPrefix(): String? {
        // Takes the first 192.168.x or 10.x address across all interfaces and keeps its first
        // three octets, so only that /24 is scanned.
        return Collections.list(NetworkInterface.getNetworkInterfaces())
            .flatMap { Collections.list(it.inetAddresses) }
            .map { it.hostAddress ?: "" }
            .firstOrNull { it.startsWith("192.168.") || it.startsWith("10.") }
            ?.substringBeforeLast('.', "")
    }
}
