// Stand-in for Expo's modules package: creates each module, gives it the application's context and
// turns its definition into a native module the stand-in ReactHost calls by name.
package expo.modules

import android.content.Context
import com.facebook.react.NativeModule
import com.facebook.react.ReactPackage
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module

class ExpoModulesPackage(private val modules: List<Class<out Module>>) : ReactPackage {
  override fun createNativeModules(context: Context): List<NativeModule> =
    modules.map { type ->
      val module = type.getDeclaredConstructor().newInstance()
      module.appContext = AppContext(context)
      module.definition()
    }
}
