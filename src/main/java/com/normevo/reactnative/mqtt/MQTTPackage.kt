/*
 * Each createNativeModules call builds a new MQTT module bound to the given context, as the only
 * entry of the returned list.
 */
package com.normevo.reactnative.mqtt

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/**
 * Hands React Native this library's module.
 */
class MQTTPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return listOf(MQTT(reactContext))
    }
}
