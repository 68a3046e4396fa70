/*
 * Plain action and data-URI pair that openBatteryOptimizations turns into an Intent.
 */
package com.echo.contact.ui

data class BatterySettingsIntent(val action: String, val dataUri: String)
