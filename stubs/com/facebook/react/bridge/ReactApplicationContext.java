// Stand-in for React Native's bridge (stubs/): React Native's own types need its JNI libraries, which run on Android devices only.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

/**
 * The application's context as the modules see it. The host gives it the JavaScript side's event
 * emitter, and sets the current activity as React Native does when the activity resumes.
 */
public class ReactApplicationContext extends ContextWrapper {
  private final RCTDeviceEventEmitter javaScriptEvents;
  private Activity currentActivity;

  public ReactApplicationContext(Context base, RCTDeviceEventEmitter javaScriptEvents) {
    super(base);
    this.javaScriptEvents = javaScriptEvents;
  }

  /** The JavaScript module of that type; the device event emitter is the one that JS has here. */
  public <T> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(javaScriptEvents);
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
  }
}
