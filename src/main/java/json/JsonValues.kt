package json

import org.json.JSONArray
import org.json.JSONObject

/** Turns org.json values into the plain maps, lists and nulls that channels carry. */
object JsonValues {
    @JvmStatic
    fun unwrap(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWithTo(LinkedHashMap<Any?, Any?>()) { unwrap(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { unwrap(value.get(it)) }
        else -> value
    }

    @JvmStatic
    fun normalize(values: Map<Any?, Any?>): LinkedHashMap<Any?, Any?> =
        values.mapValuesTo(LinkedHashMap()) { unwrap(it.value) }
}
