package com.miririx.keyboard.ui.sandbox

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import kotlin.jvm.internal.Lambda

class SandboxReplyItemContent(private val items: List<Any?>, private val state: State<SandboxState>, private val vm: SandboxViewModel) : Lambda<Unit>(4) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val reply = items[index] as String
        // Selection is matched by text, so identical replies highlight together.
        ReplyCard(reply, state.value.selectedReply == reply, { vm.selectReply(reply) })
    }
}
