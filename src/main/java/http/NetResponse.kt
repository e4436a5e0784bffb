package http

import okhttp3.Response

/**
 * The status code and body text of a response, read at once; a body is closed once read.
 */
class NetResponse(response: Response) {
    val code: Int = response.code()
    val body: String = response.body()?.use { it.string() } ?: ""
}
