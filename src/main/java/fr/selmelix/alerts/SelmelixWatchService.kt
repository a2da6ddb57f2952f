/*
 * Runs a foreground service that repeats a polling tick on its own handler thread for as long as a
 * stored config exists. Each tick refreshes the space unless the mode is "client", checks for a
 * ringing call when ringing is enabled, shows or clears the call notification, and posts any fresh
 * news. The tick then reposts itself, at 3 s while a call rings, at 6 s otherwise, and with a
 * growing delay after failures. The fields failures, lastNews and shownCall carry state from one
 * tick to the next.
 */
package fr.selmelix.alerts

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Foreground service that keeps polling for incoming calls and news while the app is closed.
 */
class SelmelixWatchService : Service() {
  companion object {
    fun start(ctx: Context) {
      // With no stored config no service is started, and any exception from starting it is
      // ignored.
      if (Watch.config(ctx) == null) return
      try {
        ContextCompat.startForegroundService(ctx, Intent(ctx, SelmelixWatchService::class.java))
      } catch (_: Exception) {}
    }

    fun stop(ctx: Context) {
      ctx.stopService(Intent(ctx, SelmelixWatchService::class.java))
    }
  }

  private lateinit var handler: Handler
  private lateinit var thread: HandlerThread
  /**
   * Counts consecutive failed ticks for the backoff and is reset to 0 after a successful tick.
   */
  private var failures = 0
  /**
   * Time of the last news poll, where 0 makes the next tick poll.
   */
  private var lastNews = 0L
  private var shownCall: String? = null // id currently ringing
  private val tick: Runnable = object : Runnable {
    override fun run() {
      val cfg = Watch.config(this@SelmelixWatchService)
      if (cfg == null) {
        stopSelf()
        return
      }
      var nextIn = 6000L
      try {
        if (cfg.mode != "client") Watch.refreshSpace(cfg)
        val call = if (cfg.ring) Watch.ringing(cfg) else null
        val declined = Watch.prefs(this@SelmelixWatchService).getString("declined", null)
        // A call whose id was stored as declined is treated like no call, so its notification is
        // cleared and polling returns to 6 s.
        if (call != null && call.id != declined) {
          nextIn = 3000L
          // Comparing with shownCall posts the call notification once per call id rather than on
          // every 3 s tick.
          if (shownCall != call.id) {
            Watch.showCall(this@SelmelixWatchService, cfg, call)
            shownCall = call.id
          }
        } else {
          if (shownCall != null) {
            Watch.clearCall(this@SelmelixWatchService)
            shownCall = null
          }
          nextIn = 6000L
        }
        // Client-mode news polling stays sparse.
        val now = System.currentTimeMillis()
        // Other modes fetch news on every tick, but client mode does so at most once per 45 s:
        // after a poll at t=0, the ticks at 6 to 42 s skip it and the first tick after 45 s polls
        // again.
        if (cfg.mode != "client" || now - lastNews > 45_000) {
          lastNews = now
          for (n in Watch.freshNews(this@SelmelixWatchService, cfg)) {
            Watch.showNews(this@SelmelixWatchService, cfg, n)
          }
        }
        failures = 0
      } catch (e: Watch.Unauthorized) {
        Watch.showLogin(this@SelmelixWatchService, cfg)
        Watch.disable(this@SelmelixWatchService)
        stopSelf()
        return
      } catch (e: Exception) {
        failures++
        nextIn = (6000L * failures).coerceAtMost(60_000L)
      }
      handler.postDelayed(this, nextIn)
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    Watch.channels(this)
    // The special-use foreground service type only exists from API 34 on.
    val type =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
      } else {
        0
      }
    // The service is moved to the foreground in onCreate, so this happens before the first tick
    // runs.
    ServiceCompat.startForeground(
      this,
      Watch.ID_WATCH,
      Watch.watchNotification(this, Watch.config(this)),
      type,
    )
    // Ticks run on this background thread, and the handler has to exist before onStartCommand
    // posts to it.
    thread = HandlerThread("selmelix-watch")
    thread.start()
    handler = Handler(thread.looper)
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (Watch.config(this) == null) {
      stopSelf()
      return START_NOT_STICKY
    }
    // Resetting lastNews makes the first tick after a start fetch news even in client mode.
    lastNews = 0L
    // Dropping pending ticks first keeps a single polling loop when the service is started again,
    // also on the handler thread, where a tick that was running has reposted itself by then.
    handler.removeCallbacksAndMessages(null)
    handler.post {
      handler.removeCallbacks(tick)
      tick.run()
    }
    return START_STICKY
  }

  override fun onDestroy() {
    handler.removeCallbacksAndMessages(null)
    thread.quitSafely()
    super.onDestroy()
  }
}
