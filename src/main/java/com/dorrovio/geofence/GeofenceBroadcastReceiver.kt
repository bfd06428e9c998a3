/*
 * Turns each geofencing broadcast into one NativeLog line: the error code on failure, otherwise
 * the transition and the comma-separated request IDs of the triggering geofences.
 */
package com.dorrovio.geofence

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent

/** Adds each geofence event that Play Services sends to [GeofenceModule]'s PendingIntent to the [NativeLog]. */
class GeofenceBroadcastReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val event = GeofencingEvent.fromIntent(intent) ?: return
    if (event.hasError()) {
      NativeLog.addEntry(context, "Geofence error ${event.errorCode}")
      return
    }
    // Any transition other than ENTER is logged as EXIT.
    val transition = if (event.geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) "ENTER" else "EXIT"
    val ids = event.triggeringGeofences.orEmpty().joinToString { it.requestId }
    NativeLog.addEntry(context, "Geofence $transition: $ids")
  }
}
