/*
 * Signals a compose failure whose message is a status code; toJson wraps it under "status".
 */
package app.compose2

import org.json.JSONException
import org.json.JSONObject

class ComposeException(message: String) : java.lang.RuntimeException(message) {

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val result = JSONObject()
        result.put("status", message)
        return result
    }

}
