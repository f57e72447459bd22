/*
 * Walks ForgotActivity's reset flow against WebService, from lookup to sent code to new password,
 * taking the code from the service's outbox, and checks the input messages and the order they come
 * in.
 */
package com.renritec.mailpilot

import android.app.Activity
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
import org.robolectric.Shadows.shadowOf
import stubs.Host

@RunWith(RobolectricTestRunner::class)
class ForgotActivityTest {
    @Before
    fun clearSession() = Host.freshApp()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = findViewById<Button>(id).performClick()
    /**
     * isShown needs the view and all its ancestors visible, so this waits until a step appears.
     */
    private fun Activity.waitFor(id: Int) = findViewById<View>(id).let { v -> Host.waitUntil { v.isShown } }

    /** Looks up [email] and sends its code; returns the screen on the code step. */
    private fun codeStep(email: String): Activity {
        val forgot = Host.launch(ForgotActivity::class.java).get()
        forgot.type(R.id.emailInput, email)
        forgot.click(R.id.lookupButton)
        forgot.waitFor(R.id.sendStep)
        // The service keeps the first letter of the local part and masks the rest, so eve becomes
        // e***.
        assertEquals("The code will be sent to: e***@example.com", forgot.text(R.id.maskedText))
        forgot.click(R.id.sendButton)
        forgot.waitFor(R.id.codeStep)
        return forgot
    }

    private fun Activity.reset(code: String, password: String) {
        type(R.id.codeInput, code)
        type(R.id.passwordInput, password)
        type(R.id.password2Input, password)
        click(R.id.resetButton)
    }

    @Test
    fun resetWithTheMailedCode() {
        val forgot = codeStep("eve@example.com")
        // The service keeps the last code it sent to each email in outbox.
        forgot.reset(Host.service.outbox.getValue("eve@example.com"), "evening88")
        val login = Host.next(forgot).get()
        assertEquals("reset", login.intent.getStringExtra("notice"))
        // The reset flow's session cookie starts the saved-session check; it ends without a login.
        Host.waitUntil { login.findViewById<Button>(R.id.loginButton).isEnabled }
        login.type(R.id.emailInput, "eve@example.com")
        login.type(R.id.passwordInput, "evening88")
        login.click(R.id.loginButton)
        // This login works only because the reset stored evening88 in the service's record for
        // eve.
        assertNull(Host.loginError(login))
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    @Test
    fun wrongCodeIsRefused() {
        val forgot = codeStep("eve@example.com")
        // The service's codes run from 100000 to 999999, so 000000 can never match.
        forgot.reset("000000", "evening88")
        forgot.waitFor(R.id.errorText)
        assertEquals("Wrong code.", forgot.text(R.id.errorText))
    }

    @Test
    fun inputsAreCheckedInOrder() {
        val forgot = Host.launch(ForgotActivity::class.java).get()
        forgot.type(R.id.emailInput, "not an email")
        forgot.click(R.id.lookupButton)
        // The text is read right after the click with no wait, so the message must already be in
        // place when the click returns.
        assertEquals("Enter a valid email address.", forgot.text(R.id.errorText))
        // An empty code is reported before the too-short password, and performClick fires even
        // though the code step is not shown yet.
        forgot.reset("", "abc")
        assertEquals("Enter the 6-digit code.", forgot.text(R.id.errorText))
        forgot.reset("123456", "abc")
        assertEquals("New password must be at least 8 characters.", forgot.text(R.id.errorText))
        // evening88 has nine characters, so only the mismatch with different1 is left to report.
        forgot.type(R.id.password2Input, "different1")
        forgot.type(R.id.passwordInput, "evening88")
        forgot.click(R.id.resetButton)
        assertEquals("Passwords do not match.", forgot.text(R.id.errorText))
    }
}
