/*
 * Serializable response holding the returned candidate reply strings.
 */
package com.miririx.keyboard.net

import kotlinx.serialization.Serializable

@Serializable
data class ReplyResponse(
    val candidates: List<String>,
)
