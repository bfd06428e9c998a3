/*
 * Exposes JS methods that register or remove one circular enter/exit geofence, start or stop a
 * foreground tracking service fed with polygon zones, and return the native diagnostic log.
 * Geofence parameters and an "active" flag are stored in "geofence_prefs", while zones are
 * serialized to JSON under "zones_json" in "inner_zone_prefs" before the service start is
 * requested. Adding and removing the geofence both build the same PendingIntent, so removal
 * matches the earlier registration. Each method settles its Promise once, resolving true on
 * success except getNativeLogEntries, which resolves a string array.
 */
package com.dorrovio.geofence

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import org.json.JSONArray
import org.json.JSONObject

/**
 * Native geofencing and active-tracking bridge for JS. Registers a circular Android geofence via the
 * Play Services Geofencing API and writes the current region params to SharedPreferences.
 */
class GeofenceModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  /**
   * Obtained once at construction and reused for both adding and removing geofences.
   */
  private val geofencingClient: GeofencingClient = LocationServices.getGeofencingClient(reactContext)

  /**
   * JS looks the module up under this name.
   */
  override fun getName(): String = "GeofenceModule"

  /** Single PendingIntent used for both adding and removing the geofence. */
  private fun pendingIntent(): PendingIntent {
    // Both callers get an equal explicit intent with request code 0, so the returned PendingIntent
    // matches the one the geofence was registered with.
    val intent = Intent(reactApplicationContext, GeofenceBroadcastReceiver::class.java)
    // Geofencing fills event extras into the intent, so the PendingIntent must be mutable on
    // Android 12 and later; FLAG_UPDATE_CURRENT reuses the existing token.
    return PendingIntent.getBroadcast(
      reactApplicationContext,
      0,
      intent,
      PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
  }

  @ReactMethod
  fun startMonitoring(latitude: Double, longitude: Double, radiusMeters: Double, promise: Promise) {
    // The fixed request id means a repeat call replaces the previous geofence rather than adding a
    // second one; the radius is narrowed to Float, e.g. 150.0 becomes 150f.
    val geofence = Geofence.Builder()
      .setRequestId(GEOFENCE_ID)
      .setCircularRegion(latitude, longitude, radiusMeters.toFloat())
      .setExpirationDuration(Geofence.NEVER_EXPIRE)
      .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
      .setNotificationResponsiveness(NOTIFICATION_RESPONSIVENESS_MS)
      .build()

    // INITIAL_TRIGGER_ENTER makes the OS fire immediately if the user is already inside the region.
    val request = GeofencingRequest.Builder()
      .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
      .addGeofence(geofence)
      .build()

    // Persist the region params; this write is not rolled back if registration fails.
    reactApplicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
      .putFloat("lat", latitude.toFloat())
      .putFloat("lng", longitude.toFloat())
      .putFloat("radius", radiusMeters.toFloat())
      .putBoolean("active", true)
      .apply()

    // addGeofences throws SecurityException synchronously when location permission is not granted,
    // while asynchronous failures arrive through the failure listener.
    try {
      geofencingClient.addGeofences(request, pendingIntent())
        .addOnSuccessListener { promise.resolve(true) }
        .addOnFailureListener { e -> promise.reject("GEOFENCE_ADD_FAILED", e) }
    } catch (e: SecurityException) {
      // location permission is missing
      promise.reject("GEOFENCE_PERMISSION_MISSING", e)
    }
  }

  /**
   * Marks monitoring inactive and removes the registered geofence.
   */
  @ReactMethod
  fun stopMonitoring(promise: Promise) {
    // The flag is cleared before removal is confirmed, and the stored lat, lng and radius stay in
    // place.
    reactApplicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
      .putBoolean("active", false)
      .apply()
    // Removing by PendingIntent drops every geofence registered with that intent.
    geofencingClient.removeGeofences(pendingIntent())
      .addOnSuccessListener { promise.resolve(true) }
      .addOnFailureListener { e -> promise.reject("GEOFENCE_REMOVE_FAILED", e) }
  }

  /**
   * Stores the given zones as JSON and starts `ActiveTrackingService` as a foreground service.
   */
  @ReactMethod
  fun startActiveTracking(zones: ReadableArray, promise: Promise) {
    // Converts the JS zones into JSON, e.g. {id:"A", corners:[{latitude:1, longitude:2}]} becomes
    // {"id":"A","corners":[{"lat":1.0,"lng":2.0}]}; null zone or corner entries are skipped, and
    // missing corners produce an empty array.
    val zonesJson = JSONArray()
    for (i in 0 until zones.size()) {
      val zone = zones.getMap(i) ?: continue
      val zoneJson = JSONObject()
      zoneJson.put("id", zone.getString("id"))
      val corners = zone.getArray("corners")
      val cornersJson = JSONArray()
      corners?.let { cornersArray ->
        for (j in 0 until cornersArray.size()) {
          val corner = cornersArray.getMap(j) ?: continue
          val point = JSONObject()
          point.put("lat", corner.getDouble("latitude"))
          point.put("lng", corner.getDouble("longitude"))
          cornersJson.put(point)
        }
      }
      zoneJson.put("corners", cornersJson)
      zonesJson.put(zoneJson)
    }
    reactApplicationContext.getSharedPreferences("inner_zone_prefs", Context.MODE_PRIVATE).edit()
      .putString("zones_json", zonesJson.toString())
      .apply()
    try {
      val intent = Intent(reactApplicationContext, ActiveTrackingService::class.java)
      // Exceptions from the start request, such as a refused background start, reject the Promise;
      // resolving only means the start was requested.
      ContextCompat.startForegroundService(reactApplicationContext, intent)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("ACTIVE_TRACKING_START_FAILED", e)
    }
  }

  @ReactMethod
  fun stopActiveTracking(promise: Promise) {
    // Resolves true whether or not the service was running.
    reactApplicationContext.stopService(Intent(reactApplicationContext, ActiveTrackingService::class.java))
    promise.resolve(true)
  }

  /**
   * Returns the native log entries to JS as an array of strings.
   */
  @ReactMethod
  fun getNativeLogEntries(promise: Promise) {
    // Entries arrive newest-first, in the order NativeLog stores them.
    val entries = NativeLog.getEntries(reactApplicationContext)
    val array = Arguments.createArray()
    entries.forEach { array.pushString(it) }
    promise.resolve(array)
  }

  companion object {
    const val GEOFENCE_ID = "airport_dropoff_zone"
    const val PREFS_NAME = "geofence_prefs"
    /**
     * Allows up to 30 seconds of delay before a transition alert is delivered.
     */
    const val NOTIFICATION_RESPONSIVENESS_MS = 30000
  }
}
