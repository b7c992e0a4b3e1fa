/*
 * Serializable request built from the peer's message and a Scene, with optional context fields.
 */
package com.miririx.keyboard.net

import kotlinx.serialization.Serializable

/**
 * Persona, recent peer messages and conversation turns default to null, so callers may omit them.
 */
@Serializable
data class ReplyRequest(
    val peerMessage: String,
    val scene: Scene,
    val peerPersona: String? = null,
    val recentPeerMessages: List<String>? = null,
    val conversation: List<ConversationTurn>? = null,
)
