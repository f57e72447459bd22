/*
 * Exception subclass carrying only a message string, with no cause attached.
 */
package com.renritec.mailpilot

class ApiException(message: String) : Exception(message)
