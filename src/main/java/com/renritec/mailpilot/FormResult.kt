/*
 * What a form post returns: the URL after the last redirect, and the page's body.
 */
package com.renritec.mailpilot

data class FormResult(val finalUrl: String, val body: String)
