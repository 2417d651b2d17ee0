/*
 * Each createNativeModules call wraps a new BlurhashModule for the given context in an immutable
 * one-element list.
 */
package com.zalterio.blurhash;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/** Hands React Native this library's module. */
public class BlurhashPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.singletonList(new BlurhashModule(reactContext));
  }
}
