/*
 * Defines the abstract native module contract that subclasses implement to expose blurhash
 * creation and cache clearing to JavaScript under one fixed name.
 */
package com.zalterio.blurhash;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeBlurhashModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * Returned by getName, so JavaScript finds the module under this name.
   */
  public static final String NAME = "BlurhashModule";

  public NativeBlurhashModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  /**
   * Results come back through the promise, because bridge methods return void.
   */
  @ReactMethod
  public abstract void createBlurhashFromImage(String url, double componentsX, double componentsY, Promise promise);

  @ReactMethod
  public abstract void clearCosineCache();
}
