/*
 * Immutable triple of strings pairing an email with a verdict and a reason, compared by value.
 */
package com.renritec.mailpilot

data class VerifyRow(
    val email: String,
    val verdict: String,
    val reason: String,
)
