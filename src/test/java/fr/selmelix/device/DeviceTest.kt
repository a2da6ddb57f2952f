/*
 * Calls the SelmelixDevice module's snapshot and networkFlags after setting battery, settings,
 * memory and network state through Robolectric's shadows, then compares the returned maps. One
 * test covers values that are read and converted; the other shows which keys are left out when a
 * source gives nothing and which map to null when its value is unusable.
 */
package fr.selmelix.device

import android.app.ActivityManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import fr.selmelix.app.MainApplication
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
  private val app get() = RuntimeEnvironment.getApplication() as MainApplication

  @Suppress("UNCHECKED_CAST")
  private fun js(function: String) = app.reactHost.callFunction("SelmelixDevice", function) as Map<String, Any?>

  /**
   * A sticky ACTION_BATTERY_CHANGED intent, as the system keeps it, with health and cycle count;
   * temperature is added only where a test needs it.
   */
  private fun battery(health: Int, cycles: Int) =
    Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_HEALTH, health).putExtra(BatteryManager.EXTRA_CYCLE_COUNT, cycles)

  /**
   * Sets the active network's capabilities: the given transports and, if security is not null,
   * Wi-Fi info with that security type.
   */
  private fun network(security: Int?, vararg transports: Int) {
    val capabilities = ShadowNetworkCapabilities.newInstance()
    transports.forEach { shadowOf(capabilities).addTransportType(it) }
    security?.let { shadowOf(capabilities).setTransportInfo(WifiInfo.Builder().setCurrentSecurityType(it).build()) }
    val connectivity = app.getSystemService(ConnectivityManager::class.java)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
  }

  @Test
  fun snapshotReadsBatterySettingsMemoryAndNetwork() {
    app.sendStickyBroadcast(battery(BatteryManager.BATTERY_HEALTH_OVERHEAT, 312).putExtra(BatteryManager.EXTRA_TEMPERATURE, 253))
    Settings.Global.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
    Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 1)
    shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(
      ActivityManager.MemoryInfo().apply { availMem = 3_000_000_000L; lowMemory = true })
    network(WifiInfo.SECURITY_TYPE_PSK, NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_VPN)

    // Conversions expected: 253 tenths of a degree gives 25.3, 3 000 000 000 bytes come back as
    // the double 3.0e9, PSK reads as secure, a VPN transport sets vpn, and a blank security patch
    // gives null.
    assertEquals(
      mapOf(
        "securityPatch" to Build.VERSION.SECURITY_PATCH.takeIf { it.isNotBlank() },
        "batteryHealth" to "overheat", "batteryTemperature" to 25.3, "batteryCycles" to 312,
        "developerOptions" to true, "usbDebugging" to true,
        "memoryAvailableBytes" to 3.0e9, "memoryLow" to true,
        "vpn" to true, "wifiSecurity" to "secure",
      ),
      js("snapshot"),
    )
    assertEquals(emptyMap<String, Any?>(), js("networkFlags"))
  }

  @Test
  fun unreadSourcesLeaveTheirKeysAbsentAndUnusableValuesGiveNull() {
    // No battery broadcast and a network with no transport or Wi-Fi info: those keys are absent,
    // while the boolean flags read false.
    network(null)
    val unread = js("snapshot")
    assertEquals(false, unread["developerOptions"])
    assertEquals(false, unread["vpn"])
    for (key in listOf("batteryHealth", "batteryTemperature", "batteryCycles", "wifiSecurity")) {
      assertEquals(key, false, key in unread)
    }

    // Unknown health, 0 cycles, no temperature extra and Wi-Fi of unknown security type: each key
    // is present but null.
    app.sendStickyBroadcast(battery(BatteryManager.BATTERY_HEALTH_UNKNOWN, 0))
    network(WifiInfo.SECURITY_TYPE_UNKNOWN, NetworkCapabilities.TRANSPORT_WIFI)
    val unusable = js("snapshot")
    for (key in listOf("batteryHealth", "batteryTemperature", "batteryCycles", "wifiSecurity")) {
      assertEquals(key, true, key in unusable)
      assertEquals(key, null, unusable[key])
    }
  }
}
