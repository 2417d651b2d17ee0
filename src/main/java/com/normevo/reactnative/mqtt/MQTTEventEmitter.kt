package com.normevo.reactnative.mqtt

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.eclipse.paho.client.mqttv3.MqttException

/**
 * Sends MQTT events to the JS listeners of their names.
 */
class MQTTEventEmitter(private val reactContext: ReactApplicationContext) {
    fun sendEvent(event: MQTTEvent, params: WritableMap? = null) {
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(event.event, params)
    }

    /**
     * Emits EXCEPTION with the error's message, and Paho's reason code for an MqttException.
     */
    fun forwardException(e: Throwable) {
        val data = Arguments.createMap()
        data.putString(MQTTEventParam.ERROR_MESSAGE.param, e.localizedMessage)
        if (e is MqttException) {
            data.putInt(MQTTEventParam.ERROR_CODE.param, e.reasonCode)
        }
        sendEvent(MQTTEvent.EXCEPTION, data)
    }
}
