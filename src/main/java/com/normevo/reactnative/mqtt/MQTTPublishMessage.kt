package com.normevo.reactnative.mqtt

import com.facebook.react.bridge.ReadableMap

/**
 * A message as JS sends it: { topic, payload, qos, retain }, the payload in Base64.
 */
class MQTTPublishMessage(map: ReadableMap) {
    val topic: String = map.getString("topic")
    val payload: String = map.getString("payload")
    val qos: MQTTQos = MQTTQos.fromInt(map.getInt("qos"))
    val retain: Boolean = map.hasKey("retain") && map.getBoolean("retain")
}
