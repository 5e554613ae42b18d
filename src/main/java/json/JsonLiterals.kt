package json

import org.json.JSONObject

/** Writes a value (maps, lists, strings, numbers, booleans, null) as a JSON literal for page scripts. */
object JsonLiterals {
    fun toJson(value: Any?): String = when (val wrapped = JSONObject.wrap(value)) {
        null, JSONObject.NULL -> "null"
        is String -> JSONObject.quote(wrapped)
        else -> wrapped.toString()
    }
}
