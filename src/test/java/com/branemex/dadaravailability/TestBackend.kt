/*
 * A MockWebServer in the Dadar server's place for the tests: records the POSTs it gets and answers
 * them with status, and speaks Engine.IO long-polling so that a socket.io client connects; each
 * packet put in push goes to that socket.
 */
package com.branemex.dadaravailability

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// What the tests share: the host, a TestBackend, and stopAll after each test.
@RunWith(RobolectricTestRunner::class)
abstract class BackendHarness {
  val host = Host()
  val backend = TestBackend()

  @After
  fun close() {
    host.call("stopAll")
    backend.close()
  }

  fun status() = host.call("getTrackingStatus") as Map<*, *>
}

class TestBackend : Dispatcher() {
  class Post(val path: String, val authorization: String?, val body: String) {
    val json get() = JSONObject(body)
  }

  val posts = ConcurrentLinkedQueue<Post>()
  val push = LinkedBlockingQueue(listOf("""40{"sid":"s"}"""))
  @Volatile var status = 200
  private val server = MockWebServer().apply { setDispatcher(this@TestBackend) }

  init {
    Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
  }

  fun options(vararg more: Pair<String, Any?>): Map<String, Any?> = mapOf(
    "authToken" to "t",
    "socketUrl" to server.url("/").toString(),
    "heartbeatUrl" to server.url("/heartbeat").toString(),
    "trackingBatchUrl" to server.url("/batch").toString(),
    "trackingStatusUrl" to server.url("/status").toString(),
  ) + more

  fun await(host: Host, match: (Post) -> Boolean): Post {
    host.runUntil { posts.any(match) }
    return posts.first(match)
  }

  fun close() = server.shutdown()

  override fun dispatch(request: RecordedRequest): MockResponse {
    val path = request.path
    if (request.method == "POST") posts.add(Post(path, request.getHeader("Authorization"), request.body.readUtf8()))
    val body = when {
      !path.startsWith("/socket.io/") -> return MockResponse().setResponseCode(status).setBody("{}")
      request.method == "POST" -> "ok"
      "sid=" !in path -> """0{"sid":"s","upgrades":[],"pingInterval":60000,"pingTimeout":60000}"""
      else -> push.poll(1, TimeUnit.SECONDS) ?: "6"
    }
    return MockResponse().setBody(body)
  }
}
