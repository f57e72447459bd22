/*
 * Immutable record of one message to send at sendAt, with its status and lastError.
 */
package com.renritec.mailpilot

data class FollowupRow(
    val id: Int,
    val to: String,
    val from: String,
    val subject: String,
    val body: String,
    val sendAt: Long,
    val status: String,
    val threaded: Boolean,
    val lastError: String,
)
