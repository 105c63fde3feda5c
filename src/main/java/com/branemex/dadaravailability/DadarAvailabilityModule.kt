/*
 * Exposes an Expo native module whose async functions turn JavaScript option maps into Intents for
 * DadarAvailabilityService, copying camelCase options into snake_case extras. Each function checks
 * its required options with require, which throws IllegalArgumentException on a blank value, then
 * sets an action string and hands the Intent to dispatchService. The functions that return status
 * read DadarTrackingStateStore and DadarTrackingOutbox right after dispatching. Service start is
 * asynchronous, so that status shows what was stored when the call ran, not the result of the
 * Intent just sent. requireContext must succeed before any Intent is built.
 */
package com.branemex.dadaravailability

import android.content.Context
import android.content.Intent
import android.os.Build
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class DadarAvailabilityModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("DadarAvailabilityService")

    // Checks authToken, socketUrl and heartbeatUrl before anything is sent. The returned map is a
    // constant, so it does not confirm that the service actually started.
    AsyncFunction("start") { options: Map<String, Any?> ->
      val context = requireContext()
      requireAvailabilityConfiguration(options)
      dispatchService(
          context,
          serviceIntent(context, "com.branemex.dadaravailability.action.START_AVAILABILITY", options),
          foreground = true,
      )
      mapOf(
          "supported" to true,
          "started" to true,
          "availability_enabled" to true,
      )
    }

    AsyncFunction("stop") {
      val context = requireContext()
      val intent =
          Intent(context, DadarAvailabilityService::class.java).apply {
            action = "com.branemex.dadaravailability.action.STOP_AVAILABILITY"
          }
      dispatchService(context, intent, foreground = false)
      true
    }

    // Needs requestId, trackingBatchUrl, authToken and socketUrl, but not heartbeatUrl. The
    // request id goes into tracking_request_id on top of the extras that serviceIntent copies.
    AsyncFunction("startMissionTracking") { options: Map<String, Any?> ->
      val context = requireContext()
      val requestId = requestIdValue(options)
      require(requestId.isNotBlank()) { "requestId is required." }
      require(trackingBatchUrlValue(options).isNotBlank()) { "trackingBatchUrl is required." }
      require(stringValue(options, "authToken").isNotBlank()) { "authToken is required." }
      require(stringValue(options, "socketUrl").isNotBlank()) { "socketUrl is required." }
      val intent =
          serviceIntent(context, "com.branemex.dadaravailability.action.START_MISSION_TRACKING", options).apply {
            putExtra("tracking_request_id", requestId)
          }
      dispatchService(context, intent, foreground = true)
      // The outbox count is scoped to this requestId, and isRunning is read from the service's
      // static state at this moment.
      DadarTrackingStateStore(context).status(
          DadarTrackingOutbox(context).use { it.count(requestId) },
          DadarAvailabilityService.isRunning,
      )
    }

    AsyncFunction("stopMissionTracking") { options: Map<String, Any?> ->
      val context = requireContext()
      val intent =
          Intent(context, DadarAvailabilityService::class.java).apply {
            action = "com.branemex.dadaravailability.action.STOP_MISSION_TRACKING"
          }
      // The request id and the reason go through putOptionalString, so whether an extra is set
      // follows that helper's rule for the value it is given.
      putOptionalString(intent, "tracking_request_id", requestIdValue(options))
      putOptionalString(intent, "tracking_reason", stringValue(options, "reason"))
      dispatchService(context, intent, foreground = false)
      true
    }

    AsyncFunction("reconcileTracking") { options: Map<String, Any?> ->
      val context = requireContext()
      // containsKey separates an absent key from an explicit false. An absent key adds no
      // tracking_active extra, while false sends tracking_active=false.
      val hasActiveState = options.containsKey("active")
      val active = booleanValue(options, "active", false)
      // Example: {active:true} with no requestId throws here. {active:false} or {} passes without
      // a requestId or batch URL.
      if (hasActiveState && active) {
        require(requestIdValue(options).isNotBlank()) {
          "requestId is required when active is true."
        }
        require(trackingBatchUrlValue(options).isNotBlank()) {
          "trackingBatchUrl is required when active is true."
        }
      }
      val intent = serviceIntent(context, "com.branemex.dadaravailability.action.RECONCILE_TRACKING", options)
      if (hasActiveState) {
        intent.putExtra("tracking_active", active)
      }
      putOptionalString(intent, "tracking_request_id", requestIdValue(options))
      dispatchService(
          context,
          intent,
          foreground = hasActiveState && active,
      )
      getNativeStatus(context)
    }

    AsyncFunction("flushTracking") {
      val context = requireContext()
      // Dispatches only when the state store holds a non-blank active mission id. Otherwise it
      // returns flushed=false and never contacts the service.
      val missionId = DadarTrackingStateStore(context).activeMissionId()
      if (missionId.isBlank()) {
        mapOf("flushed" to false)
      } else {
        val intent =
            Intent(context, DadarAvailabilityService::class.java).apply {
              action = "com.branemex.dadaravailability.action.FLUSH_TRACKING"
            }
        dispatchService(context, intent, foreground = true)
        mapOf("flushed" to true)
      }
    }

    AsyncFunction("dismissOfferAlert") { options: Map<String, Any?> ->
      val offerId = longValueOrNull(options, "offerId") ?: longValueOrNull(options, "offer_id") ?: 0L
      val offerRequestId = longValueOrNull(options, "requestId") ?: longValueOrNull(options, "request_id") ?: 0L
      // When both ids are zero or negative it returns false without building an Intent, so
      // requireContext is never called on this path.
      if (offerId <= 0 && offerRequestId <= 0) {
        false
      } else {
        val context = requireContext()
        val intent =
            Intent(context, DadarAvailabilityService::class.java).apply {
              action = "com.branemex.dadaravailability.action.DISMISS_OFFER_ALERT"
              putExtra("offer_id", offerId)
              putExtra("offer_request_id", offerRequestId)
            }
        dispatchService(context, intent, foreground = false)
        true
      }
    }

    AsyncFunction("getTrackingStatus") {
      getNativeStatus(requireContext())
    }

    AsyncFunction("stopAll") {
      val context = requireContext()
      val intent =
          Intent(context, DadarAvailabilityService::class.java).apply {
            action = "com.branemex.dadaravailability.action.STOP_ALL"
          }
      dispatchService(context, intent, foreground = false)
      true
    }
  }

  /**
   * Throws IllegalStateException when the React context is gone, which fails the calling async
   * function.
   */
  private fun requireContext(): Context =
      appContext.reactContext ?: throw IllegalStateException("Android application context is unavailable.")

  private fun getNativeStatus(context: Context): Map<String, Any?> {
    val stateStore = DadarTrackingStateStore(context)
    val missionId = stateStore.activeMissionId()
    return stateStore.status(
        DadarTrackingOutbox(context).use { it.count(missionId.ifBlank { null }) },
        DadarAvailabilityService.isRunning,
    )
  }

  /**
   * Used only by start. startMissionTracking does its own checks, which leave out heartbeatUrl.
   */
  private fun requireAvailabilityConfiguration(options: Map<String, Any?>) {
    require(stringValue(options, "authToken").isNotBlank()) { "authToken is required." }
    require(stringValue(options, "socketUrl").isNotBlank()) { "socketUrl is required." }
    require(stringValue(options, "heartbeatUrl").isNotBlank()) { "heartbeatUrl is required." }
  }

  // Starts as a foreground service only when requested and no activity is currently shown.
  private fun dispatchService(context: Context, intent: Intent, foreground: Boolean) {
    val activity = appContext.currentActivity
    // startForegroundService exists only from API 26 (O). Older devices, and calls made while an
    // activity is shown, use startService instead.
    if (foreground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity == null) {
      context.startForegroundService(intent)
    } else {
      context.startService(intent)
    }
  }

  /**
   * Every option is passed through, even ones the action may not use. socketPath, socketEvent and
   * trackingSocketEvent fall back to fixed defaults when they are absent. Numeric options arrive
   * as nullable values and are handled by the putOptional helpers.
   */
  private fun serviceIntent(context: Context, action: String, options: Map<String, Any?>): Intent {
    return Intent(context, DadarAvailabilityService::class.java).apply {
      this.action = action
      putOptionalString(this, "auth_token", stringValue(options, "authToken"))
      putOptionalString(this, "socket_url", stringValue(options, "socketUrl"))
      putOptionalString(this, "socket_path", stringValue(options, "socketPath", "/socket.io"))
      putOptionalString(this, "socket_event", stringValue(options, "socketEvent", "dadar:heartbeat"))
      putOptionalString(this, "heartbeat_url", stringValue(options, "heartbeatUrl"))
      putOptionalLong(this, "heartbeat_interval", longValueOrNull(options, "heartbeatIntervalMs"))
      // trackingBatchUrlValue is the same lookup that startMissionTracking and reconcileTracking
      // validate, so the value checked is the value sent.
      putOptionalString(this, "tracking_batch_url", trackingBatchUrlValue(options))
      putOptionalString(
          this,
          "tracking_status_url",
          stringValue(options, "trackingStatusUrl").ifBlank { stringValue(options, "tracking_status_url") },
      )
      putOptionalString(
          this,
          "tracking_socket_event",
          stringValue(options, "trackingSocketEvent", "dadar:tracking.locations"),
      )
      putOptionalLong(this, "tracking_interval", longValueOrNull(options, "trackingIntervalMs"))
      putOptionalLong(
          this,
          "tracking_fastest_interval",
          longValueOrNull(options, "trackingFastestIntervalMs"),
      )
      // The minimum distance is carried as a Float, unlike the interval options, which are Longs.
      putOptionalFloat(
          this,
          "tracking_min_distance",
          floatValueOrNull(options, "trackingMinDistanceMeters"),
      )
      putOptionalLong(
          this,
          "tracking_watchdog_interval",
          longValueOrNull(options, "trackingWatchdogIntervalMs"),
      )
      putOptionalString(this, "notification_channel_id", stringValue(options, "notificationChannelId"))
      putOptionalString(this, "notification_title", stringValue(options, "notificationTitle"))
      putOptionalString(this, "notification_body", stringValue(options, "notificationBody"))
    }
  }

  private fun stringValue(options: Map<String, Any?>, key: String, default: String = ""): String =
      options[key]?.toString()?.ifBlank { null } ?: default

  // JavaScript numbers arrive as Double, so 42.0 gives "42".
  private fun requestIdValue(options: Map<String, Any?>): String {
    val value = options["requestId"] ?: options["request_id"]
    return if (value is Number) value.toLong().toString() else value?.toString().orEmpty()
  }

  private fun trackingBatchUrlValue(options: Map<String, Any?>): String =
      stringValue(options, "trackingBatchUrl").ifBlank { stringValue(options, "tracking_batch_url") }

  private fun booleanValue(options: Map<String, Any?>, key: String, default: Boolean): Boolean =
      options[key] as? Boolean ?: default

  private fun longValueOrNull(options: Map<String, Any?>, key: String): Long? =
      (options[key] as? Number)?.toLong()

  private fun floatValueOrNull(options: Map<String, Any?>, key: String): Float? =
      (options[key] as? Number)?.toFloat()

  private fun putOptionalString(intent: Intent, key: String, value: String) {
    if (value.isNotBlank()) intent.putExtra(key, value)
  }

  private fun putOptionalLong(intent: Intent, key: String, value: Long?) {
    if (value != null) intent.putExtra(key, value)
  }

  private fun putOptionalFloat(intent: Intent, key: String, value: Float?) {
    if (value != null) intent.putExtra(key, value)
  }
}
