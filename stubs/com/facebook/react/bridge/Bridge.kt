// Stand-in for React Native's bridge, the host that calls native modules from JS (its real classes need
// native libraries); JS arrays and objects are lists and maps here.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

class ReactApplicationContext(base: Context) : ContextWrapper(base)

interface NativeModule {
  fun getName(): String
}

abstract class ReactContextBaseJavaModule(protected val reactApplicationContext: ReactApplicationContext) :
  NativeModule

annotation class ReactMethod

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, throwable: Throwable?)
}

open class ReadableArray(vararg values: Any?) {
  protected val values = values.toMutableList()

  fun size() = values.size

  /**
   * toArrayList below returns elements as they are, nested maps included; React Native's converts
   * nested maps and arrays to HashMaps and ArrayLists.
   */
  fun getMap(index: Int) = values[index] as ReadableMap?

  fun toArrayList() = ArrayList(values)
}

class WritableArray : ReadableArray() {
  fun pushString(value: String?) {
    values.add(value)
  }
}

class ReadableMap(vararg entries: Pair<String, Any?>) {
  private val entries = mapOf(*entries)

  fun getString(name: String) = entries[name] as String?

  fun getDouble(name: String) = entries[name] as Double

  fun getArray(name: String) = entries[name] as ReadableArray?
}

object Arguments {
  fun createArray() = WritableArray()
}
