// Stand-in for React Native's package and native module types, as the stand-in host uses them.
package com.facebook.react

import android.content.Context

interface ReactPackage {
  fun createNativeModules(context: Context): List<NativeModule>
}

interface NativeModule {
  val name: String

  fun call(function: String, args: List<Any?>): Any?
}
