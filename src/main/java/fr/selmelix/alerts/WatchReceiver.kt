/*
 * Handles three broadcasts. Boot completion and a package replacement restart the watch service.
 * The decline action stores the call id so the watch loop ignores that call, and it clears the
 * call notification. In client mode it also sends the decline to the server on a background
 * thread.
 */
package fr.selmelix.alerts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.json.JSONObject

/** Boot/update restarts the guard; the notification's "Decline" action lands here. */
class WatchReceiver : BroadcastReceiver() {
  override fun onReceive(ctx: Context, intent: Intent) {
    when (intent.action) {
      Intent.ACTION_BOOT_COMPLETED,
      Intent.ACTION_MY_PACKAGE_REPLACED -> SelmelixWatchService.start(ctx)
      Watch.ACTION_DECLINE -> {
        val id = intent.getStringExtra("id") ?: return
        Watch.prefs(ctx).edit().putString("declined", id).apply()
        Watch.clearCall(ctx)
        val cfg = Watch.config(ctx) ?: return
        if (cfg.mode == "client") {
          // goAsync keeps the broadcast alive while the request runs, and finish in the finally
          // block releases it whether the request succeeds or fails.
          val pending = goAsync()
          Thread {
              try {
                Watch.post(cfg, "/api/desktop/v1/client/calls/$id", JSONObject().put("action", "decline"))
              } catch (_: Exception) {
              } finally {
                pending.finish()
              }
            }
            .start()
        }
      }
    }
  }
}
