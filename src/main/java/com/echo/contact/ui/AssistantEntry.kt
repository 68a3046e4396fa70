/*
 * Immutable value tying an EchoTab to its title and subtitle text.
 */
package com.echo.contact.ui

data class AssistantEntry(val tab: EchoTab, val title: String, val subtitle: String)
