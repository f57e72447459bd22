/*
 * One sent mail: its recipient, subject and status.
 */
package com.renritec.mailpilot

data class SentRow(val to: String, val subject: String, val status: String)
