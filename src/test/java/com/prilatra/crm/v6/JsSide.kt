package com.prilatra.crm.v6

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import java.util.Collections
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** The JavaScript side for tests: a React context whose events are recorded, and promises that record how they settle. */
class JsSide {
    class Event(val name: String, val data: ReadableMap?)

    val events: MutableList<Event> = Collections.synchronizedList(mutableListOf())
    val context = ReactApplicationContext(RuntimeEnvironment.getApplication()) { name, data -> events.add(Event(name, data as ReadableMap?)) }

    fun names(): List<String> = synchronized(events) { events.map { it.name } }

    /** Runs the main thread's posted work until the condition holds. */
    fun until(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out; events: ${names()}" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    /** The latest event of that name, once one has come. */
    fun event(name: String): Event {
        until { name in names() }
        return synchronized(events) { events.last { it.name == name } }
    }

    class Call : Promise {
        @Volatile var settled = false
        var value: Any? = null
        var error: String? = null

        @Synchronized private fun settle(value: Any?, error: String?) {
            if (!settled) {
                this.value = value
                this.error = error
                settled = true
            }
        }

        override fun resolve(value: Any?) = settle(value, null)
        override fun reject(throwable: Throwable) = settle(null, throwable.message ?: throwable.toString())
        override fun reject(code: String, message: String) = settle(null, message)
    }

    /** Calls a module method with a promise and waits until it settles. */
    fun call(method: (Promise) -> Unit): Call {
        val call = Call()
        method(call)
        until { call.settled }
        return call
    }
}
