package com.normevo.reactnative.mqtt

import com.facebook.react.bridge.ReadableMap
import org.eclipse.paho.client.mqttv3.MqttConnectOptions

/**
 * The client options as JS sends them: { host, port, clientId, tls, autoReconnect }. tls and
 * autoReconnect may be left out, meaning false.
 */
class MQTTOptions(options: ReadableMap) {
    val tls: Boolean = options.hasKey("tls") && options.getBoolean("tls")
    private val autoReconnect: Boolean = options.hasKey("autoReconnect") && options.getBoolean("autoReconnect")

    // Paho takes an SSL socket factory only for an ssl:// URI.
    val brokerUri: String = "${if (tls) "ssl" else "tcp"}://${options.getString("host")}:${options.getInt("port")}"
    val clientId: String = options.getString("clientId")

    fun toPahoMqttOptions(): MqttConnectOptions {
        val options = MqttConnectOptions()
        // With automatic reconnect Paho reconnects after a lost connection and reports it through
        // connectComplete(reconnect = true).
        options.isAutomaticReconnect = autoReconnect
        return options
    }
}
