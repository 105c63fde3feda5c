package com.branemex.dadaravailability

// One location fix of a tracked request, as DadarTrackingOutbox stores it.
data class TrackingLocationPoint(
  val requestId: String,
  val clientUuid: String,
  val clientSequence: Long,
  val latitude: Double,
  val longitude: Double,
  val accuracy: Float,
  val altitude: Double?,
  val speed: Float?,
  val heading: Float?,
  val isMocked: Boolean,
  val provider: String?,
  val recordedAt: Long
)
