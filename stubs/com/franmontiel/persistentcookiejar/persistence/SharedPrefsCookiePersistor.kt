// Stand-in for PersistentCookieJar's SharedPrefsCookiePersistor (not served): lasting cookies kept in the given SharedPreferences as Set-Cookie text.
package com.franmontiel.persistentcookiejar.persistence

import android.content.SharedPreferences
import com.franmontiel.persistentcookiejar.cache.cookieKey
import okhttp3.Cookie
import okhttp3.HttpUrl

class SharedPrefsCookiePersistor(private val prefs: SharedPreferences) {
    fun loadAll(): List<Cookie> = prefs.all.mapNotNull { (key, value) ->
        Cookie.parse(HttpUrl.Builder().scheme("http").host(key.substringBefore('|')).build(), value as String)
    }

    /**
     * Session cookies (no expiry) stay in memory only.
     */
    fun saveAll(cookies: Collection<Cookie>) {
        val editor = prefs.edit()
        cookies.forEach { if (it.persistent()) editor.putString(cookieKey(it), it.toString()) else editor.remove(cookieKey(it)) }
        editor.apply()
    }

    fun removeAll(cookies: Collection<Cookie>) {
        val editor = prefs.edit()
        cookies.forEach { editor.remove(cookieKey(it)) }
        editor.apply()
    }
}
