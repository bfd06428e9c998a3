/*
 * Keeps a rolling text log in SharedPreferences as one JSON array string. addEntry reads the
 * array, prepends a UTC-timestamped line, trims it and writes it back, and getEntries reads that
 * same array. Missing or unparseable stored JSON counts as empty, so the next addEntry overwrites
 * it.
 */
package com.dorrovio.geofence

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Compact native event log persisted in SharedPreferences for diagnostics.
 *
 * Entries are stored newest-first and capped at MAX_ENTRIES.
 */
object NativeLog {
  private const val PREFS_NAME = "native_debug_log"
  private const val KEY = "entries"
  private const val MAX_ENTRIES = 300

  /**
   * Times are formatted in UTC to milliseconds with a literal Z suffix.
   */
  private val isoFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
    timeZone = TimeZone.getTimeZone("UTC")
  }

  fun addEntry(context: Context, message: String) {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val entries = getEntriesArray(prefs)
    val line = "${isoFormat.format(Date())}  $message"
    val next = JSONArray()
    next.put(line)
    // At most MAX_ENTRIES - 1 old entries are kept beside the new one, e.g. with 300 stored, 299
    // are kept and the oldest is dropped.
    val keep = minOf(entries.length(), MAX_ENTRIES - 1)
    for (i in 0 until keep) {
      next.put(entries.getString(i))
    }
    prefs.edit().putString(KEY, next.toString()).apply()
  }

  fun getEntries(context: Context): List<String> {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val entries = getEntriesArray(prefs)
    return buildList(entries.length()) {
      for (i in 0 until entries.length()) {
        add(entries.getString(i))
      }
    }
  }

  private fun getEntriesArray(prefs: SharedPreferences): JSONArray {
    val raw = prefs.getString(KEY, null) ?: return JSONArray()
    return try {
      JSONArray(raw)
    } catch (_: Exception) {
      JSONArray()
    }
  }
}
