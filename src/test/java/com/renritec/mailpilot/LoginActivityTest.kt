/*
 * Exercises LoginActivity against WebService: password login and its messages, Google sign-in
 * through Host's browser, and a saved session across a simulated restart, with outcome turning
 * each attempt into the shown error or null.
 */
package com.renritec.mailpilot

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Host

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @Before
    fun clearSession() = Host.freshApp()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun logIn(login: Activity, email: String, password: String) {
        login.findViewById<EditText>(R.id.emailInput).setText(email)
        login.findViewById<EditText>(R.id.passwordInput).setText(password)
        login.findViewById<Button>(R.id.loginButton).performClick()
    }

    /** Waits for [login] to show an error or start MainActivity; returns the error, or null. */
    private fun outcome(login: Activity): String? = Host.loginError(login) ?: null.also {
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    /** Logs in, then restarts the app: memory is gone, the saved cookies stay and MailPilotApp restores them. */
    private fun restartAfterLogin(endOnServer: Boolean) {
        assertNull(ApiClient.login("ann@example.com", "sunrise42"))
        val saved = SessionStore.load()!!
        if (endOnServer) ApiClient.serverLogout()
        // The cookies are saved again after clearLocalSession, so the store holds the login's
        // cookies whatever clearing did to it.
        ApiClient.clearLocalSession()
        SessionStore.save(saved)
        RuntimeEnvironment.getApplication().onCreate()
    }

    @Test
    fun showsTheAppVersion() {
        assertEquals("App v1.0", Host.launch().get().text(R.id.loginVerValue))
    }

    @Test
    fun passwordLoginOpensMain() {
        val login = Host.launch().get()
        logIn(login, "ann@example.com", "sunrise42")
        assertNull(outcome(login))
    }

    @Test
    fun passwordLoginMessages() {
        val login = Host.launch().get()
        logIn(login, "ann@example.com", "")
        assertEquals("Enter your email and password.", outcome(login))
        logIn(login, "ann@example.com", "wrong")
        // The service's page says this without the final period, so the text shown is the app's
        // own wording.
        assertEquals("Wrong username or password.", outcome(login))
        // The lockout page is recognised before any other answer.
        repeat(stubs.WebService.MAX_TRIES) { logIn(login, "locked@example.com", "wrong"); outcome(login) }
        // The five tries fill the service's count for this email, a known user or not, so this
        // sixth try within five minutes gets its lockout page, shown with the app's five-minute
        // text.
        logIn(login, "locked@example.com", "wrong")
        assertEquals("Too many wrong attempts. Try again in 5 minutes.", outcome(login))
    }

    @Test
    fun googleSignInThroughTheBrowser() {
        val controller = Host.launch()
        controller.get().findViewById<Button>(R.id.googleButton).performClick()
        val opened = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Host.service.base + "oauth-google.php?action=start&app=1", opened.dataString)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Host.browse(opened.dataString!!)))
        assertNull(outcome(controller.get()))
    }

    @Test
    fun googleSignInErrors() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("mailpilot://auth?error=cancelled"))
        assertEquals("Google sign-in was cancelled.", outcome(Host.launch(link).get()))
        // A token for an account that the service knows as inactive is refused with its reason.
        Host.service.googleEmail = "dan@example.com"
        try {
            val token = Host.browse(System.getProperty("mailpilot.auth"))
            assertEquals("This account is not active. Contact the admin.",
                outcome(Host.launch(Intent(Intent.ACTION_VIEW, token)).get()))
        } finally {
            // Host.service is shared by every test, so the default Google email is put back even
            // when the check fails.
            Host.service.googleEmail = "ann@example.com"
        }
    }

    @Test
    fun savedSessionSkipsTheLogin() {
        restartAfterLogin(endOnServer = false)
        // No input is given: the restored cookies alone must take the screen to MainActivity.
        assertNull(outcome(Host.launch().get()))
    }

    @Test
    fun sessionTheServerEndedIsCleared() {
        restartAfterLogin(endOnServer = true)
        val login = Host.launch().get()
        // The enabled button marks the end of the saved-session check, which here fails because
        // the service no longer knows the session.
        Host.waitUntil { login.findViewById<Button>(R.id.loginButton).isEnabled }
        assertEquals(View.GONE, login.findViewById<View>(R.id.infoText).visibility)
        assertNull(SessionStore.load())
        assertNull(shadowOf(login).nextStartedActivity)
    }
}
