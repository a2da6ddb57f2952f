// Stand-in for Expo's AppContext: the React context a module reaches.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)
