// Stand-in for React Native's new-architecture entry point: the release level and the Fabric flag.
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE

  var fabricEnabled: Boolean = false
    private set

  /** The release level of the last load, or null before React Native is loaded. */
  var loadedReleaseLevel: ReleaseLevel? = null
    private set

  fun load() {
    loadedReleaseLevel = releaseLevel
    fabricEnabled = true
  }
}
