/*
 * Immutable value holding one mail account's settings and state, with data-class equality and
 * copying.
 */
package com.renritec.mailpilot

data class AccountRow(
    val id: Int,
    val email: String,
    val status: String,
    val detail: String,
    val active: Boolean,
    val needsPassword: Boolean,
    val sendOn: Boolean,
    val host: String,
    val port: Int,
    val replyTo: String,
)
