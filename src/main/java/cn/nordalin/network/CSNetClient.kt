/*
 * Sends HTTP requests through one shared OkHttp client and wraps every result in a NetResponse.
 * The client is built lazily on the first request, with cookies kept in SharedPreferences so they
 * survive app restarts. JSON posts, form posts and GETs all add the caller's headers the same way
 * before running the call. Each call blocks the calling thread, and network failures surface as
 * OkHttp exceptions to the caller.
 */
package cn.nordalin.network

import android.content.Context
import app.util.DebugUtils
import http.NetResponse
import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

class CSNetClient(context: Context) {

    /**
     * Built once on first use, so the Context is used only then and the debug setting is read only
     * at that moment.
     */
    private val okLazy = lazy {
        val builder = OkHttpClient.Builder()
            .cookieJar(
                PersistentCookieJar(
                    SetCookieCache(),
                    SharedPrefsCookiePersistor(
                        context.getSharedPreferences(
                            "cookie_store",
                            Context.MODE_PRIVATE
                        )
                    )
                )
            )

        // Turning debugging on after the first request has no effect, because the client already
        // exists.
        if (DebugUtils.getDebugEnabled()) {
            val loggingInterceptor = HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
                override fun log(message: String) {
                    DebugUtils.logDebug("network_info", message)
                }
            })
            // BODY level writes headers and full request and response bodies to the debug log.
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY)
            builder.addInterceptor(loggingInterceptor)
        }

        builder.build()
    }
    /**
     * Parsed once and reused for every JSON post.
     */
    private val jsonLazy = lazy { MediaType.parse("application/json; charset=utf-8") }

    /**
     * Sends data unchanged as the body, so the caller must pass text that is already serialized
     * JSON.
     */
    fun postJson(url: String, headers : Map<String, String>?, data: String): NetResponse {
        val client = getOkClient()
        val reqBuilder = Request.Builder().url(url)
        if (headers != null) {
            // addHeader appends, so a header name the caller repeats elsewhere can be sent more
            // than once.
            for (e in headers) {
                reqBuilder.addHeader(e.key, e.value)
            }
        }
        val mediaType = getJsonMediaType()
        // execute() runs synchronously and throws on connection failure; nothing here catches it.
        val resp = client.newCall(
            reqBuilder.post(RequestBody.create(mediaType, data)).build()
        ).execute()
        return NetResponse(resp)
    }

    fun postForm(url: String, headers : Map<String, String>?, params : Map<String, String>) : NetResponse {
        val client = getOkClient()
        val reqBuilder = Request.Builder().url(url)
        if (headers != null) {
            for (e in headers) {
                reqBuilder.addHeader(e.key, e.value)
            }
        }
        // An empty params map gives an empty url-encoded form body.
        val formBuilder = FormBody.Builder()
        for (e in params) {
            formBuilder.add(e.key, e.value)
        }
        return NetResponse(client.newCall(reqBuilder.post(formBuilder.build()).build()).execute())
    }

    fun get(url: String, headers : Map<String, String>?, queries : Map<String, String>? = null) : NetResponse {
        // If the url cannot be parsed, no request is sent: the answer is a 500 with an empty body.
        val httpUrl = HttpUrl.parse(url)
        val resp : Response = if (httpUrl != null) {
            val urlBuilder = httpUrl.newBuilder()
            if (queries != null) {
                for (entry in queries) {
                    urlBuilder.addQueryParameter(entry.key, entry.value)
                }
            }
            val finalUrl = urlBuilder.build()
            val reqBuilder = Request.Builder().url(finalUrl)
            if (headers != null) {
                for (entry in headers) {
                    reqBuilder.addHeader(entry.key, entry.value)
                }
            }
            // If execute yields null, a 500 response is built for the same request.
            getOkClient().newCall(reqBuilder.get().build()).execute() ?: Response.Builder().request(reqBuilder.build())
                .protocol(Protocol.HTTP_1_1).message("").code(500).build()
        } else {
            // Response.Builder requires a request, protocol, message and code, so all four are
            // set.
            Response.Builder().request(Request.Builder().url("http://localhost/").build())
                .protocol(Protocol.HTTP_1_1).message("").code(500).build()
        }
        return NetResponse(
            resp
        )
    }

    private fun getOkClient() = okLazy.value
    private fun getJsonMediaType() = jsonLazy.value

}
