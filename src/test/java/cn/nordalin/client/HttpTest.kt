/*
 * Robolectric tests of the page's UrlRequest handler against a MockWebServer. Each test posts
 * request text through Page.call, then checks both what the server received and the answer text.
 * The tests cover query params on GET, form encoding on POST, JSON bodies, cookies that outlast
 * the activity, and the two failure shapes. Queued responses and takeRequest are matched in order,
 * so each takeRequest follows the call that caused it.
 */
package cn.nordalin.client

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpTest {
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    /**
     * The word URL in the request text becomes the server's /a address, and server.url starts the
     * server if it is not yet running.
     */
    private fun request(page: Page, data: String) = page.call("UrlRequest", data.replace("URL", server.url("/a").toString()))

    @Test
    fun getFormAndJsonRequestsArriveAsSentAndAnswerStatusAndBody() {
        // There are three identical 201 responses, one per request below, and only the first
        // answer text is checked.
        repeat(3) { server.enqueue(MockResponse().setResponseCode(201).setBody("it's \"ok\"")) }
        val page = Page()
        // The body comes back as a quoted string with its inner quotes escaped, while status is a
        // bare number. The params are appended after the existing x=1 query, with the space
        // encoded as %20, not +.
        assertEquals("{status:201,body:\"it's \\\"ok\\\"\"}", request(page, "{url:'URL?x=1',headers:{H:'v'},params:{q:'1 2'}}"))
        server.takeRequest().apply {
            assertEquals("GET /a?x=1&q=1%202", "$method $path")
            assertEquals("v", getHeader("H"))
        }
        // A POST with params and no body sends them as a form body, not in the query.
        request(page, "{url:'URL',method:'POST',params:{a:'b c'}}")
        server.takeRequest().apply {
            assertEquals("a=b%20c", body.readUtf8())
            assertEquals("application/x-www-form-urlencoded", getHeader("Content-Type"))
        }
        // The method matches whatever its case, and an object body is sent as JSON with a charset
        // while its custom header is kept.
        request(page, "{url:'URL',method:'post',headers:{H:'j'},body:{k:1}}")
        server.takeRequest().apply {
            assertEquals("{\"k\":1}", body.readUtf8())
            assertEquals("application/json; charset=utf-8", getHeader("Content-Type"))
            assertEquals("j", getHeader("H"))
        }
    }

    @Test
    fun cookiesComeBackAndSurviveANewClient() {
        // Max-Age makes the cookie persistent, which lets it outlast the first page's activity.
        server.enqueue(MockResponse().addHeader("Set-Cookie", "s=1; Max-Age=3600"))
        repeat(2) { server.enqueue(MockResponse()) }
        val page = Page()
        request(page, "{url:'URL'}")
        server.takeRequest()
        request(page, "{url:'URL'}")
        assertEquals("s=1", server.takeRequest().getHeader("Cookie"))
        // A fresh Page builds a new MainActivity, and the cookie still arrives, so it is read back
        // from stored cookies.
        request(Page(), "{url:'URL'}")
        assertEquals("s=1", server.takeRequest().getHeader("Cookie"))
    }

    @Test
    fun badUrlAnswers500AndRefusedConnectionAnError() {
        val page = Page()
        // An unparsable URL answers status 500 with an empty body instead of an err field.
        assertEquals("{status:500,body:\"\"}", page.call("UrlRequest", "{url:'not a url'}"))
        server.start()
        val url = server.url("/").toString()
        // Shutting the server down after taking its address leaves a port that refuses the
        // connection, so the answer is an err holding the ConnectException text.
        server.shutdown()
        assertTrue(page.call("UrlRequest", "{url:'$url',method:'POST',body:'x'}")!!.startsWith("{err:\"java.net.ConnectException"))
    }
}
