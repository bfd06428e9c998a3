// Stand-in for Play Services' geofencing, a service of the device: [GeofencingClient.registered]
// keeps the geofences of each PendingIntent, and events travel in the Intent in this stand-in's form.
package com.google.android.gms.location

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.Serializable

class Geofence(val requestId: String) : Serializable {
  class Builder {
    private var requestId = ""
    fun setRequestId(requestId: String) = apply { this.requestId = requestId }
    /**
     * These setters ignore their arguments, so a built Geofence carries only its request ID; Play
     * Services' builder keeps the region, expiry, transitions and responsiveness.
     */
    fun setCircularRegion(latitude: Double, longitude: Double, radius: Float) = this
    fun setExpirationDuration(durationMillis: Long) = this
    fun setTransitionTypes(transitionTypes: Int) = this
    fun setNotificationResponsiveness(responsivenessMs: Int) = this
    /**
     * Never throws here, even with an empty ID; Play Services' build throws when the request ID or
     * region is missing.
     */
    fun build() = Geofence(requestId)
  }

  companion object {
    const val GEOFENCE_TRANSITION_ENTER = 1
    const val GEOFENCE_TRANSITION_EXIT = 2
    const val NEVER_EXPIRE = -1L
  }
}

class GeofencingRequest(val geofences: List<Geofence>) {
  class Builder {
    private val geofences = mutableListOf<Geofence>()
    fun setInitialTrigger(initialTrigger: Int) = this
    fun addGeofence(geofence: Geofence) = apply { geofences.add(geofence) }
    fun build() = GeofencingRequest(geofences)
  }

  companion object {
    const val INITIAL_TRIGGER_ENTER = 1
  }
}

class GeofencingClient(private val context: Context) {
  fun addGeofences(request: GeofencingRequest, pendingIntent: PendingIntent): Task<Void> {
    val permission = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    if (permission != PackageManager.PERMISSION_GRANTED) throw SecurityException("No location permission")
    registered[pendingIntent] = request.geofences
    return Tasks.forResult(null)
  }

  fun removeGeofences(pendingIntent: PendingIntent): Task<Void> {
    registered.remove(pendingIntent)
    return Tasks.forResult(null)
  }

  companion object {
    val registered = mutableMapOf<PendingIntent, List<Geofence>>()
  }
}

object LocationServices {
  fun getGeofencingClient(context: Context) = GeofencingClient(context)
}

class GeofencingEvent(val errorCode: Int, val geofenceTransition: Int, val triggeringGeofences: List<Geofence>?) :
  Serializable {
  fun hasError() = errorCode != -1

  /** The Intent that Play Services fills in for this event. */
  fun toIntent() = Intent().putExtra("event", this)

  companion object {
    fun fromIntent(intent: Intent) = intent.getSerializableExtra("event") as GeofencingEvent?
  }
}
