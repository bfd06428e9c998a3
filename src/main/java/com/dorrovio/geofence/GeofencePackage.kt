/*
 * Hands React Native a new GeofenceModule for the given application context when the host app
 * builds its module list.
 */
package com.dorrovio.geofence

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** Registers [GeofenceModule] with React Native; the app lists this package. */
class GeofencePackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(GeofenceModule(reactContext))
}
