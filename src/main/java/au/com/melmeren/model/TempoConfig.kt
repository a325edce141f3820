/*
 * Two Int settings whose defaults are 1800 and 60.
 */
package au.com.melmeren.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TempoConfig(
    val tempoTimeoutPeriod: Int = 30 * 60,
    val tempoUpdateInterval: Int = 1 * 60
)
