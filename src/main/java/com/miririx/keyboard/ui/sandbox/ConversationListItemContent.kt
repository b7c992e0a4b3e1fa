/*
 * Renders one conversation turn as a row by looking up the item at the index and casting it to
 * ConversationTurn. Turns from "me" get a leading weighted spacer that pushes the bubble to the
 * right, a half-transparent blush background and text at 0.6 alpha. All other turns get a white
 * background and text at 0.85 alpha.
 */
package com.miririx.keyboard.ui.sandbox

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.miririx.keyboard.net.ConversationTurn
import com.miririx.keyboard.ui.MiaoTheme

import kotlin.jvm.internal.Lambda

class ConversationListItemContent(private val items: List<Any?>) : Lambda<Unit>(4) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val turn = items[index] as ConversationTurn
        Row {
            if (turn.speaker == "me") Spacer(Modifier.weight(1f))
            Text(turn.text, modifier = Modifier.background(if (turn.speaker == "me") MiaoTheme.blush.copy(alpha = 0.5f) else Color.White, RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 4.dp), color = MiaoTheme.ink.copy(alpha = if (turn.speaker == "me") 0.6f else 0.85f), fontSize = 12.sp)
            // Only "peer" turns get this trailing spacer, so a turn from any other speaker stays
            // at the row start without one.
            if (turn.speaker == "peer") Spacer(Modifier.weight(1f))
        }
    }
}
