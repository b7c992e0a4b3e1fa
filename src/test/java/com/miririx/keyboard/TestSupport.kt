package com.miririx.keyboard

import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.miririx.keyboard.net.ApiClient
import com.miririx.keyboard.service.WeChatAccessibilityService
import java.io.File
import java.net.ServerSocket
import java.net.URI
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/** Starts the backend stand-in (stubs/ReplyServer.java) once for the test run and points ApiClient at it. */
object Backend {
    val url: String by lazy {
        val port = ServerSocket(0).use { it.localPort }
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "stubs/ReplyServer.java", port.toString()).inheritIO().start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val deadline = System.currentTimeMillis() + 30_000
        while (runCatching { Socket("localhost", port).close() }.isFailure) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "ReplyServer did not start" }
            Thread.sleep(100)
        }
        "http://localhost:$port"
    }

    fun use() = ApiClient.setBackendUrl(url)

    /** A port nothing listens on. */
    fun useNone() = ApiClient.setBackendUrl("http://localhost:${ServerSocket(0).use { it.localPort }}")
}

/** A slow backend: each request it takes is held until [release], then passed on to the stand-in. */
class HeldBackend : AutoCloseable {
    private val socket = ServerSocket(0)
    private val released = CountDownLatch(1)
    /** How many requests have come in. */
    val taken = AtomicInteger()

    init {
        val port = URI(Backend.url).port
        thread(isDaemon = true) {
            while (true) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                taken.incrementAndGet()
                thread(isDaemon = true) {
                    released.await()
                    val backend = Socket("localhost", port)
                    thread(isDaemon = true) { runCatching { client.getInputStream().transferTo(backend.getOutputStream()) } }
                    runCatching { backend.getInputStream().transferTo(client.getOutputStream()) }
                }
            }
        }
        ApiClient.setBackendUrl("http://localhost:${socket.localPort}")
    }

    fun release() = released.countDown()

    override fun close() = socket.close()
}

/** Waits for work that resumes on the main looper (backend calls, OCR), letting the looper run between checks. */
fun ComposeTestRule.await(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (true) {
        waitForIdle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "condition not met in time" }
        Thread.sleep(20)
    }
}

fun ComposeTestRule.awaitText(text: String) =
    await { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** What the system settings hold once the user has turned the app's accessibility service on. */
fun enableAccessibilityService(ctx: Context) {
    val service = ComponentName(ctx, WeChatAccessibilityService::class.java).flattenToString()
    Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, service)
}
