/*
 * Handles DadarAvailabilityModule's actions: heartbeats, mission tracking and offer alerts. Each
 * intent's extras update the configuration; network work runs on one thread, one task at a time.
 */
package com.branemex.dadaravailability

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import io.socket.client.IO
import io.socket.client.Socket
import java.util.UUID
import java.util.concurrent.Executors
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject

class DadarAvailabilityService : Service() {
  /**
   * It is replaced whole in onStartCommand and never changed in place, so the io thread reads one
   * complete Bundle. Keys from earlier intents stay until a later intent overwrites them.
   */
  @Volatile private var config = Bundle()
  /**
   * The heartbeat and watchdog timers and the location callbacks all run on this main-thread
   * Handler.
   */
  private val main = Handler(Looper.getMainLooper())
  /**
   * One thread, so posts and outbox work run in queue order. stopTracking relies on this to send a
   * mission's last points before deleting them.
   */
  private val io = Executors.newSingleThreadExecutor()
  private val http = OkHttpClient()
  private lateinit var store: DadarTrackingStateStore
  private lateinit var outbox: DadarTrackingOutbox
  private lateinit var notifications: NotificationManager
  private lateinit var locations: LocationManager
  private var socket: Socket? = null
  private var available = false
  private var trackedId: String? = null
  /**
   * The elapsedRealtime of the last accepted fix, in milliseconds, and 0 before any. onFix
   * throttles with it, and the watchdog uses it to spot silence.
   */
  private var lastFixAt = 0L

  // Devices before Android 11 have no defaults for these callbacks.
  private val listener = object : LocationListener {
    override fun onLocationChanged(location: Location) = onFix(location)
    override fun onProviderEnabled(provider: String) = Unit
    override fun onProviderDisabled(provider: String) = Unit
    @Deprecated("Android calls it before Android 11.")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
  }

  /**
   * Reschedules itself after each beat until removeCallbacks takes it off. With the default
   * 30_000, a beat goes out every 30 seconds.
   */
  private val heartbeat = object : Runnable {
    override fun run() {
      val body = JSONObject()
        .put("sent_at", System.currentTimeMillis())
        .put("tracking_request_id", trackedId ?: JSONObject.NULL)
      // The blocking HTTP post goes to io. The socket emit below is dropped when the socket is not
      // connected.
      io.execute { post(config.getString("heartbeat_url"), body) }
      emit(config.getString("socket_event"), body)
      main.postDelayed(this, config.getLong("heartbeat_interval", 30_000))
    }
  }

  /**
   * Each round retries unsent points, then re-registers GPS if no fix came within the interval.
   * With the last fix at 100_000 and now at 170_000, 70_000 > 60_000, so updates are requested
   * again.
   */
  private val watchdog = object : Runnable {
    override fun run() {
      val interval = config.getLong("tracking_watchdog_interval", 60_000)
      flush()
      if (SystemClock.elapsedRealtime() - lastFixAt > interval) requestUpdates()
      main.postDelayed(this, interval)
    }
  }

  override fun onCreate() {
    super.onCreate()
    isRunning = true
    store = DadarTrackingStateStore(this)
    outbox = DadarTrackingOutbox(this)
    notifications = getSystemService(NotificationManager::class.java)!!
    locations = getSystemService(LocationManager::class.java)!!
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Copy, then merge, so config is swapped in one assignment.
    config = Bundle(config).apply { intent?.extras?.let { putAll(it) } }
    val requestId = intent?.getStringExtra("tracking_request_id")
    // Only the text after the last dot is matched. A null intent or an unknown action matches
    // nothing and goes straight to the stop check below.
    when (intent?.action?.substringAfterLast('.')) {
      "START_AVAILABILITY" -> {
        goForeground()
        available = true
        store.setAvailabilityEnabled(true)
        connect()
        // Removing first keeps repeated starts from running two heartbeat chains. The post sends
        // the first beat at once.
        main.removeCallbacks(heartbeat)
        main.post(heartbeat)
      }
      "STOP_AVAILABILITY" -> {
        // The socket stays open. A tracked mission keeps the service alive through the check
        // below.
        main.removeCallbacks(heartbeat)
        available = false
        store.setAvailabilityEnabled(false)
      }
      "START_MISSION_TRACKING" -> startTracking(requestId.orEmpty())
      "STOP_MISSION_TRACKING" -> stopTracking(requestId, intent.getStringExtra("tracking_reason"))
      "RECONCILE_TRACKING" -> when {
        !intent.hasExtra("tracking_active") -> Unit
        !intent.getBooleanExtra("tracking_active", false) -> stopTracking(requestId, null)
        trackedId == requestId -> goForeground()
        else -> startTracking(requestId.orEmpty())
      }
      "FLUSH_TRACKING" -> {
        goForeground()
        flush()
      }
      "DISMISS_OFFER_ALERT" ->
        dismissOffers(intent.getLongExtra("offer_id", 0), intent.getLongExtra("offer_request_id", 0))
      "STOP_ALL" -> {
        available = false
        trackedId = null
        outbox.clearAll()
        store.clear()
      }
    }
    // Every action ends here. With neither availability nor a mission, the service stops itself,
    // even after a flush or a dismiss.
    if (!available && trackedId == null) stopSelf()
    // Once killed, the service is not restarted by Android; only a new intent starts it.
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    isRunning = false
    // null removes every pending heartbeat and watchdog run.
    main.removeCallbacksAndMessages(null)
    locations.removeUpdates(listener)
    socket?.close()
    // Queued before shutdown, so the outbox closes after waiting network work. Shutdown lets those
    // tasks finish but refuses new ones.
    io.execute { outbox.close() }
    io.shutdown()
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  private fun goForeground() {
    val notification = notification(
      config.getString("notification_channel_id", "dadar_availability"),
      "Availability",
      NotificationManager.IMPORTANCE_LOW,
      config.getString("notification_title", "Dadar"),
      config.getString("notification_body", "You are available for deliveries."),
    )
    // Id 1 with no tag. Offer alerts carry a tag, so they never replace this notification.
    startForeground(1, notification.setOngoing(true).build())
  }

  @Suppress("DEPRECATION")
  private fun notification(channelId: String, name: String, importance: Int, title: String, text: String) =
    Notification.Builder(this)
      .setSmallIcon(android.R.drawable.ic_menu_mylocation)
      .setContentTitle(title)
      .setContentText(text)
      .apply {
        // Channels exist from Android 8 on; before that, the importance is unused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          notifications.createNotificationChannel(NotificationChannel(channelId, name, importance))
          setChannelId(channelId)
        }
      }

  private fun connect() {
    val url = config.getString("socket_url")
    // One socket per service instance, and none without a socket_url.
    if (socket != null || url == null) return
    val options = IO.Options().apply {
      path = config.getString("socket_path")
      auth = mapOf("token" to config.getString("auth_token", ""))
    }
    socket = IO.socket(url, options).apply {
      on(OFFER_EVENT) { showOffer(it[0] as JSONObject) }
      connect()
    }
  }

  private fun emit(event: String?, body: JSONObject) {
    // When the socket is not connected, the event is dropped, not queued.
    socket?.takeIf { it.connected() }?.emit(event, body)
  }

  /**
   * Blocks, so only the io thread calls it. It returns true only for a 2xx response, and false for
   * a missing URL or any exception.
   */
  private fun post(url: String?, body: JSONObject): Boolean {
    if (url == null) return false
    return try {
      val request = Request.Builder()
        .url(url)
        .header("Authorization", "Bearer ${config.getString("auth_token")}")
        .post(RequestBody.create(MediaType.parse("application/json"), body.toString()))
        .build()
      http.newCall(request).execute().use { it.isSuccessful }
    } catch (e: Exception) {
      false
    }
  }

  /**
   * The id is kept both in memory and in the store, which flush reads. The watchdog restarts one
   * interval from now.
   */
  private fun startTracking(requestId: String) {
    goForeground()
    trackedId = requestId
    store.setActiveMissionId(requestId)
    connect()
    requestUpdates()
    main.removeCallbacks(watchdog)
    main.postDelayed(watchdog, config.getLong("tracking_watchdog_interval", 60_000))
    postStatus(requestId, "started", null)
  }

  private fun stopTracking(requestId: String?, reason: String?) {
    val missionId = store.activeMissionId()
    // An id that differs from the stored mission is ignored entirely. A null id stops whatever is
    // tracked.
    if (requestId != null && requestId != missionId) return
    main.removeCallbacks(watchdog)
    locations.removeUpdates(listener)
    trackedId = null
    // With no stored mission, listening still stops, but nothing is sent.
    if (missionId.isBlank()) return
    store.setActiveMissionId("")
    // These run in order on io: send the remaining points, post "stopped", then delete the
    // mission's rows. Points that still fail to send are dropped.
    io.execute { sendBatches(missionId) }
    postStatus(missionId, "stopped", reason)
    io.execute { outbox.deleteRequest(missionId) }
  }

  private fun postStatus(requestId: String, status: String, reason: String?) {
    val url = config.getString("tracking_status_url") ?: return
    // org.json removes a key whose value is null, so a "started" post has no reason field.
    val body = JSONObject().put("request_id", requestId).put("status", status).put("reason", reason)
    io.execute { post(url, body) }
  }

  private fun requestUpdates() {
    // Unregistering first means a repeated call never leaves two registrations. Without fine
    // location permission, the listener stays off.
    locations.removeUpdates(listener)
    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
    locations.requestLocationUpdates(
      LocationManager.GPS_PROVIDER,
      config.getLong("tracking_interval", 10_000),
      config.getFloat("tracking_min_distance", 0f),
      listener,
      Looper.getMainLooper(),
    )
  }

  @Suppress("DEPRECATION")
  private fun onFix(fix: Location) {
    val requestId = trackedId ?: return
    val now = SystemClock.elapsedRealtime()
    // Throttled by arrival on this device, not by fix.time. With the default 5_000, of fixes at
    // 20_000 and 23_000 only the first is kept, and one at 26_000 is kept too.
    if (lastFixAt > 0 && now - lastFixAt < config.getLong("tracking_fastest_interval", 5_000)) return
    lastFixAt = now
    val point = TrackingLocationPoint(
      requestId,
      UUID.randomUUID().toString(),
      store.nextSequence(requestId),
      fix.latitude,
      fix.longitude,
      fix.accuracy,
      if (fix.hasAltitude()) fix.altitude else null,
      if (fix.hasSpeed()) fix.speed else null,
      if (fix.hasBearing()) fix.bearing else null,
      fix.isFromMockProvider,
      fix.provider,
      fix.time,
    )
    // Stored first, so the point survives a failed send. The socket gets a one-point batch, and
    // flush queues the HTTP send.
    outbox.enqueue(point)
    store.setLastLocationAt(fix.time)
    emit(config.getString("tracking_socket_event"), batch(requestId, listOf(point)))
    flush()
  }

  private fun flush() {
    val missionId = store.activeMissionId()
    // Uses the stored mission, not trackedId.
    if (missionId.isNotBlank()) io.execute { sendBatches(missionId) }
  }

  private fun sendBatches(requestId: String) {
    // Points are marked attempted before the post and acknowledged only on success. A failed post
    // returns and leaves them for the next flush. A full batch may mean more rows are waiting, so
    // the loop goes on; a short or empty take ends it.
    do {
      val points = outbox.take(requestId, DadarTrackingOutbox.MAX_BATCH_SIZE)
      if (points.isEmpty()) return
      val clientUuids = points.map { it.clientUuid }
      outbox.markAttempt(clientUuids)
      if (!post(config.getString("tracking_batch_url"), batch(requestId, points))) return
      outbox.acknowledge(clientUuids)
      store.setLastFlushAt(System.currentTimeMillis())
    } while (points.size == DadarTrackingOutbox.MAX_BATCH_SIZE)
  }

  private fun batch(requestId: String, points: List<TrackingLocationPoint>): JSONObject {
    val array = points.map {
      JSONObject()
        .put("client_uuid", it.clientUuid)
        .put("client_sequence", it.clientSequence)
        .put("latitude", it.latitude)
        .put("longitude", it.longitude)
        .put("accuracy", it.accuracy)
        .put("altitude", it.altitude ?: JSONObject.NULL)
        .put("speed", it.speed ?: JSONObject.NULL)
        .put("heading", it.heading ?: JSONObject.NULL)
        .put("is_mocked", it.isMocked)
        .put("provider", it.provider ?: JSONObject.NULL)
        .put("recorded_at", it.recordedAt)
    }
    return JSONObject().put("request_id", requestId).put("points", JSONArray(array))
  }

  private fun showOffer(offer: JSONObject) {
    val notification = notification(
      OFFER_CHANNEL,
      "Offers",
      NotificationManager.IMPORTANCE_HIGH,
      offer.optString("title").ifBlank { "New offer" },
      offer.optString("body").ifBlank { "A delivery offer is waiting for you." },
    )
    // Kept in extras so dismissOffers can find every alert of one request.
    notification.addExtras(Bundle().apply { putLong("offer_request_id", offer.optLong("request_id")) })
    // The tag plus the id identify the alert. A repeated offer_id replaces the earlier alert. A
    // missing offer_id gives 0, and the id is cut to Int.
    notifications.notify(OFFER_CHANNEL, offer.optLong("offer_id").toInt(), notification.build())
  }

  private fun dismissOffers(offerId: Long, requestId: Long) {
    for (shown in notifications.activeNotifications) {
      // A requestId of 0 or less never matches by request. With offers 7 and 8 of request 42, (7,
      // 0) cancels only 7, and (0, 42) cancels both.
      val ofRequest = requestId > 0 && shown.notification.extras.getLong("offer_request_id") == requestId
      if (shown.tag == OFFER_CHANNEL && (shown.id.toLong() == offerId || ofRequest)) {
        notifications.cancel(shown.tag, shown.id)
      }
    }
  }

  companion object {
    const val OFFER_EVENT = "dadar:offer"
    private const val OFFER_CHANNEL = "dadar_offers"

    @Volatile
    var isRunning = false
      private set
  }
}
