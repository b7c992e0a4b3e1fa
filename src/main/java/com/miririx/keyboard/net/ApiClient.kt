package com.miririx.keyboard.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * The reply backend: POSTs a [ReplyRequest] as JSON to `<backend>/reply` and returns the candidates of its
 * [ReplyResponse]. A non-2xx answer throws.
 */
object ApiClient {
    /** Sent as X-Device-Id when set. */
    @Volatile
    var deviceId: String? = null

    @Volatile
    private var backendUrl = "http://localhost:8787"

    private val json = Json { ignoreUnknownKeys = true }

    fun setBackendUrl(url: String) {
        backendUrl = url.trimEnd('/')
    }

    suspend fun generate(
        lastPeerMessage: String,
        scene: Scene,
        conversation: List<ConversationTurn> = emptyList(),
    ): List<String> = withContext(Dispatchers.IO) {
        val body = json.encodeToString(ReplyRequest.serializer(), ReplyRequest(lastPeerMessage, scene, conversation = conversation))
        val conn = URL("$backendUrl/reply").openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 10_000
            conn.readTimeout = 30_000
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            deviceId?.let { conn.setRequestProperty("X-Device-Id", it) }
            conn.outputStream.use { it.write(body.toByteArray()) }
            val code = conn.responseCode
            if (code !in 200..299) throw IOException("HTTP $code")
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            json.decodeFromString(ReplyResponse.serializer(), text).candidates
        } finally {
            conn.disconnect()
        }
    }
}
