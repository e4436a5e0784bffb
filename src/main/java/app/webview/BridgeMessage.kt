/*
 * Carries an id, type and optional payload; toString renders a JavaScript object literal, dropping
 * data when null.
 */
package app.webview

import org.json.JSONObject

data class BridgeMessage(val id : String, val type : String, var data : String? = null) {

    /**
     * A null error message becomes the quoted text "null".
     */
    constructor(id : String, type : String, error : Exception) : this(id, type, "{err:${JSONObject.quote("${error.message}")}}")

    override fun toString(): String {
        return if (data != null) {
            "{id:${id},type:'${type}',data:${data}}"
        } else {
            "{id:${id},type:'${type}'}"
        }
    }
}
