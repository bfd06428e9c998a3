/*
 * Runs as a location-type foreground service that follows GPS fixes through polygon zones and logs
 * to NativeLog each change of the zone holding the device. onStartCommand posts the notification,
 * reloads the zones from shared preferences and registers for fixes. onLocationChanged compares
 * each fix's zone with currentZoneId, and onDestroy unregisters the listener.
 */
package com.dorrovio.geofence

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import org.json.JSONArray

/** Foreground service that follows the device through the stored zones and logs each entered and left. */
class ActiveTrackingService : Service(), LocationListener {
  private val locationManager by lazy { getSystemService(LOCATION_SERVICE) as LocationManager }
  /**
   * Replaced on each start command, so zones saved since the last start take effect only after the
   * next one.
   */
  private var zones = emptyList<Zone>()
  /**
   * ID of the zone the last fix fell in, or null when it fell outside all zones.
   */
  private var currentZoneId: String? = null

  override fun onBind(intent: Intent?) = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    NotificationManagerCompat.from(this).createNotificationChannel(
      NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW).setName("Tracking").build(),
    )
    val notification = NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.ic_menu_mylocation)
      .setContentTitle("Following your location")
      .build()
    ServiceCompat.startForeground(this, 1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
    // A missing key gives an empty array and so no zones; a zone without id or corners makes
    // getString or getJSONArray throw.
    val zonesJson = JSONArray(getSharedPreferences("inner_zone_prefs", MODE_PRIVATE).getString("zones_json", "[]"))
    zones = (0 until zonesJson.length()).map { zonesJson.getJSONObject(it) }.map { zone ->
      val corners = zone.getJSONArray("corners")
      val points = (0 until corners.length()).map { corners.getJSONObject(it) }
      Zone(zone.getString("id"), points.map { doubleArrayOf(it.getDouble("lat"), it.getDouble("lng")) })
    }
    // A minimum distance of 0 delivers every fix at the interval, even when the device has not
    // moved.
    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_INTERVAL_MS, 0f, this)
    return START_STICKY
  }

  override fun onLocationChanged(location: Location) {
    // Where zones overlap, the first in stored order wins.
    val zoneId = zones.firstOrNull { it.contains(location.latitude, location.longitude) }?.id
    // Staying in zone a, or staying outside every zone, logs nothing; moving from a into b logs
    // Left a, then Entered b.
    if (zoneId == currentZoneId) return
    currentZoneId?.let { NativeLog.addEntry(this, "Left zone $it") }
    zoneId?.let { NativeLog.addEntry(this, "Entered zone $it") }
    currentZoneId = zoneId
  }

  override fun onDestroy() {
    locationManager.removeUpdates(this)
    super.onDestroy()
  }

  companion object {
    const val CHANNEL_ID = "active_tracking"
    const val UPDATE_INTERVAL_MS = 5000L
  }
}
