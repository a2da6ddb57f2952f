package fr.selmelix.example

import android.app.Notification
import android.app.NotificationManager
import fr.selmelix.alerts.SelmelixWatchService
import fr.selmelix.app.MainActivity
import fr.selmelix.app.MainApplication
import fr.selmelix.server.SelmelixServer
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock

/**
 * Example, not a test (Surefire's default run leaves this name out): Robolectric launches the app
 * from its manifest as Android would, and this plays the JavaScript side, calling the native modules
 * by name with positional arguments through the stand-in React Native/Expo runtime. It runs against
 * the Selmelix server stand-in with a ringing call and prints each result and the notifications.
 */
@RunWith(RobolectricTestRunner::class)
class JsSideExample {
  private val app = RuntimeEnvironment.getApplication() as MainApplication

  private fun js(module: String, function: String, vararg args: Any?): Any? =
    app.reactHost.callFunction(module, function, *args).also {
      println("$module.$function(${args.joinToString { a -> if (a is ByteArray) "<${a.size} bytes>" else "$a" }}) -> $it")
    }

  private fun idleWatch() =
    ShadowLooper.getAllLoopers().filter { it.thread.name == "selmelix-watch" && it.thread.isAlive }.forEach { shadowOf(it).idle() }

  @Test
  fun run() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    println("Android started ${app.javaClass.simpleName}, then ${activity.javaClass.simpleName} showing \"${app.reactHost.startedComponent}\"")

    // Robolectric's clock starts near 0 ms; a device's wall clock is far past the first 45 s.
    ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
    SelmelixServer("demo-token").use { server ->
      server.ring("42")
      js("SelmelixAlerts", "start", server.url, "demo-token", "org-1", "1.0.0", true, true)
      // Android starts the service the module asked for; its first poll rings and primes the news.
      val service = Robolectric.buildService(SelmelixWatchService::class.java, shadowOf(app).nextStartedService)
        .create().startCommand(0, 1)
      idleWatch()
      server.addNotification("n1", "Rendez-vous confirmé", "Jeudi à 10 h avec l'assistance.")
      server.addNotification("n2", "Facture disponible", "Votre facture de décembre est prête.")
      repeat(16) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
        idleWatch()
      }
      println("Notifications shown after 48 s:")
      shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
        println("  [${it.channelId}] ${it.extras.getString(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
      }
      js("SelmelixAlerts", "status")
      js("SelmelixAlerts", "stop")
      service.destroy()
    }
    js("SelmelixArgon2", "argon2id", "password".toByteArray(), "somesaltvalue".toByteArray(), 64, 2, 1, 32)
    js("SelmelixDevice", "snapshot")
    js("SelmelixDevice", "networkFlags")
  }
}
