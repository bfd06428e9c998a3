/*
 * Robolectric tests that reach GeofenceModule through its package, as the bridge would, and then
 * play Play Services and Android by sending geofence events and simulated GPS fixes. Each test
 * reads the outcome back from the native log. The helpers hide promise plumbing, log formatting,
 * zone shapes and fix timing. run() prints a whole session, while GeofenceModuleTest asserts
 * permission handling, stored preferences, log order and zone tracking.
 */
package com.dorrovio.geofence

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.facebook.react.bridge.*
import com.google.android.gms.location.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

/** The start: plays the host (user, bridge, Play Services, Android); the tests below use its functions. */
@RunWith(RobolectricTestRunner::class)
class GeofenceExample {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    // Granted before startMonitoring, because without it the module rejects with
    // GEOFENCE_PERMISSION_MISSING.
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
    val module = geofenceModule(app)
    println("startMonitoring -> " + call { module.startMonitoring(48.8566, 2.3522, 200.0, it) })
    // Play Services: the device enters the region.
    val geofences = GeofencingClient.registered.values.single()
    // In the stub, -1 means no error, so the receiver logs an ENTER line.
    val event = GeofencingEvent(-1, Geofence.GEOFENCE_TRANSITION_ENTER, geofences).toIntent()
    GeofenceBroadcastReceiver().onReceive(app, event)
    // Two adjacent 0.01-degree squares: terminal_1 spans latitudes 48.85 to 48.86, terminal_2
    // spans 48.86 to 48.87, and both span longitudes 2.35 to 2.36.
    val zones = ReadableArray(square("terminal_1", 48.85, 2.35), square("terminal_2", 48.86, 2.35))
    println("startActiveTracking -> " + call { module.startActiveTracking(zones, it) })
    // startActiveTracking only leaves a start Intent. Robolectric builds the service from it, and
    // startCommand runs onStartCommand, which loads the zones and registers for GPS.
    val service = Robolectric.buildService(ActiveTrackingService::class.java, shadowOf(app).nextStartedService)
      .create().startCommand(0, 1)
    // Android: the device moves north through both zones.
    for (lat in listOf(48.845, 48.855, 48.865, 48.875)) moveTo(app, lat, 2.355)
    println("stopActiveTracking -> " + call { module.stopActiveTracking(it) })
    // Destroying runs onDestroy, which removes the location listener; the stop call above only
    // asks Android to stop the service.
    service.destroy()
    println("stopMonitoring -> " + call { module.stopMonitoring(it) })
    // Newest entry first, with times stripped.
    println("getNativeLogEntries -> " + nativeLog(module))
  }
}

/** Takes GeofenceModule from GeofencePackage by its name, as the bridge does. */
fun geofenceModule(context: Context) = GeofencePackage().createNativeModules(ReactApplicationContext(context))
  .single { it.getName() == "GeofenceModule" } as GeofenceModule

/** Calls a @ReactMethod as JS does; returns the promise's value, or the rejection's code. */
fun call(method: (Promise) -> Unit): Any? {
  // Stays null if the method neither resolves nor rejects by the time the main looper is idle.
  var settled: Any? = null
  method(object : Promise {
    override fun resolve(value: Any?) { settled = value }
    // Only the code is kept, so tests compare rejections as plain strings.
    override fun reject(code: String, throwable: Throwable?) { settled = code }
  })
  // Runs whatever the method posted to the main looper, so a promise settled there is settled
  // before returning.
  shadowOf(Looper.getMainLooper()).idle()
  return settled
}

/** The native log as JS reads it, without the times. */
fun nativeLog(module: GeofenceModule) =
  (call { module.getNativeLogEntries(it) } as ReadableArray).toArrayList().map { "$it".substringAfter("  ") }

/** A zone as JS passes it, 0.01 degrees square from (lat, lng). */
fun square(id: String, lat: Double, lng: Double) = ReadableMap(
  "id" to id,
  "corners" to ReadableArray(
    *listOf(0 to 0, 0 to 1, 1 to 1, 1 to 0)
      .map { ReadableMap("latitude" to lat + it.first / 100.0, "longitude" to lng + it.second / 100.0) }.toTypedArray(),
  ),
)

/** A GPS fix, as Android delivers it after the update interval. */
fun moveTo(context: Context, lat: Double, lng: Double) {
  // Advances the clock by the service's update interval, so successive fixes are one interval
  // apart, as the service requested.
  SystemClock.sleep(ActiveTrackingService.UPDATE_INTERVAL_MS)
  val location = Location(LocationManager.GPS_PROVIDER)
  location.latitude = lat
  location.longitude = lng
  // Stamped with the advanced clock, so the fix is timed at the end of the interval.
  location.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
  // Delivers the fix to the GPS listeners registered at that moment, which is
  // ActiveTrackingService while it is running.
  shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(location)
  // Runs the listener callbacks posted to the main looper, so onLocationChanged has logged before
  // moveTo returns.
  shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(RobolectricTestRunner::class)
class GeofenceModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val module = geofenceModule(app)
  /**
   * The module's own preferences file, so tests can read lat, lng, radius and active directly.
   */
  private val prefs = app.getSharedPreferences(GeofenceModule.PREFS_NAME, Context.MODE_PRIVATE)

  @Test
  fun startAndStopMonitoring() {
    assertEquals("GEOFENCE_PERMISSION_MISSING", call { module.startMonitoring(1.5, 2.5, 150.0, it) })
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
    assertEquals(true, call { module.startMonitoring(1.5, 2.5, 150.0, it) })
    // The values are stored as floats; 1.5, 2.5 and 150 survive the narrowing from double exactly,
    // so the equality holds.
    assertEquals(listOf(1.5f, 2.5f, 150f), listOf("lat", "lng", "radius").map { prefs.getFloat(it, 0f) })
    assertTrue(prefs.getBoolean("active", false))
    // Exactly one PendingIntent holding exactly one geofence, named by the module's constant.
    assertEquals(GeofenceModule.GEOFENCE_ID, GeofencingClient.registered.values.single().single().requestId)
    assertEquals(true, call { module.stopMonitoring(it) })
    assertFalse(prefs.getBoolean("active", true))
    assertTrue(GeofencingClient.registered.isEmpty())
  }

  @Test
  fun getNativeLogEntriesReturnsNewestFirstAtMost300() {
    // Adds 301 entries, one more than the cap, so entry 0 must be dropped and entry 300 must come
    // first.
    repeat(301) { NativeLog.addEntry(app, "entry $it") }
    val entries = nativeLog(module)
    assertEquals(listOf(300, "entry 300", "entry 1"), listOf(entries.size, entries.first(), entries.last()))
  }

  @Test
  fun receiverLogsGeofenceEvents() {
    val geofences = listOf(Geofence(GeofenceModule.GEOFENCE_ID))
    for (transition in listOf(Geofence.GEOFENCE_TRANSITION_ENTER, Geofence.GEOFENCE_TRANSITION_EXIT)) {
      // Both events use -1, the stub's no-error code, so they log ENTER and then EXIT.
      GeofenceBroadcastReceiver().onReceive(app, GeofencingEvent(-1, transition, geofences).toIntent())
    }
    // Error code 1000 with no geofences takes the receiver's early-return branch.
    GeofenceBroadcastReceiver().onReceive(app, GeofencingEvent(1000, -1, null).toIntent())
    // Listed newest first, so the order reverses the calls.
    assertEquals(
      listOf("Geofence error 1000", "Geofence EXIT: airport_dropoff_zone", "Geofence ENTER: airport_dropoff_zone"),
      nativeLog(module),
    )
  }

  @Test
  fun activeTrackingLogsZonesEnteredAndLeftUntilStopped() {
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
    // A null entry is skipped; a zone without corners is stored with none and holds no point.
    val zones = ReadableArray(null, ReadableMap("id" to "c"), square("a", 1.0, 1.0), square("b", 1.01, 1.0))
    assertEquals(true, call { module.startActiveTracking(zones, it) })
    val tracking = ActiveTrackingService::class.java
    val started = shadowOf(app).nextStartedService
    assertEquals(tracking.name, started.component?.className)
    val service = Robolectric.buildService(tracking, started).create().startCommand(0, 1)
    // onStartCommand must have put the service in the foreground with a notification.
    assertTrue(shadowOf(service.get()).lastForegroundNotification != null)
    // 0.995 is south of both zones, 1.005 is in a, 1.015 is in b and 1.025 is north of both. This
    // yields Entered a, Left a, Entered b and Left b, asserted below newest first.
    for (lat in listOf(0.995, 1.005, 1.015, 1.025)) moveTo(app, lat, 1.005)
    assertEquals(true, call { module.stopActiveTracking(it) })
    assertEquals(tracking.name, shadowOf(app).nextStoppedService.component?.className)
    service.destroy()
    // The listener is gone after destroy, so this fix back inside zone a adds no entry.
    moveTo(app, 1.005, 1.005)
    assertEquals(listOf("Left zone b", "Entered zone b", "Left zone a", "Entered zone a"), nativeLog(module))
  }

  @Test
  fun zoneContainsFollowsTheCornersInOrder() {
    // A U open to the north: the notch between its arms lies outside.
    val u = listOf(0 to 0, 0 to 3, 3 to 3, 3 to 2, 1 to 2, 1 to 1, 3 to 1, 3 to 0)
    val zone = Zone("u", u.map { doubleArrayOf(it.first.toDouble(), it.second.toDouble()) })
    // (0.5, 1.5) lies in the U's base, (5, 5) beyond its bounding box, and (2, 1.5) in the notch
    // between the arms; a bounding-box test would count that last point as inside.
    assertEquals(listOf(true, false, false), listOf(zone.contains(0.5, 1.5), zone.contains(5.0, 5.0), zone.contains(2.0, 1.5)))
  }
}
