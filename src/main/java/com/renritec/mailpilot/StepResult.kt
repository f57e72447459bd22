/*
 * Outcome of one password-reset step: an error, or an optional notice and masked address.
 */
package com.renritec.mailpilot

data class StepResult(val err: String?, val info: String? = null, val masked: String? = null)
