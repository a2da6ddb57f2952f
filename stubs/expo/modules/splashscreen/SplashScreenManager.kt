// Stand-in for expo-splash-screen: nothing is drawn on the JVM; it keeps the activity it was given.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  var registeredActivity: Activity? = null
    private set

  fun registerOnActivity(activity: Activity) {
    registeredActivity = activity
  }
}
