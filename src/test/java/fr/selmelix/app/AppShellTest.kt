/*
 * Checks the app shell Android starts from the manifest: the application loads React Native and
 * hands its lifecycle to Expo, MainActivity runs the main component through an Expo-wrapped
 * delegate, back presses follow the SDK level's rules, and notification links resolve to
 * MainActivity. The React Native and Expo classes keep what they were handed, so the tests read
 * those fields back.
 */
package fr.selmelix.app

import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoModulesPackage
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager
import fr.selmelix.alerts.Watch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
  private val app get() = RuntimeEnvironment.getApplication() as MainApplication

  @Test
  fun applicationLoadsReactNativeAndBuildsItsHostOnFirstUse() {
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.loadedReleaseLevel)
    assertSame(app, ApplicationLifecycleDispatcher.createdApplication)
    assertTrue(app.reactHost.packages.single() is ExpoModulesPackage)

    // A changed copy of the current configuration, so assertSame proves this very object reached
    // Expo.
    val changed = Configuration(app.resources.configuration).apply { fontScale = 1.5f }
    app.onConfigurationChanged(changed)
    assertSame(changed, ApplicationLifecycleDispatcher.lastConfiguration)
  }

  @Test
  fun mainActivityRunsTheExpoWrappedDelegateForMain() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    assertSame(activity, SplashScreenManager.registeredActivity)
    val wrapper = activity.reactActivityDelegate as ReactActivityDelegateWrapper
    val inner = wrapper.delegate as DefaultReactActivityDelegate
    assertEquals("main", inner.mainComponentName)
    assertTrue(inner.isFabricEnabled)
    assertEquals("main", app.reactHost.startedComponent)
  }

  @Test
  fun backOnApi30MovesARootTaskBackAndFinishesAnOtherActivity() {
    // SDK_INT is a static field, so it is set by reflection and set back in finally even when an
    // assertion fails; at 35, back finishes even the root activity.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    try {
      val root = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      root.onBackPressed()
      assertTrue(shadowOf(root).isTaskMovedToBack)
      assertFalse(root.isFinishing)

      val other = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      // Marks this activity as not the task root, so back finishes it instead of moving the task
      // back.
      shadowOf(other).setIsTaskRoot(false)
      other.onBackPressed()
      assertTrue(other.isFinishing)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
    val latest = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    latest.onBackPressed()
    assertTrue(latest.isFinishing)
  }

  @Test
  fun notificationDeepLinkOpensMainActivityWithItsPath() {
    // The link uses the app's package name as scheme followed by the path; resolving it through
    // the package manager checks that the manifest routes it to MainActivity.
    val intent = Watch.openIntent(app, "/appel?id=7", "client")
    assertEquals("fr.selmelix.app:/appel?id=7", intent.dataString)
    assertEquals("/appel", intent.data!!.path)
    val target = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
    assertEquals(MainActivity::class.java.name, target.name)
    assertEquals(Intent.ACTION_VIEW, intent.action)
  }
}
