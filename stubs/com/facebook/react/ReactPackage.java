// Stand-in for React Native's bridge (stubs/): React Native's own types need its JNI libraries, which run on Android devices only.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import java.util.List;

/** What a library hands the host: the host calls createNativeModules once per React instance. */
public interface ReactPackage {
  List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
