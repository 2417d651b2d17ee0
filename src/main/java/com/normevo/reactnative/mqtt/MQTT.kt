/*
 * Exposes one Paho MqttAsyncClient to React Native JavaScript as promise-returning methods and
 * reports client activity back as events. createClient must run first, and it stores the parsed
 * options and the client in two shared fields. connect, disconnect, subscribe, unsubscribe and
 * publish each check that client's state, start a Paho async call, and settle the promise from its
 * action listener while also emitting an event through eventEmitter. Paho's callbacks for lost
 * connections, arriving messages and automatic reconnects arrive on this same object and also
 * become events. closeInternal, reached from close or from module invalidation, clears both fields
 * so that createClient can run again.
 */
package com.normevo.reactnative.mqtt

import android.util.Base64
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.Security
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * The module registers itself as the client's MqttCallbackExtended, so one instance is both the JS
 * entry point and the receiver of Paho callbacks.
 */
class MQTT(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext), MqttCallbackExtended {
    override fun getName(): String {
        return "MQTT"
    }

    /**
     * Null until createClient succeeds and again after closeInternal; each bridge method tests it
     * to decide whether the module is initialized.
     */
    private var mqtt: MqttAsyncClient? = null
    /**
     * connect needs these options to build the Paho connect options and to decide on TLS; they are
     * set and cleared together with mqtt.
     */
    private var mqttOptions: MQTTOptions? = null

    internal val eventEmitter = MQTTEventEmitter(reactContext)

    /**
     * Runs when React tears down the module, so the network client is closed along with it;
     * closeInternal catches its own errors, so teardown continues.
     */
    override fun invalidate() {
        super.invalidate()
        closeInternal()
    }

    @ReactMethod
    fun createClient(options: ReadableMap, promise: Promise) {
        try {
            // Only one client may exist per module instance, so a second call rejects and leaves
            // the current client in place; close must run first.
            if (mqtt != null) {
                return promise.reject(Error("MQTT is initialized"))
            }

            val mqttOptions = MQTTOptions(options)
            this.mqttOptions = mqttOptions
            // The client id gets a generated suffix, so a clientId of "app" becomes "app-"
            // followed by a generated string, which gives each created client its own id on the
            // broker. MemoryPersistence keeps in-flight QoS state in memory only, so that state
            // ends with the process.
            mqtt = MqttAsyncClient(mqttOptions.brokerUri, "${mqttOptions.clientId}-${MqttAsyncClient.generateClientId()}", MemoryPersistence())
            // Registering the module as the callback is what routes connectionLost, messageArrived
            // and connectComplete into the methods below.
            mqtt?.setCallback(this)
            promise.resolve("")
        } catch (e: Throwable) {
            promise.reject(e)
        }
    }

    @ReactMethod
    fun connect(promise: Promise) {
        try {
            // Rejects when no client exists or the client already reports being connected.
            if (mqtt == null || mqtt?.isConnected == true) {
                return promise.reject(Error("MQTT is not initialized or MQTT.state == connecting or connected"))
            }

            val mqttOptions = mqttOptions ?: return
            
            val options = mqttOptions.toPahoMqttOptions()
            // With TLS on, the socket factory trusts the CA certificate in raw resource R.raw.ca;
            // a read or parse failure rejects before the CONNECTING event goes out.
            if (mqttOptions.tls) {
                try {
                    options.socketFactory = getSingleSocketFactory(reactContext.resources.openRawResource(R.raw.ca))
                } catch (e: Exception) {
                    return promise.reject(e)
                }
            }
            // CONNECTING is emitted before the async call starts, so JS sees it even when the
            // connect then fails.
            eventEmitter.sendEvent(MQTTEvent.CONNECTING)
            mqtt?.connect(options, reactContext, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken) {
                    val args = Arguments.createMap()
                    // RECONNECT false marks this first connection, which sets it apart from the
                    // automatic reconnects that connectComplete reports with true.
                    args.putBoolean(MQTTEventParam.RECONNECT.param, false)
                    eventEmitter.sendEvent(MQTTEvent.CONNECTED, args)
                    promise.resolve("")
                }

                override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable) {
                    // Each failure both emits an exception event and rejects, so event listeners
                    // and the awaiting caller each learn of it.
                    eventEmitter.forwardException(exception)
                    promise.reject(exception)
                }
            })
        } catch (e: MqttException) {
            eventEmitter.forwardException(e)
            promise.reject(e)
        }
    }

    @ReactMethod
    fun disconnect(promise: Promise) {
        try {
            if (mqtt == null || mqtt?.isConnected != true) {
                return promise.reject(Error("MQTT is not initialized or MQTT.state != disconnected"))
            }

            // DISCONNECTED is emitted only from this listener; an unrequested drop arrives through
            // connectionLost instead.
            mqtt?.disconnect(null, object: IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken) {
                    eventEmitter.sendEvent(MQTTEvent.DISCONNECTED)
                    promise.resolve("")
                }

                override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable) {
                    eventEmitter.forwardException(exception)
                    promise.reject(exception)
                }
            })
        } catch (e: MqttException) {
            eventEmitter.forwardException(e)
            promise.reject(e)
        }
    }

    @ReactMethod
    fun subscribe(topicSubscription: ReadableMap, promise: Promise) {
        try {
            if (mqtt == null || mqtt?.isConnected != true) {
                return promise.reject(Error("MQTT is not initialized or MQTT.state != connected"))
            }

            val subscription = MQTTSubscription(topicSubscription)
            // The SUBSCRIBED event and the resolve wait until the listener reports that the
            // subscription completed.
            mqtt?.subscribe(subscription.topic, subscription.qos.qos, null, object: IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken) {
                    val data = Arguments.createMap()
                    data.putString(MQTTEventParam.TOPIC.param, subscription.topic)
                    eventEmitter.sendEvent(MQTTEvent.SUBSCRIBED, data)
                    promise.resolve("")
                }

                override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable) {
                    eventEmitter.forwardException(exception)
                    promise.reject(exception)
                }
            })
        } catch (e: MqttException) {
            eventEmitter.forwardException(e)
            promise.reject(e)
        }
    }

    @ReactMethod
    fun unsubscribe(topic: String, promise: Promise) {
        try {
            if (mqtt == null || mqtt?.isConnected != true) {
                return promise.reject(Error("MQTT is not initialized or MQTT.state != connected"))
            }

            mqtt?.unsubscribe(topic, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken) {
                    val data = Arguments.createMap()
                    data.putString(MQTTEventParam.TOPIC.param, topic)
                    eventEmitter.sendEvent(MQTTEvent.UNSUBSCRIBED, data)
                    promise.resolve("")

                }

                override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable) {
                    eventEmitter.forwardException(exception)
                    promise.reject(exception)
                }
            })
        } catch (e: MqttException) {
            eventEmitter.forwardException(e)
            promise.reject(e)
        }
    }

    @ReactMethod
    fun publish(publishMessage: ReadableMap, promise: Promise) {
        try {
            if (mqtt == null || mqtt?.isConnected != true) {
                return promise.reject(Error("MQTT is not initialized or MQTT.state != connected"))
            }

            val message = MQTTPublishMessage(publishMessage)
            // JS sends the payload as Base64 text, which is decoded here to raw bytes; for example
            // "aGk=" becomes the two bytes of "hi". NO_WRAP matches the encoding that
            // messageArrived uses for incoming payloads.
            val mqttMessage = MqttMessage(Base64.decode(message.payload, Base64.NO_WRAP))
            mqttMessage.qos = message.qos.qos
            mqttMessage.isRetained = message.retain
            mqtt?.publish(message.topic, mqttMessage, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    val data = Arguments.createMap()
                    data.putString(MQTTEventParam.TOPIC.param, message.topic)
                    // The event echoes the original Base64 text, not the decoded bytes.
                    data.putString(MQTTEventParam.PAYLOAD.param, message.payload)
                    eventEmitter.sendEvent(MQTTEvent.MESSAGE_PUBLISHED, data)
                    promise.resolve("")
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    // These listener parameters are nullable, so a missing exception is replaced
                    // by a descriptive Error, and the promise is always settled.
                    if (exception != null) {
                        eventEmitter.forwardException(exception)
                    }

                    promise.reject(exception ?: Error("Encountered unidentified error sending ${message.payload} on topic ${message.topic}"))
                }
            })
        } catch (e: Exception) {
            eventEmitter.forwardException(e)
            promise.reject(e)
        }
    }

    @ReactMethod
    fun isConnected(promise: Promise) {
        // Resolves false instead of rejecting when no client exists.
        promise.resolve(mqtt?.isConnected ?: false)
    }

    @ReactMethod
    fun close(promise: Promise) {
        try {
            if (mqtt == null) {
                return promise.reject(Error("MQTT is not initialized"))
            }

            // Once the fields are cleared, createClient may be called again.
            closeInternal()
            promise.resolve("")
        } catch (e: Exception) {
            eventEmitter.forwardException(e)
            promise.reject(e)
        }
    }

    private fun closeInternal() {
        try {
            // The callback is cleared first so no late events reach JS while the client shuts
            // down. Paho refuses to disconnect a client that is not connected, so that step is
            // skipped then and close still releases the client.
            mqtt?.setCallback(null)
            if (mqtt?.isConnected == true) mqtt?.disconnect()
            // Passing true forces the close even if operations are still outstanding.
            mqtt?.close(true)
        } catch (e: Exception) {
            // Log unexpected errors; the client state is still cleared below
            Log.e("MQTT", "closeInternal: ", e)
        } finally {
            // The finally block resets both fields even when disconnect or close throws, so the
            // module never keeps a half-closed client.
            mqtt = null
            mqttOptions = null
        }
    }

    /**
     * Paho calls this for connection drops that disconnect did not request. The message and stack
     * trace are added only when a cause exists, and the reason code only when that cause is an
     * MqttException.
     */
    override fun connectionLost(cause: Throwable?) {
        val data = Arguments.createMap()
        if (cause != null) {
            data.putString(MQTTEventParam.ERROR_MESSAGE.param, cause.localizedMessage)
            if (cause is MqttException) {
                data.putInt(MQTTEventParam.ERROR_CODE.param, cause.reasonCode)
            }
            // Each frame becomes "File.kt - pkg.Cls.run:42", and the frames are joined by a
            // newline and a tab into one string.
            data.putString(MQTTEventParam.STACKTRACE.param, cause.stackTrace.joinToString(separator = "\n\t") {
                element -> "${element.fileName} - ${element.className}.${element.methodName}:${element.lineNumber}"
            })
        }

        // Always false here, since client-requested disconnects are reported from disconnect's
        // listener.
        data.putBoolean(MQTTEventParam.MANUAL_DISCONNECT.param, false)
        eventEmitter.sendEvent(MQTTEvent.CONNECTION_LOST, data)
    }

    override fun messageArrived(topic: String?, message: MqttMessage?) {
        val data = Arguments.createMap()
        data.putString(MQTTEventParam.TOPIC.param, topic)
        if (message != null) {
            // Payload bytes are re-encoded as Base64 without line breaks so binary data crosses
            // the bridge as text; a null message sends only the topic.
            data.putString(MQTTEventParam.PAYLOAD.param, Base64.encodeToString(message.payload, Base64.NO_WRAP))
            data.putBoolean(MQTTEventParam.RETAIN.param, message.isRetained)
        }
        eventEmitter.sendEvent(MQTTEvent.MESSAGE_RECEIVED, data)
    }

    /**
     * Kept empty; publish completion is reported from publish's own listener.
     */
    override fun deliveryComplete(token: IMqttDeliveryToken?) {
    }

    /**
     * Paho calls this after the first connect and after automatic reconnects. The first connect is
     * already reported by connect's onSuccess, so only reconnects emit CONNECTED here.
     */
    override fun connectComplete(reconnect: Boolean, serverURI: String?) {
        if (reconnect) {
            val data = Arguments.createMap()
            data.putBoolean(MQTTEventParam.RECONNECT.param, true)
            eventEmitter.sendEvent(MQTTEvent.CONNECTED, data)
        }
    }

    /**
     * Builds a TLS 1.2 socket factory whose trust store holds one CA certificate from the stream.
     * No key managers are given, so no client certificate is presented.
     */
    @Throws(IOException::class, KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    private fun getSingleSocketFactory(caCrtFileInputStream: InputStream): SSLSocketFactory {
        Security.addProvider(BouncyCastleProvider())

        var caCert: X509Certificate? = null
        val bis = BufferedInputStream(caCrtFileInputStream)
        val cf = CertificateFactory.getInstance("X.509")
        
        // Reads certificates until the stream is empty, and each pass overwrites caCert, so with
        // several certificates in the file only the last one is trusted.
        while (bis.available() > 0) {
            caCert = cf.generateCertificate(bis) as X509Certificate
        }

        val caKs = KeyStore.getInstance(KeyStore.getDefaultType())
            // load(null, null) initializes an empty keystore, which setCertificateEntry requires.
            caKs.load(null, null)
            caKs.setCertificateEntry("cert-certificate", caCert)

        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(caKs)

        val sslContext = SSLContext.getInstance("TLSv1.2")
        sslContext.init(null, tmf.trustManagers, null)

        return sslContext.socketFactory
    }

    /**
     * React Native's event emitter calls this method and removeListeners on the module; nothing is
     * tracked here.
     */
    @ReactMethod
    @Suppress("UNUSED_PARAMETER")
    fun addListener(eventName: String) {
        // Intentionally a no-op.
    }

    @ReactMethod
    @Suppress("UNUSED_PARAMETER")
    fun removeListeners(count: Int?) {
        // Intentionally a no-op.
    }
}
