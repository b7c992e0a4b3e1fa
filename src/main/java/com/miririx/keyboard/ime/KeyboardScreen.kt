/*
 * Draws the whole keyboard panel from values the caller passes in, and forwards every user action
 * back through the lambda parameters. Nothing here stores app state. The only remembered values
 * are the resolved image id and the scroll position. The State value drives three things in step:
 * the mascot image, the greeting line and the middle content area. The scene tabs and the three
 * footer actions are drawn in every state.
 */
package com.miririx.keyboard.ime

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.miririx.keyboard.net.Scene
import com.miririx.keyboard.ui.ContextBarView
import com.miririx.keyboard.ui.MiaoTheme
import com.miririx.keyboard.ui.ReplyCardView
import com.miririx.keyboard.ui.SceneTabsView

@Composable
fun KeyboardScreen(
    scene: Scene,
    peerMessage: String,
    candidates: List<String>,
    state: State,
    errorText: String?,
    onSelectScene: (Scene) -> Unit,
    onPullClipboard: () -> Unit,
    onRegenerate: () -> Unit,
    onPickReply: (String) -> Unit,
    onSwitchSystemKeyboard: () -> Unit,
) {
    val context = LocalContext.current
    // 喵图运行期按状态查找；找不到资源(返回0)时不显示图片
    val iconRes = remember(state, scene) {
        val name = when (state) {
            State.Empty -> "miao_sleep"
            State.Loading -> "miao_think"
            // Only the Loaded state uses a per-scene name, so the image changes with the selected
            // tab. The other states use fixed names.
            State.Loaded -> scene.miaoDrawable
            State.Failed -> "miao_error"
        }
        // If no drawable of that name exists in this package, the lookup returns 0, and the check
        // before Image skips drawing it.
        context.resources.getIdentifier(name, "drawable", context.packageName)
    }
    // 喵话打招呼：按状态换喵话
    val greeting = when (state) {
        State.Empty -> "先把对方那句话复制一下嘛\n不然喵也不知道说啥～"
        State.Loading -> "让喵想想…"
        State.Loaded -> "小喵在听～♡"
        // A non-null errorText replaces the fixed fallback line, so the header can show the
        // caller's specific failure message.
        State.Failed -> errorText ?: "喵也不会，你自己编吧"
    }

    Column(
        Modifier
            .fillMaxWidth()
            .background(MiaoTheme.paper)
            .padding(12.dp)
    ) {
        // 头部：换肤喵头像 + 打招呼喵话
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (iconRes != 0) {
                Image(
                    painter = painterResource(iconRes),
                    contentDescription = null,
                    modifier = Modifier.size(56.dp),
                )
            }
            // The spacer is drawn even when there is no image, so the greeting keeps a 10dp left
            // offset in every state.
            Spacer(Modifier.width(10.dp))
            Text(text = greeting, color = MiaoTheme.ink, fontSize = MiaoTheme.fontGreeting)
        }

        Spacer(Modifier.height(8.dp))
        SceneTabsView(selected = scene, onSelect = onSelectScene)

        // 内容区域：按状态显示提示、加载圈或回复候选
        Box(Modifier.fillMaxWidth().heightIn(min = 140.dp).padding(top = 8.dp)) {
            when (state) {
                State.Empty -> Text(
                    "提示：在微信长按对方消息 → 复制，再回到这个键盘",
                    Modifier.fillMaxWidth().align(Alignment.Center),
                    color = MiaoTheme.ink.copy(alpha = 0.5f),
                    fontSize = MiaoTheme.fontHint,
                    textAlign = TextAlign.Center,
                )
                State.Loading -> CircularProgressIndicator(
                    Modifier.align(Alignment.Center), color = MiaoTheme.ink
                )
                // The scroll state is remembered only while this branch is shown, so leaving
                // Loaded and coming back starts at the top.
                State.Loaded -> Column(
                    Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    ContextBarView(peerMessage)
                    // At most the first two candidates are drawn and any others are ignored. An
                    // empty list leaves only the context bar, and each card hands back its own
                    // text to onPickReply.
                    candidates.take(2).forEach { c ->
                        ReplyCardView(text = c, onTap = { onPickReply(c) })
                    }
                }
                State.Failed -> Text(
                    "点下面的「换一批」再试试",
                    Modifier.fillMaxWidth().align(Alignment.Center),
                    color = MiaoTheme.ink.copy(alpha = 0.5f),
                    fontSize = MiaoTheme.fontHint,
                    textAlign = TextAlign.Center,
                )
            }
        }

        // The footer sits outside the state switch, so regenerate, clipboard pull and keyboard
        // switch stay reachable while loading or after a failure.
        Row(
            Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            FooterAction("↻ 换一批", onRegenerate)
            FooterAction("📋 读剪贴板", onPullClipboard)
            FooterAction("abc", onSwitchSystemKeyboard)
        }
    }
}

@Composable
private fun FooterAction(label: String, onClick: () -> Unit) {
    // Because clickable comes before padding, the 8dp padding counts as part of the tap target
    // around the label.
    Text(
        label,
        Modifier.clickable(onClick = onClick).padding(8.dp),
        color = MiaoTheme.ink,
        fontSize = MiaoTheme.fontTab,
    )
}
