package com.miririx.keyboard.service

import com.miririx.keyboard.net.ApiClient
import com.miririx.keyboard.net.ConversationTurn
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun FloatingService.generateReplies(peerMessage: String, conversation: List<ConversationTurn>): Job =
    scope.launch {
        // Any thrown error ends loading and shows the retry text; the cancellation of a superseded request is
        // passed on, so it leaves the newer request's state alone.
        runCatching {
            val replies = ApiClient.generate(
                lastPeerMessage = peerMessage,
                scene = scene,
                conversation = conversation,
            )
            candidates = replies
            // An empty reply list leaves nothing selected.
            selectedReply = replies.firstOrNull()
            loading = false
            // 后台有新结果，收起时把徽章点亮
            if (!expanded) hasUnreadBadge = true
        }.onFailure {
            if (it is CancellationException) throw it
            loading = false
            errorText = "喵也想不出来，换一批试试"
        }
    }
