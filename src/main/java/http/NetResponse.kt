package http

import okhttp3.Response

/**
 * The status code and body text of a response, read at once; the response is closed.
 */
class NetResponse(response: Response) {
    val code: Int = response.code()
    val body: String = response.use { it.body()?.string() ?: "" }
}
