// Stand-in for React Native's bridge (stubs/): React Native's own types need its JNI libraries, which run on Android devices only.
package com.facebook.react.modules.core;

public final class DeviceEventManagerModule {
  private DeviceEventManagerModule() {}

  /** The JavaScript side's event emitter: every emitted event reaches JS listeners of that name. */
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
