// Stand-in for the host app's UTS runtime, which this machine lacks: only the members that the module calls.
package io.dcloud.uts

import android.content.Context
import org.json.JSONObject

object JSON {
    fun stringify(value: Any?): String = when (val json = JSONObject.wrap(value)) {
        is String -> JSONObject.quote(json)
        else -> json.toString()
    }
}

open class Map<K, V> : LinkedHashMap<K, V>() {
    fun set(key: K, value: V) { put(key, value) }
    fun delete(key: K): Boolean = containsKey(key).also { remove(key) }
}

open class UTSArray<T> : ArrayList<T>() {
    fun push(vararg items: T): Number { addAll(items); return size }
    fun forEach(callback: (item: T) -> Unit) { for (item in this) callback(item) }
}

fun <T> _uA(vararg items: T): UTSArray<T> = UTSArray<T>().apply { addAll(items) }

fun _uO(vararg pairs: Pair<String, Any?>): kotlin.collections.Map<String, Any?> = linkedMapOf(*pairs)

open class UTSObject

annotation class JsonNotNull

/** A function of the host's JS side; the host implements invoke. */
abstract class UTSCallback {
    var fnJS: Any? = null
    abstract fun invoke(vararg args: Any?): Any?
}

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))
    fun warn(vararg args: Any?) = log(*args)
}

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

object UTSAndroid {
    fun getAppContext(): Context? =
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context?
}
