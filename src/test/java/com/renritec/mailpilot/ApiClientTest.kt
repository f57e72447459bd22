/*
 * Calls ApiClient directly against the WebService that Host starts, after a fresh password login
 * as Ann, and checks state and settings, the streamed email check, token recovery and the HTML
 * message helpers.
 */
package com.renritec.mailpilot

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Host

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    @Before
    fun logIn() {
        Host.freshApp()
        assertNull(ApiClient.login("ann@example.com", "sunrise42"))
    }

    @Test
    fun stateAndSave() {
        assertEquals(2, ApiClient.getStateLightOrFull().getJSONObject("counts").getInt("sent"))
        ApiClient.save(JSONObject().put("signature", "Ann"))
        assertEquals("Ann", ApiClient.getState().getJSONObject("settings").getString("signature"))
        // The service answers an unknown type with ok false and its error text under status 200,
        // and ApiClient raises that text as an ApiException.
        val e = assertThrows(ApiException::class.java) { ApiClient.action("NO_SUCH_TYPE") }
        assertEquals("Unknown type", e.message)
    }

    @Test
    fun verifyEmailsHandsOnEachLine() {
        val lines = mutableListOf<JSONObject>()
        val last = ApiClient.verifyEmails(listOf("bob@example.org", "info@example.org", "bob")) { lines += it }
        assertEquals(listOf("valid", "risky", "invalid"), lines.take(3).map { it.getString("verdict") })
        assertEquals(3, last.getInt("total"))
        assertEquals(4, lines.size)
    }

    @Test
    fun staleTokenIsFetchedAgainOnce() {
        // Restoring an older session leaves the cached token of the newer one.
        val older = SessionStore.load()!!
        // A new login makes another session with its own token while the service keeps the older
        // session alive, so after this only the token that currentCsrf cached is wrong for the
        // restored cookies.
        fun restoreOlder() {
            assertNull(ApiClient.login("ann@example.com", "sunrise42"))
            ApiClient.currentCsrf()
            ApiClient.restoreCookies(older)
        }
        restoreOlder()
        assertEquals(true, ApiClient.apiCall("GET_LIGHT").getBoolean("ok"))
        restoreOlder()
        assertEquals(3, ApiClient.verifyEmails(listOf("a@b.co", "c@d.co", "e@f.co")) {}.getInt("total"))
        // A session that the server ended cannot be recovered.
        ApiClient.serverLogout()
        val e = assertThrows(ApiException::class.java) { ApiClient.apiCall("GET_LIGHT") }
        assertEquals("Session expired. Please log in again.", e.message)
    }

    @Test
    fun pageMessagesAreExtracted() {
        // Only the first err div counts; its tags and surrounding whitespace are dropped and the
        // decoded <worse> stays as text.
        assertEquals("Bad & <worse>", ApiClient.extractErr("<div class=\"err\">\n <b>Bad</b> &amp; &lt;worse&gt;</div><div class=\"err\">2</div>"))
        assertNull(ApiClient.extractErr("<div class=\"err\"> <br> </div>"))
        assertNull(ApiClient.extractErr("<div class=\"ok\">Sent</div>"))
        assertEquals("Sent \"now\"", ApiClient.extractOk("<div class=\"ok\">Sent &quot;now&quot;</div>"))
        assertEquals("a***@x.com", ApiClient.extractMasked("The code will be sent to:\n<b class=\"m\"> a***@x.com </b>"))
        assertNull(ApiClient.extractMasked("<b>a***@x.com</b>"))
    }
}
