// Stand-in for React Native's bridge (stubs/): React Native's own types need its JNI libraries, which run on Android devices only.
package com.facebook.react.turbomodule.core.interfaces;

/** Marks a module that the new architecture may load lazily. */
public interface TurboModule {}
