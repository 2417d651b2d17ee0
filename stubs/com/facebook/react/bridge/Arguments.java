// Stand-in for React Native's bridge (stubs/): React Native's own types need its JNI libraries, which run on Android devices only.
package com.facebook.react.bridge;

public final class Arguments {
  private Arguments() {}

  public static WritableMap createMap() {
    return new WritableNativeMap();
  }

  public static WritableArray createArray() {
    return new WritableNativeArray();
  }

  /** Writes a value as JavaScript would see it: strings quoted, maps and arrays as their own text. */
  public static String toJson(Object value) {
    if (value instanceof String) {
      return "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
    return String.valueOf(value);
  }
}
