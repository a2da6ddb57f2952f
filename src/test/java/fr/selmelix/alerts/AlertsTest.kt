/*
 * Drives the alert watch end to end under Robolectric. Tests call the SelmelixAlerts module as
 * JavaScript would, run the SelmelixWatchService that start() asked Android for, and move
 * Robolectric's clock so the watch thread's scheduled polls run against a local SelmelixServer.
 * Polls sit on the looper of a thread named selmelix-watch, so the helpers find that looper by
 * name to run its due tasks, read when the next poll is due or count queued polls. Assertions then
 * read the posted notifications, the saved Watch config and preferences, and what the server
 * recorded. The service controller and the server are released after each test.
 */
package fr.selmelix.alerts

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import fr.selmelix.app.MainApplication
import fr.selmelix.server.SelmelixServer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class AlertsTest {
  /**
   * The token the server accepts; start() sends it by default, and a different one, as "périmé"
   * below, makes the watch ask to log in again.
   */
  private val server = SelmelixServer("jeton")
  /**
   * Set only by runService, so tearDown destroys a service just in the tests that ran one.
   */
  private var service: ServiceController<SelmelixWatchService>? = null
  private val app get() = RuntimeEnvironment.getApplication() as MainApplication
  private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

  @After
  fun tearDown() {
    service?.destroy()
    server.close()
  }

  /** The JavaScript side's call: SelmelixAlerts[function](...args). */
  private fun js(function: String, vararg args: Any?) = app.reactHost.callFunction("SelmelixAlerts", function, *args)

  /**
   * Arguments are positional as the module reads them: URL, token, space, a version and two flags,
   * the last of which the news test clears to stop news notifications.
   */
  private fun start(token: String = "jeton", notify: Boolean = true, url: String = server.url + "/") =
    js("start", url, token, "org-1", "1.0", true, notify)

  /** Android's part: runs the service that start() asked for. */
  private fun runService(): SelmelixWatchService {
    // start() only asks Android for the service, and Robolectric records that intent instead of
    // running it, so it is taken here and run by hand.
    val intent = shadowOf(app).nextStartedService
    assertEquals(SelmelixWatchService::class.java.name, intent.component!!.className)
    // startCommand with start id 1 begins the watch; idleWatch then runs the first poll, so
    // callers see its result at once.
    service = Robolectric.buildService(SelmelixWatchService::class.java, intent).create().startCommand(0, 1)
    idleWatch()
    return service!!.get()
  }

  /**
   * Only live threads count, so a finished watch thread is ignored; the helpers below use
   * single(), which fails unless exactly one remains.
   */
  private fun watchLoopers() = ShadowLooper.getAllLoopers().filter { it.thread.name == "selmelix-watch" && it.thread.isAlive }

  private fun idleWatch() = watchLoopers().forEach { shadowOf(it).idle() }

  /**
   * Advances the uptime clock, then runs every watch task that has come due, as if that much time
   * had passed on a device.
   */
  private fun pass(seconds: Long) {
    ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))
    idleWatch()
  }

  /** Milliseconds until the watch service polls again. */
  private fun nextPollIn(): Long {
    val looper: Looper = watchLoopers().single()
    // The looper's next task is the poll, so its due time minus now is the delay: 3000 just after
    // a poll that saw a ringing call, 6000 when nothing rings or after a first network failure.
    return shadowOf(looper).nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()
  }

  /** Polls waiting in the watch service's queue: more than one means more than one polling loop. */
  private fun pendingPolls(): Int {
    val queue = mutableListOf<String>()
    // dump prints the queue one message per line and a queued poll's line names
    // SelmelixWatchService, so counting those lines counts polls.
    watchLoopers().single().dump({ queue.add(it) }, "")
    return queue.count { "SelmelixWatchService" in it }
  }

  /** Waits up to 5 s for what another thread does. */
  private fun waitFor(done: () -> Boolean) {
    val until = System.nanoTime() + 5_000_000_000
    // Gives up after 5 s even if done() stays false, so the assertion that follows reports the
    // failure instead of hanging.
    while (!done() && System.nanoTime() < until) Thread.sleep(20)
  }

  private fun call() = notifications.getNotification(Watch.ID_CALL)

  private fun newsTitles() =
    notifications.allNotifications.filter { it.channelId == Watch.CH_NEWS }.map { it.extras.getString(Notification.EXTRA_TITLE) }

  @Test
  fun startSavesTheConfigAndTheServiceWatchesInTheForeground() {
    start()
    val config = Watch.config(app)!!
    // start got server.url plus a slash and the saved base has none; org-1 lands in the space
    // field, while "client" and "Selmelix" are not arguments of start and come from the module.
    assertEquals(Watch.Config("client", server.url, "jeton", "org-1", null, "1.0", "Selmelix", true, true), config)

    val watching = runService()
    assertEquals(Watch.ID_WATCH, shadowOf(watching).lastForegroundNotificationId)
    assertEquals(Watch.CH_WATCH, shadowOf(watching).lastForegroundNotification.channelId)
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, watching.foregroundServiceType)
  }

  @Test
  fun ringingCallShowsOneCallNotificationUntilItStopsRinging() {
    server.ring("c1")
    start()
    runService()
    val ringing = call()!!
    assertEquals(Notification.CATEGORY_CALL, ringing.category)
    assertEquals(Notification.CallStyle.CALL_TYPE_INCOMING, ringing.extras.getInt(Notification.EXTRA_CALL_TYPE))
    assertNotNull(ringing.fullScreenIntent)
    assertTrue(app.getSystemService(NotificationManager::class.java).getNotificationChannel(Watch.CH_CALLS).vibrationPattern.isNotEmpty())
    // While a call rings the next poll is due in 3 s, half the 6 s used once nothing rings, as the
    // end of this test checks.
    assertEquals(3000, nextPollIn())

    // Shown once per call id: a notification gone while the same call rings is not posted again.
    Watch.clearCall(app)
    pass(3)
    assertNull(call())

    // A new call id is shown again even though the earlier notification was cleared by hand.
    server.ring("c2")
    pass(3)
    assertNotNull(call())
    server.hangUp()
    pass(3)
    assertNull(call())
    assertEquals(6000, nextPollIn())
  }

  @Test
  fun startingAgainWhileAPollWaitsOnTheServerKeepsOnePollingLoop() {
    start()
    runService()
    val watch = watchLoopers().single().thread
    synchronized(server) {
      // The server holds its answer, so the next poll is still in its network call when start runs again.
      ShadowSystemClock.advanceBy(Duration.ofSeconds(6))
      // idleWatch runs on its own thread because the poll blocks in its network call until this
      // block exits, and this thread must meanwhile send the second start command.
      Thread { idleWatch() }.start()
      // Waits until the watch thread is inside Watch.get, so the second start lands while that
      // poll is under way, neither before nor after it.
      waitFor { watch.stackTrace.any { it.className == Watch::class.java.name && it.methodName == "get" } }
      // A second onStartCommand, as when start() is called again while the service runs.
      service!!.startCommand(0, 2)
    }
    // Once the lock is released the stalled poll finishes; exactly one poll may then be queued.
    idleWatch()
    assertEquals(1, pendingPolls())
  }

  @Test
  fun declineFromTheCallNotificationTellsTheServerAndKeepsThatCallHidden() {
    server.ring("c1")
    start()
    runService()
    val decline = call()!!.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java)!!
    decline.send()
    // The decline action is handled on the main looper, hence the idle; its server call completes
    // on another thread, hence waitFor below.
    shadowOf(Looper.getMainLooper()).idle()

    assertEquals("c1", Watch.prefs(app).getString("declined", null))
    assertNull(call())
    waitFor { server.declinedCalls().isNotEmpty() }
    assertEquals(listOf("c1"), server.declinedCalls())

    // 6 s is the interval when nothing rings, so each pass runs one poll; the declined id stays
    // hidden when it rings again, a different id shows.
    server.ring("c1")
    pass(6)
    assertNull(call())
    server.ring("c2")
    pass(6)
    assertNotNull(call())
  }

  @Test
  fun unreadNewsIsPostedAfterThePrimingPollAtMostFourAtOnce() {
    server.addNotification("n0", "Ancienne", "déjà là")
    start()
    runService()
    // n0 was already there at the priming poll, so even 46 s later it is not posted.
    pass(46)
    assertEquals(emptyList<String>(), newsTitles())

    server.addNotification("lu", "Lue", "", readAt = "2026-12-01T10:00:00Z")
    for (i in 1..5) server.addNotification("n$i", "Nouvelle $i", "texte $i")
    // 6 s later the new items are not yet posted but 40 s more brings them, so news is fetched
    // less often than calls; the read item and the fifth unread one are left out, and titles are
    // sorted since posting order is not checked.
    pass(6)
    assertEquals(emptyList<String>(), newsTitles())
    pass(40)
    assertEquals(listOf("Nouvelle 1", "Nouvelle 2", "Nouvelle 3", "Nouvelle 4"), newsTitles().sortedBy { it })

    // start again with notify false; the running service takes the new setting, so n9 is not
    // posted within 46 s.
    start(notify = false, url = server.url)
    server.addNotification("n9", "Nouvelle 9", "")
    pass(46)
    assertFalse("Nouvelle 9" in newsTitles())
  }

  @Test
  fun lostAuthorisationAsksToReconnectDisablesTheConfigAndStops() {
    // The server accepts only "jeton", so the first poll with this token fails authorisation.
    start(token = "périmé")
    val watching = runService()
    assertNotNull(notifications.getNotification(Watch.ID_LOGIN))
    assertNull(Watch.config(app))
    assertTrue(shadowOf(watching).isStoppedBySelf)
  }

  @Test
  fun networkFailuresBackOffSixSecondsAFailureUpToAMinute() {
    // The closed server's address refuses connections, so every poll fails.
    val unreachable = server.url
    server.close()
    start(url = unreachable)
    runService()
    // Each failure adds 6 s: 6000 after the first, 12000 after the second; nine more polls make
    // eleven failures, 66 s, capped at 60000.
    assertEquals(6000, nextPollIn())
    pass(6)
    assertEquals(12000, nextPollIn())
    // Each step jumps exactly to the next poll's due time, whatever the current delay.
    repeat(9) { ShadowSystemClock.advanceBy(Duration.ofMillis(nextPollIn())); idleWatch() }
    assertEquals(60000, nextPollIn())
  }

  @Test
  fun stopClearCallStatusAndTheSettingsScreens() {
    start()
    val config = Watch.config(app)!!
    // A ringing call built by hand, so the call notification is shown without a server.
    val ringing = Watch.Ringing("c1", "Selmelix vous appelle", "", "/appel?id=c1")
    Watch.showCall(app, config, ringing)
    js("clearCall")
    assertNull(call())

    // fullScreen is expected to mirror NotificationManager.canUseFullScreenIntent, and battery the
    // optimisation exemption set here.
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    val fullScreen = app.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()
    assertEquals(mapOf("running" to true, "fullScreen" to fullScreen, "battery" to true), js("status"))

    Watch.showCall(app, config, ringing)
    js("stop")
    assertNull(call())
    assertNull(Watch.config(app))
    // stop removes the saved token as well as the config.
    assertNull(Watch.prefs(app).getString("token", null))
    assertEquals(SelmelixWatchService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    assertEquals(false, (js("status") as Map<*, *>)["running"])

    js("openFullScreenSettings")
    val settings = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, settings.action)
    // The settings screen targets this app through a package: URI.
    assertEquals("package:fr.selmelix.app", settings.dataString)

    js("openBatterySettings")
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).nextStartedActivity.action)
    // Where the direct request has no screen, the general list opens.
    shadowOf(app).checkActivities(true)
    // checkActivities(true) makes startActivity throw when no activity resolves the intent, so the
    // direct request now fails and only the general list, registered here, can open.
    shadowOf(app.packageManager).addResolveInfoForIntent(
      Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), ResolveInfo().apply {
        activityInfo = ActivityInfo().apply { packageName = "android"; name = "Settings" }
      })
    js("openBatterySettings")
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
  }

  @Test
  fun bootRestartsTheWatchOnlyWhenConfigured() {
    // With no saved config the boot broadcast, delivered on the main looper, starts nothing.
    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    shadowOf(Looper.getMainLooper()).idle()
    assertNull(shadowOf(app).nextStartedService)

    start()
    // Drops the service start() asked for, so the next one found can only come from the boot
    // receiver.
    shadowOf(app).clearStartedServices()
    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(SelmelixWatchService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
  }

  @Test
  fun aNewAccountSpaceOrAddressForgetsWhatWasSeen() {
    val first = Watch.Config("client", "http://127.0.0.1:1", "a", null, null, "1", "Selmelix", true, true)
    // Each case changes only one of token, space or base.
    for (next in listOf(first.copy(token = "b"), first.copy(space = "s"), first.copy(base = "http://127.0.0.1:2"))) {
      Watch.save(app, first)
      // seen and primed are written directly to set up the state a watch leaves behind.
      Watch.prefs(app).edit().putString("seen", "[\"n1\"]").putBoolean("primed", true).apply()
      // Changing only ring keeps the seen list.
      Watch.save(app, first.copy(ring = false))
      assertEquals("[\"n1\"]", Watch.prefs(app).getString("seen", null))
      Watch.save(app, next)
      assertNull(Watch.prefs(app).getString("seen", null))
      // With true as the default this passes only if primed is stored as false, not merely
      // removed.
      assertFalse(Watch.prefs(app).getBoolean("primed", true))
    }
  }
}
