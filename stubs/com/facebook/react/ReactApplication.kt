// Stand-in for React Native (its JavaScript engine runs on Android only): the members this app uses.
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost
}
