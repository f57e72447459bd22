/*
 * Stand-in for the mail-campaign web service (PHP) that ApiClient talks to: login.php,
 * index.php, logout.php, forgot.php, api.php, verify-run.php and app-auth.php, over plain HTTP
 * on 127.0.0.1 with a session cookie. The Google sign-in service is not rebuilt: its start page,
 * oauth-google.php, signs in the Google email set in googleEmail (system property stub.google)
 * and redirects to mailpilot://auth with a token. Users come from stubs/users.json; reset codes
 * are printed, as its outbox, and kept in outbox. Run by itself: main() below.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class WebService(port: Int = 0, usersFile: File = File("stubs/users.json")) {
    private class Session(var email: String? = null, var forgot: String? = null, var code: String? = null, var codeUntil: Long = 0) {
        val csrf = hex(16)
    }

    private val users = JSONArray(usersFile.readText()).let { a -> (0 until a.length()).associate { a.getJSONObject(it).let { u -> u.getString("email") to u } } }
    private val sessions = ConcurrentHashMap<String, Session>()
    private val wrongTries = ConcurrentHashMap<String, MutableList<Long>>()
    private val tokens = ConcurrentHashMap<String, String>()
    var googleEmail: String = System.getProperty("stub.google", "ann@example.com")
    /** The last reset code sent to each email. */
    val outbox = ConcurrentHashMap<String, String>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        createContext("/") { ex -> ex.use { runCatching { handle(it) }.onFailure { e -> e.printStackTrace(); send(ex, 500, e.toString()) } } }
        start()
    }
    val base = "http://127.0.0.1:${server.address.port}/"

    private fun handle(ex: HttpExchange) {
        val s = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }
            .map { it.trim() }.firstOrNull { it.startsWith("sid=") }?.let { sessions[it.substring(4)] }
        val body = ex.requestBody.readBytes().decodeToString()
        when (ex.requestURI.path) {
            "/login.php" -> login(ex, form(body))
            "/index.php" -> if (s?.email == null) redirect(ex, "login.php")
                else page(ex, "<script>var CSRF_TOKEN = \"${s.csrf}\";</script><h1>${s.email}</h1>")
            "/logout.php" -> { sessions.values.remove(s); redirect(ex, "login.php") }
            "/forgot.php" -> forgot(ex, s, form(body))
            "/api.php" -> api(ex, s, JSONObject(body))
            "/verify-run.php" -> verify(ex, s, JSONObject(body))
            "/oauth-google.php" -> redirect(ex, if (googleEmail.isEmpty()) "mailpilot://auth?error=setup"
                else "mailpilot://auth?token=" + hex(16).also { tokens[it] = googleEmail })
            "/app-auth.php" -> appAuth(ex, JSONObject(body).optString("token"))
            else -> send(ex, 404, "Not found")
        }
    }

    private fun login(ex: HttpExchange, f: Map<String, String>) {
        if (ex.requestMethod != "POST") return page(ex, LOGIN_FORM)
        val email = f["email"].orEmpty().lowercase()
        val now = System.currentTimeMillis()
        val tries = wrongTries.getOrPut(email) { mutableListOf() }.apply { removeAll { it < now - LOCK_MS } }
        if (tries.size >= MAX_TRIES) return page(ex, err("Too many wrong attempts. Try again later.") + LOGIN_FORM)
        if (users[email]?.getString("password") != f["password"]) {
            tries.add(now)
            return page(ex, err("Wrong username or password") + LOGIN_FORM)
        }
        tries.clear()
        newSession(ex, email)
        redirect(ex, "index.php")
    }

    private fun forgot(ex: HttpExchange, s: Session?, f: Map<String, String>) {
        if (f["action"] == "lookup") {
            val u = users[f["email"].orEmpty().lowercase()] ?: return page(ex, err("No account found for this email."))
            (s ?: newSession(ex, null)).forgot = u.getString("email")
            val masked = u.getString("email").replace(Regex("(?<=^.)[^@]*"), "***")
            return page(ex, "<p>The code will be sent to: <b>$masked</b></p><button>Send code</button>")
        }
        val email = s?.forgot ?: return page(ex, err("Request not found. Start again."))
        if (f["action"] == "send") {
            val code = (100000 + SecureRandom().nextInt(900000)).toString()
            s.code = code
            s.codeUntil = System.currentTimeMillis() + CODE_MS
            outbox[email] = code
            println("outbox: to $email: your reset code is $code")
            return page(ex, "<div class=\"ok\">A code was sent to your email.</div><input name=\"code\">")
        }
        when {
            System.currentTimeMillis() > s.codeUntil -> page(ex, err("Code expired. Start again."))
            f["code"] != s.code -> page(ex, err("Wrong code."))
            f["password"] != f["password2"] -> page(ex, err("Passwords do not match."))
            else -> {
                users.getValue(email).put("password", f["password"])
                s.forgot = null
                s.code = null
                redirect(ex, "login.php")
            }
        }
    }

    private fun api(ex: HttpExchange, s: Session?, req: JSONObject) {
        val u = s?.email?.let { users[it] } ?: return json(ex, 401, JSONObject().put("ok", false).put("error", "Not logged in"))
        val type = req.optString("type")
        if (type != "GET" && req.optString("csrf") != s.csrf) return json(ex, 401, JSONObject().put("ok", false).put("error", "Bad token"))
        val sent = u.getJSONArray("sent")
        val light = JSONObject().put("ok", true).put("counts", JSONObject().put("sent", sent.length()))
            .put("folders", JSONArray(listOf("Inbox", "Sent")))
        json(ex, 200, when (type) {
            "GET" -> light.put("sent", sent).put("settings", u.optJSONObject("settings") ?: JSONObject())
            "GET_LIGHT" -> light
            "SAVE" -> {
                val settings = u.optJSONObject("settings") ?: JSONObject().also { u.put("settings", it) }
                val patch = req.getJSONObject("patch")
                for (k in patch.keys()) settings.put(k, patch.get(k))
                JSONObject().put("ok", true).put("settings", settings)
            }
            else -> JSONObject().put("ok", false).put("error", "Unknown type")
        })
    }

    private fun verify(ex: HttpExchange, s: Session?, req: JSONObject) {
        if (s?.email == null || req.optString("csrf") != s.csrf) return send(ex, 401, "")
        ex.responseHeaders["Content-Type"] = "application/x-ndjson"
        ex.sendResponseHeaders(200, 0)
        val emails = req.getJSONArray("emails")
        val verdicts = mutableMapOf<String, Int>()
        for (i in 0 until emails.length()) {
            val e = emails.getString(i)
            val (verdict, reason) = when {
                !Regex("[^@\\s]+@[^@\\s]+\\.[a-z]{2,}", RegexOption.IGNORE_CASE).matches(e) -> "invalid" to "syntax"
                Regex("(info|admin|sales|support|noreply)@.*").matches(e.lowercase()) -> "risky" to "role address"
                else -> "valid" to "ok"
            }
            verdicts.merge(verdict, 1, Int::plus)
            ex.responseBody.write((JSONObject().put("email", e).put("verdict", verdict).put("reason", reason).toString() + "\n").toByteArray())
            ex.responseBody.flush()
        }
        ex.responseBody.write(JSONObject(verdicts.toMap()).put("done", true).put("total", emails.length()).toString().toByteArray())
    }

    private fun appAuth(ex: HttpExchange, token: String) {
        val email = tokens.remove(token)
        val u = email?.let { users[it] }
        val error = when {
            googleEmail.isEmpty() -> "setup"
            email == null -> "token"
            u == null -> "no_account"
            !u.getBoolean("active") -> "inactive"
            LocalDate.parse(u.getString("until")) < LocalDate.now() -> "expired"
            else -> null
        }
        if (error != null) return json(ex, 200, JSONObject().put("ok", false).put("error", error))
        json(ex, 200, JSONObject().put("ok", true).put("csrf", newSession(ex, email).csrf))
    }

    /** Starts a session for [email] and sets its cookie on the reply. */
    private fun newSession(ex: HttpExchange, email: String?): Session {
        val sid = hex(16)
        ex.responseHeaders.add("Set-Cookie", "sid=$sid; Path=/; HttpOnly")
        return Session(email).also { sessions[sid] = it }
    }

    private fun form(body: String): Map<String, String> = body.split("&").filter { "=" in it }
        .associate { kv -> kv.split("=", limit = 2).map { URLDecoder.decode(it, "UTF-8") }.let { it[0] to it[1] } }

    private fun err(msg: String) = "<div class=\"err\">$msg</div>"
    private fun page(ex: HttpExchange, html: String) = send(ex, 200, "<html><body>$html</body></html>", "text/html")
    private fun json(ex: HttpExchange, code: Int, o: JSONObject) = send(ex, code, o.toString(), "application/json")
    private fun redirect(ex: HttpExchange, to: String) {
        ex.responseHeaders["Location"] = to
        ex.sendResponseHeaders(302, -1)
    }

    private fun send(ex: HttpExchange, code: Int, text: String, type: String = "text/plain") {
        val bytes = text.toByteArray()
        ex.responseHeaders["Content-Type"] = "$type; charset=utf-8"
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    fun stop() = server.stop(0)

    companion object {
        const val MAX_TRIES = 5
        const val LOCK_MS = 5 * 60_000L
        const val CODE_MS = 10 * 60_000L
        private const val LOGIN_FORM = "<form method=\"post\"><input name=\"email\"><input name=\"password\" type=\"password\"></form>"
        private fun hex(n: Int) = ByteArray(n).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
    }
}

/** Runs the stand-in by itself on 127.0.0.1 (port: system property stub.port, else a free one). */
fun main() {
    val service = WebService(System.getProperty("stub.port", "0").toInt())
    println("web service stand-in at ${service.base}")
    Thread.currentThread().join()
}
