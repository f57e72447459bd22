package com.renritec.mailpilot

import android.app.Application

/**
 * Process-wide one-time setup: restores the persisted session cookies into the API client.
 */
class MailPilotApp : Application() {
    override fun onCreate() {
        super.onCreate()
        SessionStore.init(this)
        // A failed restore must not crash the process.
        try {
            SessionStore.load()?.let { ApiClient.restoreCookies(it) }
        } catch (e: Exception) {
            // Start without restored cookies.
        }
    }
}
