/*
 * Checks MainActivity against WebService after an ApiClient login: the sent list fills from the
 * loaded state, and log-out ends the session and returns to the login screen.
 */
package com.renritec.mailpilot

import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Host

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun logIn() {
        Host.freshApp()
        assertNull(ApiClient.login("ann@example.com", "sunrise42"))
    }

    @Test
    fun listsTheSentMail() {
        val main = Host.launch(MainActivity::class.java).get()
        val list = main.findViewById<RecyclerView>(R.id.sentList)
        // Rows appear only after the worker thread's load, so the test waits for both of Ann's
        // sent mails.
        Host.waitUntil { list.childCount == 2 }
        val row = list.getChildAt(1)
        assertEquals("cara@example.net", row.findViewById<TextView>(R.id.toView).text)
        assertEquals("Follow-up on our call", row.findViewById<TextView>(R.id.subjectView).text)
        assertEquals("opened", row.findViewById<TextView>(R.id.statusView).text)
    }

    @Test
    fun logOutReturnsToLogin() {
        val main = Host.launch(MainActivity::class.java).get()
        main.findViewById<Button>(R.id.logoutButton).performClick()
        // The cast fails unless the screen that was started is LoginActivity.
        Host.next(main).get() as LoginActivity
        assertNull(SessionStore.load())
        // Log-out empties both the stored cookies and ApiClient's in-memory ones.
        assertFalse(ApiClient.hasCookies())
    }
}
