/*
 * Exposes an Expo module that lets JavaScript start and stop a background watch service and check
 * or open the Android settings its alerts depend on. Start saves the config through Watch before
 * launching the service, and stop disables it before stopping the service.
 */
package fr.selmelix.alerts

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class SelmelixAlertsModule : Module() {
  /**
   * The getter reads reactContext on every access, so any function throws while no React context
   * is attached.
   */
  private val ctx get() = appContext.reactContext ?: throw IllegalStateException("Contexte indisponible")

  override fun definition() = ModuleDefinition {
    Name("SelmelixAlerts")

    // Lance le service de veille & d'alerte avec la config.
    Function("start") { apiUrl: String, token: String, organizationId: String?, version: String, ring: Boolean, notify: Boolean ->
      Watch.save(ctx, Watch.Config("client", apiUrl, token, organizationId, null, version, "Selmelix", ring, notify))
      SelmelixWatchService.start(ctx)
    }
    Function("stop") {
      Watch.disable(ctx)
      SelmelixWatchService.stop(ctx)
    }
    Function("clearCall") { Watch.clearCall(ctx) }
    Function("status") {
      val nm = ctx.getSystemService(NotificationManager::class.java)
      val pm = ctx.getSystemService(PowerManager::class.java)
      // "running" only reports whether Watch.config returns a saved config, not whether the
      // service is alive; below Android 14 full-screen permission is reported as true.
      mapOf("running" to (Watch.config(ctx) != null),
            "fullScreen" to (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) nm.canUseFullScreenIntent() else true),
            "battery" to pm.isIgnoringBatteryOptimizations(ctx.packageName))
    }
    // Below Android 14 this does nothing.
    Function("openFullScreenSettings") {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ctx.startActivity(
        Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:" + ctx.packageName))
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
    Function("openBatterySettings") {
      // NEW_TASK is needed because the context may not be an Activity.
      val asked = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + ctx.packageName))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      // Repli sur la liste générale si la demande directe n'est pas disponible.
      try { ctx.startActivity(asked) } catch (_: Exception) {
        ctx.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      }
    }
  }
}
