package com.normevo.reactnative.mqtt

import com.facebook.react.bridge.ReadableMap

/**
 * A subscription as JS sends it: { topic, qos }.
 */
class MQTTSubscription(map: ReadableMap) {
    val topic: String = map.getString("topic")
    val qos: MQTTQos = MQTTQos.fromInt(map.getInt("qos"))
}
