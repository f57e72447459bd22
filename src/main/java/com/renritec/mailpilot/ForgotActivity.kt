/*
 * Drives password recovery on one screen whose three step panels are swapped by visibility. Each
 * button checks its input on the UI thread, disables itself, calls ApiClient on a new background
 * thread, then uses runOnUiThread to restore the button and either move to the next panel or show
 * an error. The send call passes no email, and its panel only becomes visible after a successful
 * lookup.
 */
package com.renritec.mailpilot

import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/*
 * Password recovery in three steps: look up the account by email, send a code,
 * then reset the password with that code.
 */
class ForgotActivity : AppCompatActivity() {
    /**
     * Panels for the lookup, send and code steps; showUser and each success branch hide the panel
     * being left.
     */
    private lateinit var userStep: LinearLayout
    private lateinit var sendStep: LinearLayout
    private lateinit var codeStep: LinearLayout
    private lateinit var emailInput: EditText
    private lateinit var codeInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var password2Input: EditText
    private lateinit var lookupButton: Button
    private lateinit var sendButton: Button
    private lateinit var resetButton: Button
    private lateinit var restartButton: Button
    /**
     * errorText and infoText appear on demand and are both hidden by hideMsg; maskedText is filled
     * only after a successful lookup.
     */
    private lateinit var errorText: TextView
    private lateinit var infoText: TextView
    private lateinit var maskedText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot)

        userStep = findViewById(R.id.userStep)
        sendStep = findViewById(R.id.sendStep)
        codeStep = findViewById(R.id.codeStep)
        emailInput = findViewById(R.id.emailInput)
        codeInput = findViewById(R.id.codeInput)
        passwordInput = findViewById(R.id.passwordInput)
        password2Input = findViewById(R.id.password2Input)
        lookupButton = findViewById(R.id.lookupButton)
        sendButton = findViewById(R.id.sendButton)
        resetButton = findViewById(R.id.resetButton)
        restartButton = findViewById(R.id.restartButton)
        errorText = findViewById(R.id.errorText)
        infoText = findViewById(R.id.infoText)
        maskedText = findViewById(R.id.maskedText)

        findViewById<Button>(R.id.backButton).setOnClickListener { finish() }
        // Returns to the email panel without clearing any input or calling the server.
        restartButton.setOnClickListener { showUser() }

        lookupButton.setOnClickListener {
            val email = emailInput.text.toString().trim().lowercase()
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                showErr("Enter a valid email address.")
                return@setOnClickListener
            }
            hideMsg()
            // Stays disabled until a response or exception arrives, so repeated taps cannot start
            // parallel lookups.
            lookupButton.isEnabled = false
            lookupButton.text = "Checking…"
            // The network call runs off the main thread, and every view change inside goes through
            // runOnUiThread.
            Thread {
                try {
                    val r = ApiClient.forgotLookup(email)
                    runOnUiThread {
                        lookupButton.isEnabled = true
                        lookupButton.text = "Continue"
                        if (r.err != null) showErr(r.err) else {
                            userStep.visibility = View.GONE
                            sendStep.visibility = View.VISIBLE
                            // A null or empty masked value falls back to the generic sentence;
                            // "a***@x.com" gives "The code will be sent to: a***@x.com".
                            maskedText.text = r.masked?.takeIf { it.isNotEmpty() }
                                ?.let { "The code will be sent to: $it" } ?: "The code will be sent to your email."
                        }
                    }
                } catch (e: Exception) {
                    // Any exception re-enables the button and shows the exception message, leaving
                    // the user on the email panel.
                    runOnUiThread { lookupButton.isEnabled = true; lookupButton.text = "Continue"; showErr("Could not reach the server: ${e.message}") }
                }
            }.start()
        }

        sendButton.setOnClickListener {
            hideMsg()
            sendButton.isEnabled = false
            sendButton.text = "Sending code…"
            Thread {
                try {
                    val r = ApiClient.forgotSend()
                    runOnUiThread {
                        sendButton.isEnabled = true
                        sendButton.text = "Send code"
                        if (r.err != null) showErr(r.err) else {
                            sendStep.visibility = View.GONE
                            codeStep.visibility = View.VISIBLE
                            // Shown only for a non-empty info string; hideMsg at the start of this
                            // tap already hid any earlier one.
                            if (!r.info.isNullOrEmpty()) { infoText.text = r.info; infoText.visibility = View.VISIBLE }
                        }
                    }
                } catch (e: Exception) {
                    runOnUiThread { sendButton.isEnabled = true; sendButton.text = "Send code"; showErr("Could not reach the server: ${e.message}") }
                }
            }.start()
        }

        resetButton.setOnClickListener {
            val code = codeInput.text.toString().trim()
            val pw = passwordInput.text.toString()
            val pw2 = password2Input.text.toString()
            // Checks run in order and stop at the first failure: code "123456" with password "abc"
            // reports the length error before the two passwords are compared.
            if (code.isEmpty()) { showErr("Enter the 6-digit code."); return@setOnClickListener }
            if (pw.length < 8) { showErr("New password must be at least 8 characters."); return@setOnClickListener }
            if (pw != pw2) { showErr("Passwords do not match."); return@setOnClickListener }
            hideMsg()
            resetButton.isEnabled = false
            resetButton.text = "Resetting…"
            Thread {
                try {
                    // Null means success; otherwise the returned string is both matched below and
                    // shown to the user.
                    val err = ApiClient.forgotVerify(code, pw, pw2)
                    runOnUiThread {
                        resetButton.isEnabled = true
                        resetButton.text = "Reset password"
                        if (err == null) {
                            // Clears the code and both passwords, then opens LoginActivity with
                            // notice "reset" and finishes this screen so Back does not return to
                            // it.
                            codeInput.text.clear(); passwordInput.text.clear(); password2Input.text.clear()
                            val i = Intent(this, LoginActivity::class.java)
                            i.putExtra("notice", "reset")
                            startActivity(i); finish()
                        } else {
                            // These errors mean the flow has to start over from the email step.
                            if (err.contains("Code expired") || err.contains("locked") || err.contains("not found")) showUser()
                            // Runs after showUser because showUser calls hideMsg, which would
                            // otherwise hide this error.
                            showErr(err)
                        }
                    }
                } catch (e: Exception) {
                    runOnUiThread { resetButton.isEnabled = true; resetButton.text = "Reset password"; showErr("Could not reach the server: ${e.message}") }
                }
            }.start()
        }
    }

    /**
     * Resets to the first panel and hides both messages; the inputs keep their text.
     */
    private fun showUser() { userStep.visibility = View.VISIBLE; sendStep.visibility = View.GONE; codeStep.visibility = View.GONE; hideMsg() }
    private fun showErr(msg: String) { errorText.text = msg; errorText.visibility = View.VISIBLE }
    private fun hideMsg() { errorText.visibility = View.GONE; infoText.visibility = View.GONE }
}
