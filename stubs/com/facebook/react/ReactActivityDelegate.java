// Stand-in for React Native's ReactActivityDelegate: onCreate starts the main component on the
// application's ReactHost.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  protected ReactHost getReactHost() {
    return ((ReactApplication) activity.getApplication()).getReactHost();
  }

  /**
   * Only records the component; React Native's also creates and shows its root view.
   */
  public void onCreate(Bundle savedInstanceState) {
    getReactHost().startSurface(mainComponentName);
  }
}
