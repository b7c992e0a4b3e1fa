/*
 * Serializable record of one conversation turn, pairing a speaker label with its text.
 */
package com.miririx.keyboard.net

import kotlinx.serialization.Serializable

@Serializable
data class ConversationTurn(
    val speaker: String,
    val text: String,
)
