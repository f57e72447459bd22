/*
 * Stand-in for the Android device that hosts the app, and for the browser that Google sign-in
 * opens. Under Robolectric, Host starts the web service stand-in (WebService.kt), points the app's
 * settings (mailpilot.base, mailpilot.auth) at it, and launches activities as the launcher would;
 * browse follows an address the app opened, as a browser, to the mailpilot:// link that comes back.
 * Start creates MailPilotApp (Robolectric does, from the manifest), launches LoginActivity and
 * prints what the screen shows; with -Dgoogle it also runs Google sign-in through the browser.
 * Run: mvn -q test -Dtest=Start [-Dgoogle]
 */
package stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.renritec.mailpilot.ApiClient
import com.renritec.mailpilot.LoginActivity
import com.renritec.mailpilot.R
import java.net.HttpURLConnection
import java.net.URI
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

object Host {
    /** The web service stand-in; the app's settings point at it before ApiClient is first used. */
    val service = WebService().also {
        System.setProperty("mailpilot.base", it.base)
        System.setProperty("mailpilot.auth", it.base + "oauth-google.php?action=start&app=1")
    }

    /** Each run starts as a new process would: the service up, no session in ApiClient's memory. */
    fun freshApp() {
        service
        ApiClient.clearLocalSession()
    }

    /** Launches LoginActivity as the launcher does, or with [intent]'s data and extras. */
    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)):
        ActivityController<LoginActivity> = launch(LoginActivity::class.java, intent)

    fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent()): ActivityController<T> {
        service // started before the app's first call
        return Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).setup()
    }

    /** Launches the activity that [from] started, with the intent that it gave, once it has. */
    @Suppress("UNCHECKED_CAST")
    fun next(from: Activity): ActivityController<Activity> {
        waitUntil { shadowOf(from).peekNextStartedActivity() != null }
        val intent = shadowOf(from).nextStartedActivity
        return launch(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    /** Waits until [login] shows an error, returned, or starts the next screen: null. */
    fun loginError(login: Activity): String? {
        val error = login.findViewById<TextView>(R.id.errorText)
        waitUntil { error.isShown || shadowOf(login).peekNextStartedActivity() != null }
        return if (error.isShown) error.text.toString() else null
    }

    /** Runs the main thread's queued work until [done] holds; the app's calls run on worker threads. */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Follows [url]'s redirects, as a browser does, until one leaves the web: the app's link. */
    fun browse(url: String): Uri {
        var next = URI(url)
        while (next.scheme == "http" || next.scheme == "https") {
            val c = next.toURL().openConnection() as HttpURLConnection
            c.instanceFollowRedirects = false
            val location = c.getHeaderField("Location") ?: error("$next answered ${c.responseCode} with no link")
            c.disconnect()
            next = next.resolve(location)
        }
        return Uri.parse(next.toString())
    }

    /** The visible texts of [activity]'s screen, buttons in brackets and empty inputs by their hint. */
    fun screen(activity: Activity): List<String> {
        val out = mutableListOf("== ${activity.title} (${activity.javaClass.simpleName})")
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            when (v) {
                is ViewGroup -> for (i in 0 until v.childCount) walk(v.getChildAt(i))
                is Button -> out += "[${v.text}]" + if (v.isEnabled) "" else " (disabled)"
                is EditText -> out += if (v.text.isEmpty()) "<${v.hint}>" else "<${v.text}>"
                is TextView -> if (v.text.isNotEmpty()) out += v.text.toString()
            }
        }
        walk(activity.findViewById(android.R.id.content))
        return out
    }
}

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        println("web service stand-in at ${Host.service.base}")
        val login = Host.launch()
        Host.screen(login.get()).forEach(::println)
        if (System.getProperty("google") == null) return
        login.get().findViewById<Button>(R.id.googleButton).performClick()
        val opened = shadowOf(login.get()).nextStartedActivity.dataString!!
        println("browser opens $opened")
        val link = Host.browse(opened)
        println("browser hands back $link")
        login.newIntent(Intent(Intent.ACTION_VIEW, link))
        if (Host.loginError(login.get()) != null) return Host.screen(login.get()).forEach(::println)
        val main = Host.next(login.get()).get()
        val list = main.findViewById<ViewGroup>(R.id.sentList)
        Host.waitUntil { list.childCount > 0 || main.findViewById<View>(R.id.errorText).isShown }
        Host.screen(main).forEach(::println)
    }
}
