// Stand-in for the PackageList that React Native's autolinking generates at build time: the Expo
// package with this app's three native modules.
package com.facebook.react

import android.app.Application
import expo.modules.ExpoModulesPackage
import fr.selmelix.alerts.SelmelixAlertsModule
import fr.selmelix.argon2.SelmelixArgon2Module
import fr.selmelix.device.SelmelixDeviceModule

class PackageList(application: Application) {
  val packages: List<ReactPackage> =
    listOf(
      ExpoModulesPackage(
        listOf(SelmelixAlertsModule::class.java, SelmelixArgon2Module::class.java, SelmelixDeviceModule::class.java)
      )
    )
}
