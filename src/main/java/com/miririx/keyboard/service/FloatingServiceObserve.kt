package com.miririx.keyboard.service

import com.miririx.keyboard.net.ConversationTurn

/**
 * Only a changed latest peer message triggers generation; new own turns never do.
 */
internal fun FloatingService.onConversation(conversation: List<ConversationTurn>) {
    val lastPeer = conversation.lastOrNull { it.speaker == "peer" }?.text ?: return
    if (lastPeer == lastPeerSent) return
    lastPeerSent = lastPeer
    generate(conversation)
}
