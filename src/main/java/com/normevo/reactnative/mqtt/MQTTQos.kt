/*
 * Maps the QoS integer that JS sends to a constant holding the value Paho takes.
 */
package com.normevo.reactnative.mqtt

/**
 * The delivery guarantee JS asks for, as Paho's 0, 1 or 2.
 */
enum class MQTTQos {
    AT_MOST_ONCE {
        override val qos: Int
            get() = 0
    },
    AT_LEAST_ONCE {
        override val qos: Int
            get() = 1
    },
    EXACTLY_ONCE {
        override val qos: Int
            get() = 2
    };
    abstract val qos: Int

    companion object {
        fun fromInt(qos: Int): MQTTQos {
            // Searches the constants by value, so 3 or -1 throws IllegalArgumentException.
            return entries.firstOrNull { it.qos == qos } ?: throw IllegalArgumentException("QoS must be 0, 1 or 2, not $qos")
        }
    }
}
