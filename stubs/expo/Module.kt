/*
 * Stand-in for the Expo modules host (expo-modules-core), which is not served as a library that
 * runs here: only what DadarAvailabilityModule uses, and call, which runs a function by name with
 * its arguments as the JavaScript bridge would.
 */
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?, val currentActivity: Activity? = null)

class ModuleDefinitionData {
  val functions = mutableMapOf<String, (Map<String, Any?>) -> Any?>()
  var name = ""

  fun Name(name: String) {
    this.name = name
  }

  fun AsyncFunction(name: String, body: (Map<String, Any?>) -> Any?) {
    functions[name] = body
  }
}

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun call(name: String, arguments: Map<String, Any?> = emptyMap()): Any? =
      definition().functions.getValue(name)(arguments)
}
