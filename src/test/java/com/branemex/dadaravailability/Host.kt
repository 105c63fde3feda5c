/*
 * Does the Expo host's part under Robolectric, for the example and the tests: calls the module's
 * functions as the JavaScript bridge would, hands every Intent that the module started to one
 * DadarAvailabilityService as Android would, reports fixes and lets the app run for a while.
 */
package com.branemex.dadaravailability

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import expo.modules.kotlin.modules.AppContext
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

class Host {
  val app = RuntimeEnvironment.getApplication()
  private val module = DadarAvailabilityModule().apply { appContext = AppContext(app) }
  private var service: ServiceController<DadarAvailabilityService>? = null
  val started = mutableListOf<Intent>()

  init {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
  }

  fun call(name: String, options: Map<String, Any?> = emptyMap()): Any? {
    val result = module.call(name, options)
    while (true) {
      val intent = shadowOf(app).nextStartedService ?: break
      started.add(intent)
      val controller = service ?: Robolectric.buildService(DadarAvailabilityService::class.java).create()
      service = controller
      controller.withIntent(intent).startCommand(0, 0)
      if (shadowOf(controller.get()).isStoppedBySelf) {
        controller.destroy()
        service = null
      }
    }
    return result
  }

  fun fix(location: Location) {
    location.time = System.currentTimeMillis()
    location.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    val locations = app.getSystemService(LocationManager::class.java)
    shadowOf(locations).simulateLocation(LocationManager.GPS_PROVIDER, location)
    ShadowLooper.idleMainLooper()
  }

  // Timers due in that time fire, and network I/O gets that long to finish.
  fun run(milliseconds: Long) {
    for (step in 0 until milliseconds step 50) {
      ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
      Thread.sleep(50)
    }
  }

  fun runUntil(condition: () -> Boolean) {
    for (step in 0 until 200) {
      if (condition()) return
      run(50)
    }
  }

  fun notifications(): List<Notification> =
    shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
}
