/*
 * Talks to a PHP web service the way a browser session would: form posts for login and password
 * reset, a JSON login with a Google ID token, JSON posts to api.php, and a streamed verification
 * call. All four OkHttp clients share one cookie jar, so a session set by any call is seen by
 * every later one; the jar's cookies go to SessionStore on each save, and restoreCookies can load
 * them back. A CSRF token is cached in csrfToken and scraped from index.php when missing. The JSON
 * paths refetch it and retry once when the server reports an expired session. A login or restored
 * cookies must come first, or no token can be scraped.
 */
package com.renritec.mailpilot

import java.util.Collections
import java.util.concurrent.TimeUnit
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP + session layer. OkHttp with a cookie jar holds the session:
 * form posts to login.php / forgot.php establish it, then JSON POSTs to
 * api.php drive the rest of the app.
 */
object ApiClient {
    /** The system property mailpilot.base points the client at another server, e.g. a test one. */
    private val BASE = System.getProperty("mailpilot.base", "https://service.example/")

    private val LOGIN_URL = BASE + "login.php"
    private val FORGOT_URL = BASE + "forgot.php"
    private val INDEX_URL = BASE + "index.php"
    private val LOGOUT_URL = BASE + "logout.php"
    private val API_URL = BASE + "api.php"

    private const val UA = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36"

    /**
     * Key is the request host for cookies set by responses, and the cookie's own domain for
     * restored ones; LinkedHashMap keeps insertion order.
     */
    private val cookieStore = Collections.synchronizedMap(LinkedHashMap<String, MutableList<Cookie>>())

    private val cookieJar = object : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) = synchronized(cookieStore) {
            val list = cookieStore.getOrPut(url.host) { mutableListOf() }
            for (c in cookies) {
                // A cookie with the same name and path replaces the stored one, so a refreshed
                // session cookie overwrites rather than piling up next to the old value.
                list.removeAll { it.name == c.name && it.path == c.path }
                list.add(c)
            }
            // Keep the on-disk session in step with the live jar.
            try { SessionStore.save(cookieStore.values.flatten()) } catch (e: Exception) {}
        }

        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            val now = System.currentTimeMillis()
            // Lookup is by exact host string, and expired cookies are only filtered out here, not
            // removed from the store.
            return synchronized(cookieStore) { cookieStore[url.host].orEmpty().filter { it.expiresAt > now } }
        }
    }

    /** Normal UI calls: 30s read, 45s call timeout. */
    private val client: OkHttpClient = uaClient(readTimeoutSec = 30, callTimeoutSec = 45)

    /** Full state fetches get a longer budget. */
    private val stateClient: OkHttpClient = uaClient(readTimeoutSec = 60, callTimeoutSec = 75)

    /** Snappy budget for light polls and cheap actions. */
    private val lightClient: OkHttpClient = uaClient(readTimeoutSec = 15, callTimeoutSec = 20)

    /** The verification stream: long read and call budgets. */
    private val streamClient: OkHttpClient = uaClient(readTimeoutSec = 600, callTimeoutSec = 660)

    /**
     * Every client built here uses the same cookieJar, and the interceptor sets the User-Agent
     * header on every request, replacing any value already there.
     */
    private fun uaClient(readTimeoutSec: Long, callTimeoutSec: Long): OkHttpClient =
        OkHttpClient.Builder()
            .cookieJar(cookieJar)
            .followRedirects(true)
            .followSslRedirects(true)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(readTimeoutSec, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .callTimeout(callTimeoutSec, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header("User-Agent", UA).build())
            }
            .build()

    /**
     * Volatile so a token written by one thread is seen by calls on others; null means the next
     * API call scrapes a fresh one.
     */
    @Volatile private var csrfToken: String? = null

    // ---------- form endpoints (login / forgot) ----------

    private fun formPost(url: String, fields: Map<String, String>): FormResult {
        val form = FormBody.Builder().apply {
            for ((k, v) in fields) add(k, v)
        }.build()
        val req = Request.Builder().url(url).post(form).build()
        // Redirects are followed, so resp.request.url is the URL after the last redirect; login
        // and forgotVerify use it to detect success. A body that fails to read becomes an empty
        // string.
        client.newCall(req).execute().use { resp ->
            val body = runCatching { resp.body?.string() }.getOrNull().orEmpty()
            return FormResult(resp.request.url.toString(), body)
        }
    }

    fun extractErr(body: String): String? {
        // (?s) lets the match span newlines, and the lazy group stops at the first closing div; a
        // match that is blank after decoding yields null.
        val m = Regex("""(?s)<div class="err">(.*?)</div>""").find(body) ?: return null
        val t = decodeHtml(m.groupValues[1]).trim()
        return if (t.isEmpty()) null else t
    }

    fun extractOk(body: String): String? {
        val m = Regex("""(?s)<div class="ok">(.*?)</div>""").find(body) ?: return null
        val t = decodeHtml(m.groupValues[1]).trim()
        return if (t.isEmpty()) null else t
    }

    /**
     * Tags are stripped first, then only these five entities are decoded, in this order.
     */
    private fun decodeHtml(s: String): String =
        s.replace(Regex("<[^>]+>"), "")
            .replace("&quot;", "\"")
            .replace("&#039;", "'")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&amp;", "&")
            .trim()

    /** Pull the masked address out of the "sent to" hint on forgot.php. */
    fun extractMasked(body: String): String? =
        Regex("""The code will be sent to:\s*<b[^>]*>([^<]+)</b>""")
            .find(body)?.groupValues?.get(1)?.trim()

    /** @return null on success, else an error message. */
    fun login(email: String, password: String): String? {
        val res = formPost(LOGIN_URL, mapOf("email" to email, "password" to password))
        return when {
            // Checked before the redirect test, so a lockout message wins even if the page also
            // mentions index.php.
            res.body.contains("Too many wrong attempts") ->
                "Too many wrong attempts. Try again in 5 minutes."
            // Success is recognised only by the redirect landing on index.php; the token is
            // cleared so the first API call scrapes one tied to the new session.
            res.finalUrl.contains("index.php") -> {
                csrfToken = null // fetched lazily
                null
            }
            res.body.contains("Wrong username or password") -> "Wrong username or password."
            else -> extractErr(res.body) ?: "Login failed. Please check your email and password."
        }
    }

    /**
     * Log in with a Google ID token instead of a password. The token is
     * sent to app-auth.php; on success the server answers JSON with "ok"
     * and a CSRF token.
     * @return null on success, else a human-readable error.
     */
    fun appAuth(token: String): String? {
        val payload = JSONObject().put("token", token)
        val body = payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        val req = Request.Builder().url(BASE + "app-auth.php").post(body).build()
        client.newCall(req).execute().use { resp ->
            val text = runCatching { resp.body?.string() }.getOrNull().orEmpty()
            val res = runCatching { JSONObject(text) }.getOrNull()
            if (resp.isSuccessful && res?.optBoolean("ok") == true) {
                // An empty "csrf" field is stored as null, so the token is scraped lazily later
                // instead of sending an empty one.
                csrfToken = res.optString("csrf").ifEmpty { null }
                return null
            }
            // Unknown codes and unparsable or non-JSON replies (res is null) all fall to the
            // generic message.
            return when (res?.optString("error")) {
                "no_account" -> "No account found for this email. Ask the admin to create your account."
                "expired" -> "Your access has ended. Please contact the admin."
                "inactive" -> "This account is not active. Contact the admin."
                "setup" -> "Google login is not set up yet."
                else -> "Google sign-in session expired. Try again."
            }
        }
    }

    fun forgotLookup(email: String): StepResult {
        val res = formPost(FORGOT_URL, mapOf("action" to "lookup", "email" to email))
        // Any error box on the page wins over the other checks.
        extractErr(res.body)?.let { return StepResult(it) }
        // The "Send code" button marks a successful lookup; the masked address is null if the hint
        // is missing. forgotSend posts no email, so only the cookie jar links it to this lookup.
        if (res.body.contains("Send code")) {
            return StepResult(null, null, extractMasked(res.body))
        }
        return StepResult(
            "No account found for this email, or this email is not set on that account. " +
                "Contact the admin."
        )
    }

    fun forgotSend(): StepResult {
        val res = formPost(FORGOT_URL, mapOf("action" to "send"))
        extractErr(res.body)?.let { return StepResult(it) }
        // A code input on the returned page means the flow moved on to the verify step; the ok box
        // text, if any, goes back as the notice.
        if (res.body.contains("name=\"code\"")) {
            return StepResult(null, extractOk(res.body))
        }
        return StepResult("Could not send the code — try again shortly.")
    }

    /** @return null on success, else an error message. */
    fun forgotVerify(code: String, password: String, password2: String): String? {
        val res = formPost(
            FORGOT_URL,
            mapOf("action" to "verify", "code" to code, "password" to password, "password2" to password2)
        )
        extractErr(res.body)?.let { return it }
        // Only a redirect to login.php counts as a completed reset.
        if (res.finalUrl.contains("login.php")) return null
        return "Password reset failed. Try again."
    }

    // ---------- JSON API (api.php) ----------

    /** The current session CSRF token, fetching one if this client doesn't
     * have one yet. null when none could be fetched. */
    fun currentCsrf(): String? = csrfToken ?: fetchCsrf()

    /**
     * POST [emails] to verify-run.php and read the NDJSON reply; each parsed
     * line is handed to [onLine] and the last parsed line is returned.
     * @throws ApiException on an expired session, an HTTP error or an empty response.
     */
    fun verifyEmails(emails: List<String>, onLine: (JSONObject) -> Unit): JSONObject {
        // attempt is 0 on the first pass and 1 on the single retry; the loop ends by returning or
        // throwing.
        var attempt = 0
        while (true) {
            try {
                // The first pass may send a null token (org.json drops a key put with null); the
                // retry forces a fresh scrape and fails if none is found.
                val csrf = if (attempt == 0) (csrfToken ?: fetchCsrf())
                           else fetchCsrf() ?: throw ApiException("Session expired. Please log in again.")
                val payload = JSONObject()
                    .put("emails", JSONArray(emails))
                    .put("csrf", csrf)
                val body = payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
                val req = Request.Builder().url(BASE + "verify-run.php").post(body).build()
                var last = JSONObject()
                var sawLine = false
                // streamClient allows a 600s read, and lines are read one at a time so onLine
                // fires as each result arrives rather than after the whole reply.
                streamClient.newCall(req).execute().use { resp ->
                    if (resp.code == 401 || resp.code == 403)
                        throw ApiException("Session expired. Please log in again.")
                    if (!resp.isSuccessful)
                        throw ApiException("Server error (HTTP ${resp.code}).")
                    val src = resp.body?.source() ?: throw ApiException("No response from server.")
                    while (!src.exhausted()) {
                        val ln = src.readUtf8Line() ?: break
                        if (ln.isBlank()) continue
                        sawLine = true
                        // An unparsable line still sets sawLine but is skipped, so a reply of only
                        // non-JSON lines returns the empty JSONObject instead of throwing.
                        val obj = runCatching { JSONObject(ln) }.getOrNull() ?: continue
                        last = obj
                        onLine(obj)
                    }
                    if (!sawLine)
                        throw ApiException("No response from server.")
                    return last
                }
            } catch (e: ApiException) {
                // Session expired on the first attempt → drop the cached
                // token, refetch once and retry whole.
                if (attempt == 0 && e.message?.contains("Session expired") == true) {
                    csrfToken = null
                    attempt++
                    continue
                }
                throw e
            }
        }
    }

    /** Best-effort server-side session invalidation. Never throws. */
    fun serverLogout() {
        try {
            val req = Request.Builder().url(LOGOUT_URL).get().build()
            // The response is closed unread, and any failure is swallowed.
            client.newCall(req).execute().close()
        } catch (e: Exception) {
        }
    }

    /** Invalidate server-side (best effort), then drop local session state. */
    fun logout() {
        // Runs before clearing so the logout request still carries the session cookies.
        serverLogout()
        clearLocalSession()
    }

    /** Drop local session state without the best-effort server-side call —
     * for flows where that call already happened (or can't happen). */
    fun clearLocalSession() {
        // Clears the in-memory cookies, the cached token and the saved session together.
        cookieStore.clear()
        csrfToken = null
        try { SessionStore.clear() } catch (e: Exception) {}
    }

    // ---------- persisted session ----------

    /** Load a saved session back into the cookie store. */
    fun restoreCookies(cookies: List<Cookie>) {
        // Unlike saveFromResponse, this does not call SessionStore.save, and cookies are keyed by
        // domain, so loadForRequest finds them only when the request host equals that domain.
        for (c in cookies) {
            // Keyed by the cookie's own domain.
            val list = cookieStore.getOrPut(c.domain) { mutableListOf() }
            list.removeAll { it.name == c.name && it.path == c.path && it.domain == c.domain }
            list.add(c)
        }
    }

    /** True if any cookies are stored — i.e. have a captured session. */
    fun hasCookies(): Boolean =
        synchronized(cookieStore) { cookieStore.values.any { it.isNotEmpty() } }

    /** Load the CSRF token by scraping it out of the INDEX_URL HTML.
     * Returns null when the page fails or carries no token. */
    fun fetchCsrf(): String? {
        // Sends the current session cookies; a non-2xx reply returns null without touching the
        // cached token.
        val req = Request.Builder().url(INDEX_URL).get().build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val html = resp.body?.string() ?: return null
            // A double-quoted hex token is tried first, then a single-quoted value of any
            // characters.
            val m = Regex("""CSRF_TOKEN\s*=\s*"([0-9a-fA-F]+)"""").find(html)
                ?: Regex("""CSRF_TOKEN\s*=\s*'([^']+)'""").find(html)
            // Written even when nothing matched, so a page without a token clears a stale cached
            // one.
            csrfToken = m?.groupValues?.get(1)
            return csrfToken
        }
    }

    /**
     * Only 401 is mapped to expiry here. A non-JSON body becomes "Server error (HTTP n)", and a
     * reply without ok true throws its "error" text, e.g. {"ok":false,"error":"Unknown type"}
     * throws "Unknown type".
     */
    private fun postApi(payload: JSONObject, httpClient: OkHttpClient = client): JSONObject {
        val body = payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        val req = Request.Builder().url(API_URL).post(body).build()
        httpClient.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (resp.code == 401) throw ApiException("Session expired. Please log in again.")
            val json = runCatching { JSONObject(text) }.getOrElse {
                throw ApiException("Server error (HTTP ${resp.code}).")
            }
            if (!json.optBoolean("ok", false)) {
                throw ApiException(json.optString("error", "Server error."))
            }
            return json
        }
    }

    /**
     * Goes straight to postApi, so no csrf field is added and there is no expiry retry.
     */
    fun getState(): JSONObject = postApi(JSONObject().put("type", "GET"), stateClient)

    /** Lightweight counts + folder list. */
    fun getStateLight(): JSONObject = apiCallLight("GET_LIGHT")

    /**
     * getStateLight() with a fallback to the full getState() when the reply
     * has no counts or the server answers "Unknown type". Any other failure
     * propagates to the caller unchanged.
     */
    fun getStateLightOrFull(): JSONObject = try {
        val light = getStateLight()
        // A light reply lacking "counts" costs a second, full request.
        if (light.has("counts")) light else getState()
    } catch (e: ApiException) {
        if ((e.message ?: "").contains("Unknown type")) getState() else throw e
    }

    /** Light-budget call — for polls and cheap live fetches. */
    fun apiCallLight(type: String, extra: JSONObject? = null): JSONObject =
        apiCallWith(type, extra, lightClient)

    /** Standard UI call with retry-on-expiry behavior. */
    fun apiCall(type: String, extra: JSONObject? = null): JSONObject =
        apiCallWith(type, extra, client)

    /** Long-budget variant for slow server calls. */
    fun apiCallLong(type: String, extra: JSONObject? = null): JSONObject =
        apiCallWith(type, extra, stateClient)

    /**
     * Requires a token up front, scraping one if none is cached; with none available it throws the
     * expiry message at once.
     */
    private fun apiCallWith(type: String, extra: JSONObject?, httpClient: OkHttpClient): JSONObject {
        var csrf = csrfToken ?: fetchCsrf() ?: throw ApiException("Session expired. Please log in again.")
        val payload = JSONObject().put("type", type).put("csrf", csrf).apply {
            if (extra != null) {
                // Extra keys are copied after type and csrf, so an extra "type" or "csrf" key
                // overrides them.
                for (k in extra.keys()) put(k, extra.get(k))
            }
        }
        return try {
            postApi(payload, httpClient)
        } catch (e: ApiException) {
            // One retry on an expired session: refetch the CSRF token and refire.
            if (e.message?.contains("Session expired") != true) throw e
            // If no fresh token can be scraped, the original expiry exception is rethrown; the
            // second postApi is not retried again.
            csrf = fetchCsrf() ?: throw e
            payload.put("csrf", csrf)
            postApi(payload, httpClient)
        }
    }

    fun action(type: String): JSONObject = apiCall(type)

    /**
     * The patch is nested under a "patch" key of a SAVE call, with the same single expiry retry as
     * apiCall.
     */
    fun save(patch: JSONObject): JSONObject =
        apiCall("SAVE", JSONObject().put("patch", patch))
}
