/*
 * File-private data class of five strings and one Long, compared by value.
 */
package com.renritec.mailpilot

private data class LogItem(val to: String, val sub: String, val status: String, val kind: String, val ts: Long, val hay: String)
