/*
 * Keeps a durable SQLite queue of tracking location points, grouped by request. Points are
 * enqueued with duplicates ignored by client_uuid, and the table is then capped at MAX_OUTBOX_ROWS
 * by dropping the earliest-enqueued rows. Callers take a batch for one request, ordered by
 * recorded_at, and can mark those points as attempted; acknowledged points are deleted. Every
 * public method is synchronized on the instance, so an insert and the trim that follows it never
 * interleave with other calls.
 */
package com.branemex.dadaravailability

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DadarTrackingOutbox(context: Context) : SQLiteOpenHelper(
  context,
  DATABASE_NAME,
  null,
  DATABASE_VERSION
) {
  override fun onCreate(db: SQLiteDatabase) {
    db.execSQL(
      """
      CREATE TABLE $TABLE_OUTBOX (
        id INTEGER PRIMARY KEY AUTOINCREMENT,
        request_id TEXT NOT NULL,
        client_uuid TEXT NOT NULL UNIQUE,
        client_sequence INTEGER NOT NULL,
        latitude REAL NOT NULL,
        longitude REAL NOT NULL,
        accuracy REAL NOT NULL,
        altitude REAL,
        speed REAL,
        heading REAL,
        is_mocked INTEGER NOT NULL DEFAULT 0,
        provider TEXT,
        recorded_at INTEGER NOT NULL,
        created_at INTEGER NOT NULL,
        attempts INTEGER NOT NULL DEFAULT 0,
        last_attempt_at INTEGER
      )
      """.trimIndent()
    )
    // The index leads with request_id, which the per-request take, count and delete all filter on.
    db.execSQL(
      "CREATE INDEX index_dadar_tracking_request_created " +
        "ON $TABLE_OUTBOX(request_id, created_at, id)"
    )
  }

  /**
   * Upgrades do nothing, so raising DATABASE_VERSION leaves the existing table and its rows as
   * they are.
   */
  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

  @Synchronized
  fun enqueue(point: TrackingLocationPoint): Boolean {
    val values = ContentValues().apply {
      put("request_id", point.requestId)
      put("client_uuid", point.clientUuid)
      put("client_sequence", point.clientSequence)
      put("latitude", point.latitude)
      put("longitude", point.longitude)
      put("accuracy", point.accuracy)
      // Absent optional values are written as SQL NULL, so the matching getNullable helper reads
      // them back as null.
      point.altitude?.let { put("altitude", it) } ?: putNull("altitude")
      point.speed?.let { put("speed", it) } ?: putNull("speed")
      point.heading?.let { put("heading", it) } ?: putNull("heading")
      // Stored as 0 or 1; toPoints treats any nonzero value as true.
      put("is_mocked", if (point.isMocked) 1 else 0)
      point.provider?.let { put("provider", it) } ?: putNull("provider")
      put("recorded_at", point.recordedAt)
      // This is the enqueue time, not the fix time, and trimToMaxRows orders by it.
      put("created_at", System.currentTimeMillis())
    }
    // Duplicate client_uuid values are ignored rather than replaced.
    val inserted = writableDatabase.insertWithOnConflict(
      TABLE_OUTBOX,
      null,
      values,
      SQLiteDatabase.CONFLICT_IGNORE
    ) != -1L
    // The trim runs even when the insert was ignored as a duplicate.
    trimToMaxRows()
    return inserted
  }

  @Synchronized
  fun take(requestId: String, limit: Int): List<TrackingLocationPoint> {
    // The limit is clamped to 1..MAX_BATCH_SIZE; for example, 0 becomes 1 and 100 becomes 25.
    val safeLimit = limit.coerceIn(1, MAX_BATCH_SIZE)
    readableDatabase.query(
      TABLE_OUTBOX,
      COLUMNS,
      "request_id = ?",
      arrayOf(requestId),
      null,
      null,
      "recorded_at ASC, id ASC",
      safeLimit.toString()
    ).use { cursor ->
      return cursor.toPoints()
    }
  }

  @Synchronized
  fun acknowledge(clientUuids: Collection<String>) {
    // With no ids, the method returns without touching the database.
    if (clientUuids.isEmpty()) return
    // Builds one placeholder per id; the ids themselves are bound as arguments.
    val placeholders = clientUuids.joinToString(",") { "?" }
    writableDatabase.delete(
      TABLE_OUTBOX,
      "client_uuid IN ($placeholders)",
      clientUuids.toTypedArray()
    )
  }

  @Synchronized
  fun markAttempt(clientUuids: Collection<String>) {
    if (clientUuids.isEmpty()) return
    val now = System.currentTimeMillis()
    val placeholders = clientUuids.joinToString(",") { "?" }
    // Slot 0 holds the timestamp for the first placeholder in SET, and the ids follow from slot 1.
    // For example, two ids give [now, a, b].
    val args = Array<Any>(clientUuids.size + 1) { "" }
    args[0] = now
    clientUuids.forEachIndexed { index, value -> args[index + 1] = value }
    writableDatabase.execSQL(
      "UPDATE $TABLE_OUTBOX SET attempts = attempts + 1, last_attempt_at = ? " +
        "WHERE client_uuid IN ($placeholders)",
      args
    )
  }

  @Synchronized
  fun deleteRequest(requestId: String) {
    // A blank id deletes nothing.
    if (requestId.isBlank()) return
    writableDatabase.delete(TABLE_OUTBOX, "request_id = ?", arrayOf(requestId))
  }

  @Synchronized
  fun count(requestId: String? = null): Int {
    // A null or blank id counts every row across all requests.
    val cursor = if (requestId.isNullOrBlank()) {
      readableDatabase.rawQuery("SELECT COUNT(*) FROM $TABLE_OUTBOX", null)
    } else {
      readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM $TABLE_OUTBOX WHERE request_id = ?",
        arrayOf(requestId)
      )
    }
    cursor.use {
      // COUNT(*) yields one row; the 0 is only a fallback if the cursor is empty.
      return if (it.moveToFirst()) it.getInt(0) else 0
    }
  }

  @Synchronized
  fun clearAll() {
    writableDatabase.delete(TABLE_OUTBOX, null, null)
  }

  // Drops the oldest rows once the outbox holds more than MAX_OUTBOX_ROWS.
  private fun trimToMaxRows() {
    // For example, 503 rows give an overflow of 3, so the three rows with the earliest created_at
    // (ties broken by id) are removed.
    val overflow = count() - MAX_OUTBOX_ROWS
    if (overflow <= 0) return
    writableDatabase.execSQL(
      "DELETE FROM $TABLE_OUTBOX WHERE id IN " +
        "(SELECT id FROM $TABLE_OUTBOX ORDER BY created_at ASC, id ASC LIMIT ?)",
      arrayOf<Any>(overflow)
    )
  }

  /**
   * Reads the rows from the cursor's current position onward, keeping the query's order.
   */
  private fun Cursor.toPoints(): List<TrackingLocationPoint> {
    val points = mutableListOf<TrackingLocationPoint>()
    while (moveToNext()) {
      points.add(
        TrackingLocationPoint(
          requestId = getString(getColumnIndexOrThrow("request_id")),
          clientUuid = getString(getColumnIndexOrThrow("client_uuid")),
          clientSequence = getLong(getColumnIndexOrThrow("client_sequence")),
          latitude = getDouble(getColumnIndexOrThrow("latitude")),
          longitude = getDouble(getColumnIndexOrThrow("longitude")),
          accuracy = getFloat(getColumnIndexOrThrow("accuracy")),
          altitude = getNullableDouble("altitude"),
          speed = getNullableFloat("speed"),
          heading = getNullableFloat("heading"),
          isMocked = getInt(getColumnIndexOrThrow("is_mocked")) != 0,
          provider = getNullableString("provider"),
          recordedAt = getLong(getColumnIndexOrThrow("recorded_at"))
        )
      )
    }
    return points
  }

  private fun Cursor.getNullableDouble(column: String): Double? {
    val index = getColumnIndexOrThrow(column)
    return if (isNull(index)) null else getDouble(index)
  }

  private fun Cursor.getNullableFloat(column: String): Float? {
    val index = getColumnIndexOrThrow(column)
    return if (isNull(index)) null else getFloat(index)
  }

  private fun Cursor.getNullableString(column: String): String? {
    val index = getColumnIndexOrThrow(column)
    return if (isNull(index)) null else getString(index)
  }

  companion object {
    private const val DATABASE_NAME = "dadar_tracking_outbox.db"
    private const val DATABASE_VERSION = 1
    private const val TABLE_OUTBOX = "tracking_outbox"
    private const val MAX_OUTBOX_ROWS = 500
    /**
     * This is the public upper bound on how many points a single take call returns.
     */
    const val MAX_BATCH_SIZE = 25

    /**
     * Leaves out id, created_at, attempts and last_attempt_at, so the points returned carry no
     * retry information.
     */
    private val COLUMNS = arrayOf(
      "request_id",
      "client_uuid",
      "client_sequence",
      "latitude",
      "longitude",
      "accuracy",
      "altitude",
      "speed",
      "heading",
      "is_mocked",
      "provider",
      "recorded_at",
    )
  }
}
