/*
 * Names each event the module emits and maps it to a fixed lowercase string, for example
 * CONNECTION_LOST to "connection_lost".
 */
package com.normevo.reactnative.mqtt

enum class MQTTEvent {
    CONNECTING {
        override val event: String
            get() = "connecting"
    },
    CONNECT_ERROR {
        override val event: String
            get() = "connect_error"
    },
    CONNECTED {
        override val event: String
            get() = "connected"
    },
    DISCONNECTED {
        override val event: String
            get() = "disconnected"
    },
    CONNECTION_LOST {
        override val event: String
            get() = "connection_lost"
    },
    SUBSCRIBED {
        override val event: String
            get() = "subscribed"
    },
    UNSUBSCRIBED {
        override val event: String
            get() = "unsubscribed"
    },
    MESSAGE_RECEIVED {
        override val event: String
            get() = "message_received"
    },
    MESSAGE_PUBLISHED {
        override val event: String
            get() = "message_published"
    },
    EXCEPTION {
        override val event: String
            get() = "exception"
    };
    /**
     * Every constant must override this, so a new constant without an event string fails to
     * compile.
     */
    abstract val event: String
}
