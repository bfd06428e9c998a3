package com.dorrovio.geofence

/** A zone with an id and its corner points. */
internal data class Zone(val id: String, val corners: List<DoubleArray>) {
  /** Whether the point lies in the polygon of the corners in order (a ray from it crosses an odd number of edges). */
  fun contains(lat: Double, lng: Double): Boolean {
    var inside = false
    var previous = corners.lastIndex
    for (i in corners.indices) {
      val (latA, lngA) = corners[i]
      val (latB, lngB) = corners[previous]
      if ((lngA > lng) != (lngB > lng) && lat < (latB - latA) * (lng - lngA) / (lngB - lngA) + latA) {
        inside = !inside
      }
      previous = i
    }
    return inside
  }
}
