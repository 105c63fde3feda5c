/*
 * Tests availability through the module, as the JavaScript side would call it. Start sends
 * heartbeats over HTTP and the socket. Start without heartbeatUrl fails before any service intent.
 * Stop ends the service unless a mission is tracked, and stopAll resets every status field.
 */
package com.branemex.dadaravailability

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class AvailabilityTest : BackendHarness() {
  @Test
  fun startSendsHeartbeatsOverHttpAndTheSocket() {
    // Numbers are passed as Double, as they arrive from JavaScript.
    val started = host.call("start", backend.options("heartbeatIntervalMs" to 500.0))
    assertEquals(mapOf("supported" to true, "started" to true, "availability_enabled" to true), started)
    val heartbeat = backend.await(host) { it.path == "/heartbeat" }
    assertEquals("Bearer t", heartbeat.authorization)
    // The socket.io connect packet ("40") carries the auth map with the token.
    backend.await(host) { it.body == """40{"token":"t"}""" }
    // A "42" event packet, here the heartbeat emitted once the socket is connected.
    backend.await(host) { "42[\"dadar:heartbeat\",{\"sent_at\"" in it.body }
    assertEquals(true, status()["service_running"])
    assertEquals(true, status()["availability_enabled"])
  }

  @Test
  fun startWithoutHeartbeatUrlThrowsAndSendsNothing() {
    val error = assertThrows(IllegalArgumentException::class.java) {
      host.call("start", backend.options() - "heartbeatUrl")
    }
    assertEquals("heartbeatUrl is required.", error.message)
    // The options are checked before any Intent is sent, so the service never starts.
    assertTrue(host.started.isEmpty())
  }

  @Test
  fun stopEndsAvailabilityAndTheService() {
    host.call("start", backend.options())
    assertEquals(true, host.call("stop"))
    assertEquals(false, status()["service_running"])
    assertEquals(false, status()["availability_enabled"])
  }

  /**
   * Availability is gone, but the tracked mission keeps the service alive.
   */
  @Test
  fun stopWhileTrackingKeepsTheServiceRunning() {
    host.call("start", backend.options())
    host.call("startMissionTracking", backend.options("requestId" to 42.0))
    host.call("stop")
    assertEquals(true, status()["service_running"])
    assertEquals(true, status()["tracking_active"])
  }

  @Test
  fun stopAllStopsEverythingAndEmptiesTheOutbox() {
    // Every post fails, so the fix below stays in the outbox and pending_count reads 1.
    backend.status = 500
    host.call("start", backend.options())
    host.call("startMissionTracking", backend.options("requestId" to 42.0))
    host.fix(android.location.Location("gps"))
    assertEquals(1, status()["pending_count"])
    assertEquals(true, host.call("stopAll"))
    val stopped = mapOf(
      "service_running" to false,
      "availability_enabled" to false,
      "tracking_active" to false,
      "tracking_request_id" to null,
      "pending_count" to 0,
      "last_location_at" to null,
      "last_flush_at" to null,
    )
    // Every stored field is cleared, so the times come back as null rather than 0.
    assertEquals(stopped, status())
  }
}
