/*
 * Exercises the MQTT module end to end, starting a mosquitto process before each test and stopping
 * it after. Calls go through JsSide, whose call results expose the settled promise's value or
 * error, and whose names and event expose the emitted events. Tests check event order, the
 * rejection text of calls made in the wrong state, retained delivery, reconnect after a broker
 * restart and failure reporting.
 */
package com.normevo.reactnative.mqtt

import android.content.ContextWrapper
import android.content.res.Resources
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.prilatra.crm.v6.JsSide
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Runs the module against Debian's mosquitto on loopback: a plain listener, one with a certificate of the bundled CA, one with a stranger's. */
@RunWith(RobolectricTestRunner::class)
class MQTTTest {
    private val js = JsSide()
    private val mqtt = MQTTPackage().createNativeModules(js.context)[0] as MQTT
    /**
     * Binding port 0 and closing the socket yields a free port. Three are taken, for the plain,
     * trusted-TLS and untrusted-TLS listeners in that order.
     */
    private val ports = List(3) { ServerSocket(0).use { it.localPort } }
    private lateinit var broker: Process

    private fun startBroker() {
        val data = File("src/test/resources/mqtt").absolutePath
        val config = File.createTempFile("mosquitto", ".conf")
        // In the mosquitto config, each certfile and keyfile line applies to the listener just
        // above it, so only the second and third listeners use TLS.
        config.writeText("user root\nallow_anonymous true\nlistener ${ports[0]} 127.0.0.1\n" +
            "listener ${ports[1]} 127.0.0.1\ncertfile $data/server.pem\nkeyfile $data/server.key\n" +
            "listener ${ports[2]} 127.0.0.1\ncertfile $data/rogue.pem\nkeyfile $data/rogue.key\n")
        // Broker output is discarded so it does not mix with the test output.
        broker = ProcessBuilder("mosquitto", "-c", config.path).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        // Blocks until all three ports accept a TCP connection, so no test connects before the
        // broker listens.
        js.until { ports.all { port -> runCatching { Socket("127.0.0.1", port).close() }.isSuccess } }
    }

    @Before
    fun start() = startBroker()

    private fun stopBroker() {
        broker.destroy()
        // Waiting for the process to exit frees its ports, so a later startBroker can bind the
        // same ones.
        broker.waitFor()
    }

    @After
    fun stop() {
        // JUnit builds a new instance, and so a new module, for each test. This ends the module's
        // client before its broker stops.
        mqtt.invalidate()
        stopBroker()
    }

    /**
     * Both flags are always put, as false when not given. The module parameter lets a test target
     * a module other than the shared one.
     */
    private fun createClient(port: Int, tls: Boolean = false, autoReconnect: Boolean = false, module: MQTT = mqtt) = js.call {
        module.createClient(Arguments.createMap().apply {
            putString("host", "localhost"); putInt("port", port); putString("clientId", "crm")
            putBoolean("tls", tls); putBoolean("autoReconnect", autoReconnect)
        }, it)
    }

    private fun connect() = js.call { mqtt.connect(it) }
    private fun close() = js.call { mqtt.close(it) }
    private fun isConnected() = js.call { mqtt.isConnected(it) }.value
    private fun subscribe() = js.call { mqtt.subscribe(Arguments.createMap().apply { putString("topic", "crm/t"); putInt("qos", 1) }, it) }
    private fun message(payload: String, retain: Boolean): WritableMap =
        Arguments.createMap().apply { putString("topic", "crm/t"); putString("payload", payload); putInt("qos", 1); putBoolean("retain", retain) }
    private fun publish(payload: String, retain: Boolean = false) = js.call { mqtt.publish(message(payload, retain), it) }
    private fun count(name: String) = js.names().count { it == name }

    @Test
    fun connectsPlainAndOverTlsWithTheBundledCa() {
        createClient(ports[0])
        assertEquals("", connect().value)
        // connecting comes before connected, and these are the only events so far.
        assertEquals(listOf("connecting", "connected"), js.names())
        assertFalse(js.event("connected").data!!.getBoolean("reconnect"))
        close()
        createClient(ports[1], tls = true)
        assertEquals("", connect().value)
        assertEquals(true, isConnected())
        close()
        createClient(ports[2], tls = true)
        // The listener whose certificate the bundled CA does not accept makes connect reject, and
        // the client stays disconnected.
        assertNotNull(connect().error)
        assertEquals(false, isConnected())
    }

    @Test
    fun tlsConnectStopsWhenTheBundledCaCannotBeRead() {
        val app = RuntimeEnvironment.getApplication()
        val broken = object : ContextWrapper(app) {
            // These Resources return non-certificate text for any raw resource id, so loading the
            // bundled CA fails.
            override fun getResources() = object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
                override fun openRawResource(id: Int) = "not a certificate".byteInputStream()
            }
        }
        // The new module shares js's event emitter, so any event it sent would show in js.names.
        val module = MQTT(ReactApplicationContext(broken, js.context.getJSModule(RCTDeviceEventEmitter::class.java)))
        createClient(ports[1], tls = true, module = module)
        assertNotNull(js.call { module.connect(it) }.error)
        // No event at all is sent, not even connecting, so the CA is read before the connection
        // attempt starts.
        assertEquals(emptyList<String>(), js.names())
        // @After only invalidates the shared module, so this one is ended here.
        module.invalidate()
    }

    @Test
    fun subscribesPublishesReceivesAndUnsubscribes() {
        createClient(ports[0])
        connect()
        // Published with retain before any subscription, so the broker stores it and delivers it
        // once the subscription is made.
        publish("aGk=", retain = true)
        assertEquals("aGk=", js.event("message_published").data!!.getString("payload"))
        subscribe()
        assertEquals("crm/t", js.event("subscribed").data!!.getString("topic"))
        val retained = js.event("message_received").data!!
        // The stored copy arrives with retain true; the live message published later arrives with
        // false.
        assertEquals(listOf("aGk=", true), listOf(retained.getString("payload"), retained.getBoolean("retain")))
        publish("Ynll")
        // The second delivery comes asynchronously after publish resolves, so the test waits for
        // it.
        js.until { count("message_received") == 2 }
        assertEquals(listOf("Ynll", false), js.event("message_received").data!!.let { listOf(it.getString("payload"), it.getBoolean("retain")) })
        js.call { mqtt.unsubscribe("crm/t", it) }
        assertEquals("crm/t", js.event("unsubscribed").data!!.getString("topic"))
        publish("bm8=")
        // A missing delivery can only be shown by waiting. After half a second the count is still
        // 2.
        Thread.sleep(500)
        assertEquals(2, count("message_received"))
    }

    @Test
    fun rejectsCallsInTheWrongState() {
        val notConnected = "MQTT is not initialized or MQTT.state != connected"
        // Before createClient there is no client, so connect rejects with the message that covers
        // both that case and a connection already under way.
        assertEquals("MQTT is not initialized or MQTT.state == connecting or connected", connect().error)
        assertEquals(listOf(notConnected, notConnected), listOf(subscribe().error, publish("aGk=").error))
        assertEquals("MQTT is not initialized or MQTT.state != disconnected", js.call { mqtt.disconnect(it) }.error)
        assertEquals("MQTT is not initialized", close().error)
        assertEquals(false, isConnected())
        createClient(ports[0])
        // A second createClient while a client exists is rejected rather than replacing it.
        assertEquals("MQTT is initialized", createClient(ports[0]).error)
        connect()
        assertEquals(true, isConnected())
        assertEquals("MQTT is not initialized or MQTT.state == connecting or connected", connect().error)
        js.call { mqtt.disconnect(it) }
        assertEquals("disconnected", js.names().last())
        assertEquals(false, isConnected())
        // Once disconnected, close resolves with an empty string, and a new client can then be
        // created on the same module.
        assertEquals("", close().value)
        assertEquals("", createClient(ports[0]).value)
        connect()
        // Invalidating while connected ends the connection without a disconnect call.
        mqtt.invalidate()
        assertEquals(false, isConnected())
    }

    @Test
    fun reportsALostConnectionAndReconnects() {
        // With autoReconnect, Paho reconnects by itself once the broker is back on the same ports.
        createClient(ports[0], autoReconnect = true)
        connect()
        stopBroker()
        // Stopping the broker yields connection_lost with manualDisconnect false.
        assertFalse(js.event("connection_lost").data!!.getBoolean("manualDisconnect"))
        startBroker()
        js.until { count("connected") == 2 }
        assertEquals(true, js.event("connected").data!!.getBoolean("reconnect"))
    }

    @Test
    fun failedConnectRejectsAndForwardsTheException() {
        // The port was just freed and nothing listens on it, so the connection fails.
        createClient(ServerSocket(0).use { it.localPort })
        assertNotNull(connect().error)
        // The exception event carries Paho's reason code for this failure in errorCode.
        assertEquals(32103, js.event("exception").data!!.getInt("errorCode"))
    }
}
