/*
 * Process-wide holder for the latest conversation turns and an accessibility flag. Each is kept in
 * a private MutableStateFlow and exposed as a read-only StateFlow. Writers call publish, clear or
 * markAccessibilityEnabled, while readers collect the flows or ask for the newest "peer" turn's
 * text.
 */
package com.miririx.keyboard.service

import com.miririx.keyboard.net.ConversationTurn
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ChatContextRepo {
    private val _conversation = MutableStateFlow<List<ConversationTurn>>(emptyList())
    val conversation: StateFlow<List<ConversationTurn>> = _conversation.asStateFlow()

    private val _accessibilityEnabled = MutableStateFlow(false)
    val accessibilityEnabled: StateFlow<Boolean> = _accessibilityEnabled.asStateFlow()

    fun publish(turns: List<ConversationTurn>) {
        // An equal list is skipped, so collectors get no repeat emission.
        if (turns == _conversation.value) return
        _conversation.value = turns
    }

    fun markAccessibilityEnabled(enabled: Boolean) {
        _accessibilityEnabled.value = enabled
    }

    fun clear() { _conversation.value = emptyList() }

    /** 取出最近一句“对方”的消息文本。 */
    fun getLastPeerMessage(): String? =
        _conversation.value.lastOrNull { it.speaker == "peer" }?.text
}
