/*
 * Pairs a display label with a ConnLevel value as one immutable record.
 */
package com.echo.contact.ui

data class ConnLight(val label: String, val level: ConnLevel)
