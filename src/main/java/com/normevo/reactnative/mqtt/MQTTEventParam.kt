package com.normevo.reactnative.mqtt

/**
 * The keys of the maps that events carry to JS. Changing one breaks the JS code that reads it.
 */
enum class MQTTEventParam {
    RECONNECT {
        override val param: String
            get() = "reconnect"
    },
    TOPIC {
        override val param: String
            get() = "topic"
    },
    PAYLOAD {
        override val param: String
            get() = "payload"
    },
    ERROR_MESSAGE {
        override val param: String
            get() = "errorMessage"
    },
    ERROR_CODE {
        override val param: String
            get() = "errorCode"
    },
    STACKTRACE {
        override val param: String
            get() = "stackTrace"
    },
    MANUAL_DISCONNECT {
        override val param: String
            get() = "manualDisconnect"
    },
    RETAIN {
        override val param: String
            get() = "retain"
    };
    /**
     * Each constant supplies its own key.
     */
    abstract val param: String
}
