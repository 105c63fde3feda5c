/*
 * Keeps in SharedPreferences what DadarAvailabilityService stores and DadarAvailabilityModule
 * reads: availability, the active mission, each request's last client_sequence and the times of
 * the last location and the last flush.
 */
package com.branemex.dadaravailability

import android.content.Context

class DadarTrackingStateStore(context: Context) {
  private val prefs = context.getSharedPreferences("dadar_tracking_state", Context.MODE_PRIVATE)

  // "" when no mission is being tracked.
  fun activeMissionId(): String = prefs.getString("tracking_request_id", null).orEmpty()

  fun setActiveMissionId(requestId: String) = prefs.edit().putString("tracking_request_id", requestId).apply()

  fun setAvailabilityEnabled(enabled: Boolean) = prefs.edit().putBoolean("availability_enabled", enabled).apply()

  fun setLastLocationAt(time: Long) = prefs.edit().putLong("last_location_at", time).apply()

  fun setLastFlushAt(time: Long) = prefs.edit().putLong("last_flush_at", time).apply()

  // Counts up per request from 1.
  fun nextSequence(requestId: String): Long {
    val next = prefs.getLong("sequence_$requestId", 0) + 1
    prefs.edit().putLong("sequence_$requestId", next).apply()
    return next
  }

  fun clear() = prefs.edit().clear().apply()

  fun status(pendingCount: Int, serviceRunning: Boolean): Map<String, Any?> {
    val missionId = activeMissionId()
    return mapOf(
      "service_running" to serviceRunning,
      "availability_enabled" to prefs.getBoolean("availability_enabled", false),
      "tracking_active" to missionId.isNotBlank(),
      "tracking_request_id" to missionId.ifBlank { null },
      "pending_count" to pendingCount,
      "last_location_at" to timeOrNull("last_location_at"),
      "last_flush_at" to timeOrNull("last_flush_at"),
    )
  }

  private fun timeOrNull(key: String): Long? = if (prefs.contains(key)) prefs.getLong(key, 0) else null
}
