/*
 * Signs the user in through an email and password, a Google flow that returns through a deep link,
 * or a saved session cookie, and moves on to MainActivity when one of them succeeds. Each network
 * call runs on a plain Thread and posts its UI changes back with runOnUiThread. The buttons are
 * disabled while a call runs and are enabled again when it fails. onCreate handles an auth
 * callback first and only checks the saved session when there was none, and onNewIntent sends
 * later callbacks through the same handler.
 */
package com.renritec.mailpilot

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent

class LoginActivity : AppCompatActivity() {

    companion object {
        /** The system property mailpilot.auth points Google sign-in at another server. */
        private val AUTH_START = System.getProperty(
            "mailpilot.auth", "https://app.service.example/oauth-google.php?action=start&app=1"
        )
    }

    private lateinit var loginButton: Button
    private lateinit var googleButton: Button
    private lateinit var errorText: TextView
    private lateinit var infoText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val emailInput = findViewById<EditText>(R.id.emailInput)
        val passwordInput = findViewById<EditText>(R.id.passwordInput)
        loginButton = findViewById(R.id.loginButton)
        googleButton = findViewById(R.id.googleButton)
        errorText = findViewById(R.id.errorText)
        infoText = findViewById(R.id.infoText)
        try {
            // versionName may be null, and then an em dash is shown; if the lookup throws, the
            // label is left as it is.
            val ver = packageManager.getPackageInfo(packageName, 0).versionName ?: "\u2014"
            findViewById<TextView>(R.id.loginVerValue).text = "App v$ver"
        } catch (e: Exception) { /* ignore */ }

        // Shown after a password reset.
        if (intent.getStringExtra("notice") == "reset") {
            infoText.text = "Password reset. Log in with your new password."
            infoText.visibility = View.VISIBLE
        }

        // "Forgot your password?" → the reset flow.
        findViewById<Button>(R.id.forgotButton).setOnClickListener {
            startActivity(Intent(this, ForgotActivity::class.java))
        }

        // Handle a Google sign-in result if we were launched via the mailpilot://auth deep link.
        val openedViaAuth = handleAuthIntent(intent)

        // "Continue with Google": open the auth start page in a Custom Tab.
        googleButton.setOnClickListener { openGoogleSignIn() }

        // If a saved session cookie still works, skip login. The check needs the network,
        // so it runs on a worker thread and uses the UI thread for navigation and messages.
        if (!openedViaAuth && ApiClient.hasCookies()) {
            // Both buttons stay disabled until the check ends, so no second sign-in can start
            // alongside it.
            infoText.text = "Checking saved session…"
            infoText.visibility = View.VISIBLE
            loginButton.isEnabled = false
            googleButton.isEnabled = false
            Thread {
                try {
                    // The return value is ignored: the call counts as a valid session as long as
                    // it does not throw.
                    ApiClient.getStateLightOrFull()
                    runOnUiThread {
                        // The activity may have closed while the request ran, and in that case
                        // navigation is skipped.
                        if (!isFinishing && !isDestroyed) {
                            startActivity(Intent(this, MainActivity::class.java))
                            finish()
                        }
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        // Only an ApiException whose message contains Session expired clears the
                        // local session; any other exception, such as a network failure, leaves
                        // the cookies in place.
                        val sessionGone = e is ApiException &&
                            e.message.orEmpty().contains("Session expired")
                        if (sessionGone) {
                            ApiClient.clearLocalSession()
                            infoText.visibility = View.GONE
                        } else {
                            infoText.text = "Could not reach the server. Log in again, or relaunch when back online."
                            infoText.visibility = View.VISIBLE
                        }
                        loginButton.isEnabled = true
                        googleButton.isEnabled = true
                    }
                }
            }.start()
        }

        loginButton.setOnClickListener {
            // Only the email is trimmed, so spaces at either end of the password count as part of
            // it.
            val email = emailInput.text.toString().trim()
            val password = passwordInput.text.toString()
            if (email.isEmpty() || password.isEmpty()) {
                errorText.text = "Enter your email and password."
                errorText.visibility = View.VISIBLE
                return@setOnClickListener
            }
            errorText.visibility = View.GONE
            // This stops a double submit while the request runs, and every outcome below restores
            // both the enabled state and the label.
            loginButton.isEnabled = false
            loginButton.text = "Logging in…"
            // The login network call must stay off the UI thread.
            Thread {
                try {
                    // login returns null on success and a message for errorText otherwise; a
                    // thrown exception is handled in the catch below.
                    val err = ApiClient.login(email, password)
                    runOnUiThread {
                        loginButton.isEnabled = true
                        loginButton.setText(R.string.login_button)
                        if (err == null) {
                            // The password is cleared on success and on rejection alike, so a
                            // failed attempt has to be typed again.
                            passwordInput.text.clear()
                            startActivity(Intent(this, MainActivity::class.java))
                            finish()
                        } else {
                            passwordInput.text.clear()
                            errorText.text = err
                            errorText.visibility = View.VISIBLE
                        }
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        loginButton.isEnabled = true
                        loginButton.setText(R.string.login_button)
                        errorText.text = "Could not reach the server: ${e.message}"
                        errorText.visibility = View.VISIBLE
                    }
                }
            }.start()
        }
    }

    /** Handles an auth callback delivered to the running activity. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // After setIntent, later reads of intent see this callback and not the launch that created
        // the activity.
        setIntent(intent)
        handleAuthIntent(intent)
    }

    private fun openGoogleSignIn() {
        val authStart = Uri.parse(AUTH_START)
        try {
            // If launching the Custom Tab throws, the catch opens the same URI with a plain
            // ACTION_VIEW.
            CustomTabsIntent.Builder().build().launchUrl(this, authStart)
        } catch (e: Exception) {
            // No Custom Tabs provider available: fall back to any browser.
            startActivity(Intent(Intent.ACTION_VIEW, authStart))
        }
    }

    /**
     * Picks up the mailpilot://auth callback (token or error) after a Google sign-in and
     * signs in with the token. Returns true if the callback carried a token or an error.
     */
    private fun handleAuthIntent(intent: Intent?): Boolean {
        // A launch without data is not a callback, so it returns false and onCreate goes on to
        // check the saved session.
        val data = intent?.data ?: return false
        // The scheme must be mailpilot and the host auth; any other URI returns false.
        if (data.scheme != "mailpilot" || data.host != "auth") return false

        val token = data.getQueryParameter("token")
        if (!token.isNullOrEmpty()) {
            errorText.visibility = View.GONE
            infoText.text = "Signing in with Google…"
            infoText.visibility = View.VISIBLE
            loginButton.isEnabled = false
            googleButton.isEnabled = false
            Thread {
                try {
                    val err = ApiClient.appAuth(token)
                    runOnUiThread {
                        if (err == null) {
                            startActivity(Intent(this, MainActivity::class.java))
                            finish()
                        } else {
                            loginButton.isEnabled = true
                            googleButton.isEnabled = true
                            infoText.visibility = View.GONE
                            errorText.text = err
                            errorText.visibility = View.VISIBLE
                        }
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        loginButton.isEnabled = true
                        googleButton.isEnabled = true
                        infoText.visibility = View.GONE
                        errorText.text = "Could not reach the server: ${e.message}"
                        errorText.visibility = View.VISIBLE
                    }
                }
            }.start()
            // This returns true at once, before the background sign-in ends, so onCreate skips the
            // saved-session check for this launch.
            return true
        }

        val error = data.getQueryParameter("error")
        if (!error.isNullOrEmpty()) {
            // Each known code maps to a fixed message, and any other non-empty code gets the
            // generic retry text.
            errorText.text = when (error) {
                "no_account" ->
                    "No account found for this email. Ask the admin to create your account."
                "inactive" -> "This account is not active. Contact the admin."
                "expired" -> "Your access has ended. Please contact the admin."
                "setup" -> "Google login is not set up yet."
                "cancelled" -> "Google sign-in was cancelled."
                else -> "Google sign-in failed. Try again."
            }
            errorText.visibility = View.VISIBLE
            // An error callback also returns true, so the session check does not run and the
            // message stays visible.
            return true
        }
        // A callback whose token and error are both missing or empty is handled like a normal
        // launch.
        return false
    }
}
