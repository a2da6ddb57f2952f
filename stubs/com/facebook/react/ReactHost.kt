// Stand-in for React Native's ReactHost. There is no JavaScript engine: the host keeps the packages,
// notes the component an activity starts, and plays the JavaScript side's calls to native modules.
package com.facebook.react

import android.content.Context

class ReactHost(private val context: Context, val packages: List<ReactPackage>) {
  /** The component that the last activity started, as AppRegistry would run it. */
  var startedComponent: String? = null
    private set

  private val modules by lazy {
    packages.flatMap { it.createNativeModules(context) }.associateBy { it.name }
  }

  fun startSurface(componentName: String) {
    startedComponent = componentName
  }

  /** What `NativeModules[module][function](...args)` does in JavaScript: positional arguments. */
  fun callFunction(module: String, function: String, vararg args: Any?): Any? =
    (modules[module] ?: throw IllegalArgumentException("No native module $module"))
      .call(function, args.toList())
}
