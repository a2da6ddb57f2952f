package fr.selmelix.device

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class SelmelixDeviceModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("SelmelixDevice")

    AsyncFunction("snapshot") {
      // Throwing fails the whole call rather than returning a partial snapshot.
      val context = appContext.reactContext ?: throw IllegalStateException("Contexte indisponible")
      val values = mutableMapOf<String, Any?>(
        "securityPatch" to Build.VERSION.SECURITY_PATCH.takeIf { it.isNotBlank() },
      )

      // Receiver null : lecture du broadcast batterie sticky, sans abonnement
      // ni permission.
      val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
      // Santé absente ou inconnue → null : on n'invente pas un "good".
      battery?.let {
        values["batteryHealth"] = when (it.getIntExtra(BatteryManager.EXTRA_HEALTH, -1)) {
          BatteryManager.BATTERY_HEALTH_GOOD -> "good"
          BatteryManager.BATTERY_HEALTH_OVERHEAT -> "overheat"
          BatteryManager.BATTERY_HEALTH_DEAD -> "dead"
          BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> "overvoltage"
          BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> "failure"
          BatteryManager.BATTERY_HEALTH_COLD -> "cold"
          else -> null
        }
        // EXTRA_TEMPERATURE, en dixièmes de °C — le getIntExtra par défaut DOIT être
        // distinct de 0, sinon une batterie à 0,0 °C serait confondue avec « absent »
        val rawTemp = it.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
        // Dividing by 10.0 keeps the tenth, so a raw 253 gives 25.3 °C, where integer division
        // would give 25.
        values["batteryTemperature"] =
          if (rawTemp == Int.MIN_VALUE) null else rawTemp / 10.0
        // CYCLE_COUNT (API 34+). On valide > 0 : un compteur nul ou négatif
        // (ou un extra absent) → null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
          val cycles = it.getIntExtra(BatteryManager.EXTRA_CYCLE_COUNT, -1)
          values["batteryCycles"] = if (cycles > 0) cycles else null
        }
      }

      // Options développeur et débogage USB — Settings.Global, lisible sans
      // permission. Réglage absent = valeur 0 → false explicite, jamais null.
      val contentResolver = context.contentResolver
      values["developerOptions"] =
        Settings.Global.getInt(contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1
      values["usbDebugging"] =
        Settings.Global.getInt(contentResolver, Settings.Global.ADB_ENABLED, 0) == 1

      // The safe cast skips the memory keys if the service is missing, instead of throwing.
      val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
      if (activityManager != null) {
        // « Mémoire faible », prise telle que le système l'annonce
        // (MemoryInfo.lowMemory) — on ne redéfinit pas le seuil nous-mêmes
        val info = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(info)
        // Double holds byte counts exactly up to 2^53, far beyond any device's memory, so the
        // conversion loses nothing.
        values["memoryAvailableBytes"] = info.availMem.toDouble()
        values["memoryLow"] = info.lowMemory
      }
      val connectivity =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
      if (connectivity != null) {
        // With no active network or no capabilities, vpn and wifiSecurity stay absent rather than
        // false.
        val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
        if (capabilities != null) {
          values["vpn"] = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)

          // Type de sécurité du Wi-Fi (API 31+), lu dans le WifiInfo porté
          // par le TransportInfo du réseau actif.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The cast yields null on any non-Wi-Fi transport, so wifiSecurity is only set on
            // Wi-Fi.
            val wifiInfo = capabilities.transportInfo as? WifiInfo
            if (wifiInfo != null) {
              values["wifiSecurity"] = when (wifiInfo.currentSecurityType) {
                WifiInfo.SECURITY_TYPE_OPEN -> "open"
                WifiInfo.SECURITY_TYPE_WEP -> "wep"
                WifiInfo.SECURITY_TYPE_UNKNOWN -> null
                // Tout ce qui n'est ni ouvert, ni WEP, ni inconnu est chiffré
                else -> "secure"
              }
            }
          }
        }
      }

      // Keys behave two ways: a source that could not be read leaves its keys absent, while a
      // source that was read but gave no usable value stores an explicit null.
      values
    }

    AsyncFunction("networkFlags") { ->
      emptyMap<String, Any?>()
    }
  }
}
