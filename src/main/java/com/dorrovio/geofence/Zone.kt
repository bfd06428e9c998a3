package com.dorrovio.geofence

/** A zone with an id and its corner points. */
internal data class Zone(val id: String, val corners: List<DoubleArray>)
