// Stand-in for the uni-app runtime's UTS types and globals (io.dcloud.uts): only what the plugin
// calls.
package io.dcloud.uts

import org.json.JSONArray
import org.json.JSONObject

class UTSArray<E> : ArrayList<E>()

fun <E> utsArrayOf(vararg items: E): UTSArray<E> = UTSArray<E>().apply { addAll(items) }

/** A JavaScript function handed to the plugin; fnJS caches the Kotlin wrapper built for it. */
abstract class UTSCallback {
    var fnJS: Any? = null

    abstract fun invoke(vararg args: Any?): Any?
}

/** A JavaScript-style promise: then and catch run whether it settles before or after they are attached. */
class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
    private var settled = false
    private var rejected = false
    private var result: Any? = null
    private val waiting = mutableListOf<() -> Unit>()

    init {
        try {
            executor({ settle(false, it) }, { settle(true, it) })
        } catch (e: Throwable) {
            settle(true, e)
        }
    }

    @Synchronized
    private fun settle(isRejected: Boolean, value: Any?) {
        if (settled) return
        settled = true
        rejected = isRejected
        result = value
        waiting.forEach { it() }
        waiting.clear()
    }

    @Synchronized
    private fun whenSettled(action: () -> Unit) {
        if (settled) action() else waiting.add(action)
    }

    /**
     * onFulfilled gets no value, and the returned promise always resolves with Unit, unlike a
     * JavaScript then, which passes the result on and resolves with the handler's return.
     */
    fun then(onFulfilled: () -> Unit): UTSPromise<Unit> = UTSPromise { resolve, reject ->
        whenSettled {
            if (rejected) reject(result) else try {
                onFulfilled()
                resolve(Unit)
            } catch (e: Throwable) {
                reject(e)
            }
        }
    }

    fun `catch`(onRejected: (Any?) -> Unit): UTSPromise<Unit> = UTSPromise { resolve, reject ->
        whenSettled {
            if (!rejected) resolve(Unit) else try {
                onRejected(result)
                resolve(Unit)
            } catch (e: Throwable) {
                reject(e)
            }
        }
    }
}

object JSON {
    fun stringify(value: Any?): String = when (value) {
        is Map<*, *> -> JSONObject(value).toString()
        is Collection<*> -> JSONArray(value).toString()
        // A Double such as 1.0 prints as 1.0 here, where JavaScript's JSON.stringify gives 1.
        null, is Number, is Boolean -> value.toString()
        else -> JSONObject.quote(value.toString())
    }
}

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))
}

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

fun Number?.toString_number_nullable(radix: Int = 10): String =
    if (this is Int || this is Long) (this as Number).toLong().toString(radix) else toString()
