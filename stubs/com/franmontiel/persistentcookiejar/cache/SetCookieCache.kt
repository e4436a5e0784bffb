// Stand-in for PersistentCookieJar's SetCookieCache (not served): the cookies in memory, a newer one replacing the one with its name, domain and path.
package com.franmontiel.persistentcookiejar.cache

import okhttp3.Cookie

class SetCookieCache : Iterable<Cookie> {
    private val cookies = LinkedHashMap<String, Cookie>()

    fun addAll(newCookies: Collection<Cookie>) = newCookies.forEach { cookies[cookieKey(it)] = it }

    fun removeAll(oldCookies: Collection<Cookie>) = oldCookies.forEach { cookies.remove(cookieKey(it)) }

    override fun iterator(): Iterator<Cookie> = cookies.values.iterator()
}

fun cookieKey(cookie: Cookie) = "${cookie.domain()}|${cookie.path()}|${cookie.name()}"
