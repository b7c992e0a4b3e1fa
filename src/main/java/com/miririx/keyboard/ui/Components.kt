/*
 * Three composables for the keyboard UI, all styled from MiaoTheme: a sideways-scrolling row of
 * scene tabs, a bar showing the incoming message, and a tappable reply card. Tabs report the
 * tapped Scene through onSelect, and the caller passes the chosen one back as selected. The card
 * calls onTap and briefly tints itself.
 */
package com.miririx.keyboard.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.miririx.keyboard.net.Scene
import kotlinx.coroutines.delay

/**
 * The selected tab differs from the others only by its heavier border (strokeStrong instead of
 * stroke); the background and text are the same.
 */
@Composable
fun SceneTabsView(selected: Scene, onSelect: (Scene) -> Unit) {
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
    ) {
        // Makes one tab per Scene enum constant, in declaration order, so adding a constant adds a
        // tab.
        items(Scene.entries.toTypedArray()) { s ->
            Box(
                Modifier
                    .clickable { onSelect(s) }
                    .background(MiaoTheme.paper, MiaoTheme.tabShape)
                    .border(if (s == selected) MiaoTheme.strokeStrong else MiaoTheme.stroke, MiaoTheme.ink, MiaoTheme.tabShape)
                    .padding(horizontal = 14.dp, vertical = 6.dp),
            ) {
                Text(s.label, color = MiaoTheme.ink, fontSize = MiaoTheme.fontTab)
            }
        }
    }
}

@Composable
fun ContextBarView(text: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
    ) {
        Text("对方说", color = MiaoTheme.ink.copy(alpha = 0.5f), fontSize = MiaoTheme.fontHint)
        Spacer(Modifier.height(4.dp))
        Box(
            Modifier
                .fillMaxWidth()
                .border(MiaoTheme.stroke, MiaoTheme.ink.copy(alpha = 0.3f), RoundedCornerShape(0.dp))
                .padding(top = 6.dp)
        ) {
            // Messages longer than two lines are cut off with the default clipping, not an
            // ellipsis.
            Text(text, color = MiaoTheme.ink, fontSize = MiaoTheme.fontContext, maxLines = 2)
        }
    }
}

@Composable
fun ReplyCardView(text: String, onTap: () -> Unit) {
    // The tint state lives inside each card and is kept across recompositions; a click sets it and
    // the effect below clears it.
    var pulsing by remember { mutableStateOf(false) }

    Row(
        Modifier
            .fillMaxWidth()
            .background(if (pulsing) MiaoTheme.blush.copy(alpha = 0.25f) else Color.White, MiaoTheme.cardShape)
            .border(MiaoTheme.stroke, MiaoTheme.ink, MiaoTheme.cardShape)
            .clickable { pulsing = true; onTap() }
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        // weight(1f) lets the text take all the width left over, keeping the paw pinned at the
        // right edge.
        Text(text, color = MiaoTheme.ink, fontSize = MiaoTheme.fontCard, modifier = Modifier.weight(1f), maxLines = 3)
        Text("🐾", color = MiaoTheme.ink.copy(alpha = 0.4f))
    }

    // Brief highlight after a tap, then back to normal
    LaunchedEffect(pulsing) {
        // The effect is keyed on pulsing. After 180 ms it sets pulsing to false, which restarts
        // the effect but does nothing. A second tap within those 180 ms leaves the key unchanged,
        // so the tint is not extended.
        if (pulsing) { delay(180); pulsing = false }
    }
}
