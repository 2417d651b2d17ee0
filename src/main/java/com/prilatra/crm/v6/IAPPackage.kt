package com.prilatra.crm.v6

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/**
 * Hands React Native the app's own in-app purchase module.
 */
class IAPPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    return listOf(IAPModule(reactContext))
  }
}
