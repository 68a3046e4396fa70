/*
 * Enumerates the three connection levels: OK, DOWN and PENDING.
 */
package com.echo.contact.ui

enum class ConnLevel { OK, DOWN, PENDING }
