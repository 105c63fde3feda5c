/*
 * The start (README): runs a JSON-lines script of module calls, fixes, waits and notification
 * checks through Host, then prints getTrackingStatus.
 */
package com.branemex.dadaravailability

import android.app.Notification
import android.location.Location
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DadarAvailabilityExample {
  @Test
  fun run() {
    val host = Host()
    // The script path comes from the "calls" system property, or this default.
    for (line in File(System.getProperty("calls") ?: "examples/calls.jsonl").readLines()) {
      if (line.isBlank()) continue
      val step = JSONObject(line)
      // The keys are tried in the order call, location, wait, notifications. A line with none of
      // them is skipped.
      when {
        step.has("call") -> {
          val name = step.getString("call")
          val options = step.optJSONObject("options") ?: JSONObject()
          // JavaScript numbers arrive as Double.
          val arguments = options.keys().asSequence().associateWith { (options[it] as? Number)?.toDouble() ?: options[it] }
          // An exception is printed as the result, so one bad call does not end the script.
          val result = try {
            host.call(name, arguments)
          } catch (e: Exception) {
            "error: ${e.message}"
          }
          println("$name -> $result")
        }
        step.has("location") -> host.fix(location(step.getJSONObject("location")))
        // The wait is in milliseconds, run in 50 ms steps of timers and real sleep.
        step.has("wait") -> host.run(step.getLong("wait"))
        step.has("notifications") -> {
          val shown = host.notifications()
          println("notifications: ${shown.size}")
          for (notification in shown) {
            val extras = notification.extras
            println("  ${extras.getCharSequence(Notification.EXTRA_TITLE)}: ${extras.getCharSequence(Notification.EXTRA_TEXT)}")
          }
        }
      }
    }
    // The status is printed once, after the whole script.
    println("getTrackingStatus -> ${host.call("getTrackingStatus")}")
  }

  /**
   * Latitude, longitude and accuracy are required, since getDouble throws without them. Altitude,
   * speed and bearing are set only when present, so an absent one reaches the batch as null. A
   * missing "mock" reads as false.
   */
  private fun location(fix: JSONObject) = Location(fix.optString("provider", "gps")).apply {
    latitude = fix.getDouble("latitude")
    longitude = fix.getDouble("longitude")
    accuracy = fix.getDouble("accuracy").toFloat()
    if (fix.has("altitude")) altitude = fix.getDouble("altitude")
    if (fix.has("speed")) speed = fix.getDouble("speed").toFloat()
    if (fix.has("bearing")) bearing = fix.getDouble("bearing").toFloat()
    isMock = fix.optBoolean("mock")
  }
}
