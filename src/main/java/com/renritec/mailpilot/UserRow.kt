/*
 * Immutable row of eight user fields; as a data class it gets value-based equals, hashCode,
 * toString and copy.
 */
package com.renritec.mailpilot

data class UserRow(
    val id: Int,
    val username: String,
    val email: String,
    val role: String,
    val active: Boolean,
    val status: String,
    val sentTotal: Int,
    val queued: Int,
)
