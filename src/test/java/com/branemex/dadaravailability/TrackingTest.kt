/*
 * Tests mission tracking and the outbox. Each fix is posted as a numbered batch. Without location
 * permission, fixes are never taken. A stop posts its reason and deletes unsent points. Reconcile
 * needs a requestId to start. A failed batch is retried on the next flush. The outbox ignores
 * duplicate uuids, drops rows in enqueue order and clamps take sizes.
 */
package com.branemex.dadaravailability

import android.Manifest
import android.location.Location
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class TrackingTest : BackendHarness() {
  /**
   * The same app context opens the same database as the service, so counts match.
   */
  private val outbox = DadarTrackingOutbox(host.app)

  private fun startMission() = host.call("startMissionTracking", backend.options("requestId" to 42.0))

  @Test
  fun startMissionTrackingSendsEachFixAsABatch() {
    startMission()
    host.fix(Location("gps").apply { latitude = 35.7 })
    val batch = backend.await(host) { it.path == "/batch" }
    assertEquals("Bearer t", batch.authorization)
    assertEquals("42", batch.json.getString("request_id"))
    val point = batch.json.getJSONArray("points").getJSONObject(0)
    // The first fix of a request gets sequence 1.
    assertEquals(1, point.getInt("client_sequence"))
    assertEquals(35.7, point.getDouble("latitude"), 0.0)
  }

  @Test
  fun withoutLocationPermissionNoFixIsTaken() {
    // requestUpdates returns before registering, so the simulated fix never reaches onFix.
    shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    startMission()
    host.fix(Location("gps"))
    // The mission id is set, so the service keeps running without fixes.
    assertEquals(true, status()["service_running"])
    assertEquals(0, status()["pending_count"])
  }

  @Test
  fun stopMissionTrackingPostsItsReasonAndDropsThePoints() {
    // Batches fail, so the point is still pending when the stop comes.
    backend.status = 500
    startMission()
    host.fix(Location("gps"))
    assertEquals(true, host.call("stopMissionTracking", mapOf("reason" to "delivered")))
    val stopped = backend.await(host) { it.path == "/status" && it.json.getString("status") == "stopped" }
    assertEquals("delivered", stopped.json.getString("reason"))
    // The deletion runs on the service's io thread, so the test waits for it.
    host.runUntil { outbox.count() == 0 }
    assertEquals(0, outbox.count())
    assertEquals(false, status()["tracking_active"])
  }

  @Test
  fun reconcileTrackingNeedsARequestIdToStartAndStopsWhenInactive() {
    val error = assertThrows(IllegalArgumentException::class.java) {
      host.call("reconcileTracking", mapOf("active" to true))
    }
    assertEquals("requestId is required when active is true.", error.message)
    host.call("reconcileTracking", backend.options("active" to true, "requestId" to 42.0))
    assertEquals("42", status()["tracking_request_id"])
    // With no requestId, whatever mission is stored is stopped. Availability was never on, so the
    // service stops too.
    host.call("reconcileTracking", mapOf("active" to false))
    assertEquals(false, status()["tracking_active"])
    assertEquals(false, status()["service_running"])
  }

  @Test
  fun aFailedBatchIsKeptAndSentOnTheNextFlush() {
    // Nothing is running yet, so nothing is flushed.
    assertEquals(mapOf("flushed" to false), host.call("flushTracking"))
    backend.status = 500
    startMission()
    host.fix(Location("gps"))
    backend.await(host) { it.path == "/batch" }
    val attempts = outbox.readableDatabase.rawQuery("SELECT attempts FROM tracking_outbox", null)
    assertTrue(attempts.moveToFirst())
    // The attempt is recorded before the failed post.
    assertEquals(1, attempts.getInt(0))
    backend.status = 200
    assertEquals(mapOf("flushed" to true), host.call("flushTracking"))
    host.runUntil { outbox.count() == 0 }
    assertEquals(0, outbox.count())
  }

  @Test
  fun outboxTrimsByEnqueueOrderIgnoresDuplicatesAndClampsTake() {
    fun point(requestId: String, clientUuid: String, recordedAt: Long) =
      TrackingLocationPoint(requestId, clientUuid, 1, 0.0, 0.0, 1f, null, null, null, false, null, recordedAt)
    assertTrue(outbox.enqueue(point("a", "first", 2000)))
    // The same client uuid is refused the second time.
    assertFalse(outbox.enqueue(point("a", "first", 2000)))
    for (i in 1..500) outbox.enqueue(point("b", "b$i", 1000L - i))
    // After 501 inserts only 500 rows remain. The dropped row is a's, enqueued first even though
    // its recordedAt of 2000 is the latest.
    assertEquals(500, outbox.count())
    assertEquals(0, outbox.count("a"))
    assertEquals(500, outbox.count("b"))
    assertEquals(DadarTrackingOutbox.MAX_BATCH_SIZE, outbox.take("b", 100).size)
    // A size of 0 still takes one point: b500, whose recordedAt of 500 is the earliest although it
    // was enqueued last.
    assertEquals(listOf("b500"), outbox.take("b", 0).map { it.clientUuid })
  }
}
