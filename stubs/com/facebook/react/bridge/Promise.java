// Stand-in for React Native's bridge (stubs/): React Native's own types need its JNI libraries, which run on Android devices only.
package com.facebook.react.bridge;

/** Settles the JavaScript promise of one call; only the first settlement counts. */
public interface Promise {
  void resolve(Object value);

  void reject(Throwable throwable);

  void reject(String code, String message);
}
