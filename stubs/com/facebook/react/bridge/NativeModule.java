// Stand-in for React Native's bridge (stubs/): React Native's own types need its JNI libraries, which run on Android devices only.
package com.facebook.react.bridge;

public interface NativeModule {
  /** The name that JavaScript looks the module up by. */
  String getName();

  /** Called when the React instance goes away. */
  void invalidate();
}
