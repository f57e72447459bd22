/*
 * Keeps the session cookies in the app's SharedPreferences, so that a saved session survives a
 * restart of the app. Each cookie is stored with its name, value, domain, path and expiry.
 */
package com.renritec.mailpilot

import android.content.Context
import android.content.SharedPreferences
import okhttp3.Cookie
import org.json.JSONArray
import org.json.JSONObject

object SessionStore {
    private const val KEY = "cookies"
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)
    }

    fun save(cookies: List<Cookie>) {
        val arr = JSONArray()
        for (c in cookies) {
            arr.put(
                JSONObject().put("name", c.name).put("value", c.value).put("domain", c.domain)
                    .put("path", c.path).put("expiresAt", c.expiresAt)
            )
        }
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    /** @return the saved cookies, or null when no session is saved. */
    fun load(): List<Cookie>? {
        val arr = JSONArray(prefs.getString(KEY, null) ?: return null)
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Cookie.Builder().name(o.getString("name")).value(o.getString("value"))
                .domain(o.getString("domain")).path(o.getString("path"))
                .expiresAt(o.getLong("expiresAt")).build()
        }
    }

    fun clear() {
        prefs.edit().remove(KEY).apply()
    }
}
