// Stand-in for Expo's application lifecycle dispatcher. Expo hands these calls on to its packages'
// lifecycle listeners; this app's packages register none, so it keeps what it was handed.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  var createdApplication: Application? = null
    private set

  var lastConfiguration: Configuration? = null
    private set

  fun onApplicationCreate(application: Application) {
    createdApplication = application
  }

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {
    lastConfiguration = newConfig
  }
}
