/*
 * Renders a Compose screen that reads three flows from SandboxViewModel (state, accessibility
 * status and conversation) and draws five parts: a status bar, a recent-conversation list, two
 * rows of scene tabs, a candidate-reply area and an action row. Each user action goes back to the
 * model as a call, such as pickScene, setScene, selectReply, generate, loadMore or
 * importFromScreenshot, and the new flow values then recompose the screen. The only work done here
 * without the model is copying the selected reply to the clipboard and showing a toast. A
 * screenshot picked in the photo picker goes straight to the model as a Uri, together with the
 * current Context.
 */
package com.miririx.keyboard.ui.sandbox

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.viewmodel.compose.viewModel
import com.miririx.keyboard.net.ConversationTurn
import com.miririx.keyboard.net.Scene
import com.miririx.keyboard.ui.MiaoTheme

/**
 * This is the entry composable. The default argument takes the ViewModel from the nearest
 * ViewModelStoreOwner, so its state outlives recomposition and configuration changes.
 */
@Composable
fun SandboxScreen(model: SandboxViewModel = viewModel()) {
    // collectAsState subscribes for as long as this composable stays in the composition, and each
    // new value recomposes the code that reads it below.
    val state by model.state.collectAsState()
    val accessibilityEnabled by model.accessibilityEnabled.collectAsState()
    val conversation by model.conversation.collectAsState()
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    // The launcher has to be created during composition, before any click can launch it. Its
    // callback gets null when the user closes the picker without choosing, and that case is
    // ignored.
    val pickImage = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri -> uri?.let { model.importFromScreenshot(context, it) } }

    Column(
        Modifier
            .fillMaxSize()
            .background(MiaoTheme.paper)
            .padding(12.dp),
    ) {
        AccessStatusBar(accessibilityEnabled, conversation.size)
        Spacer(Modifier.height(8.dp))
        // With no turns, the list and its spacer are left out entirely, so the tabs move up.
        if (conversation.isNotEmpty()) {
            // weight with fill = false lets the list shrink to the height left in the Column, and
            // heightIn caps it at 240dp even when more room is free.
            ConversationList(
                conversation,
                Modifier
                    .weight(1f, fill = false)
                    .heightIn(max = 240.dp),
            )
            Spacer(Modifier.height(8.dp))
        }
        // The group row highlights the group of the current scene. A tap passes only the group
        // label, so pickScene decides which scene inside that group becomes current.
        ScopeTabs(state.scene.groupLabel) { model.pickScene(it) }
        Spacer(Modifier.height(6.dp))
        // The sub row lists only the scenes of the current group, and a tap hands the exact Scene
        // to setScene.
        SubTabs(state.scene) { model.setScene(it) }
        Spacer(Modifier.height(8.dp))

        // The branches are checked in order. While loading, the skeletons hide any old error or
        // candidates, and an error hides the candidate list.
        when {
            state.loading -> SkeletonCards()
            state.error != null -> Text(
                "喵也不会，你自己编吧：${state.error}",
                color = MiaoTheme.ink.copy(alpha = 0.6f),
                fontSize = 13.sp,
            )
            state.candidates.isEmpty() -> Text(
                text = "等微信里有对方消息进来，小喵就开始想…\n或者去沙盒手动输一条试试",
                color = MiaoTheme.ink.copy(alpha = 0.5f),
                fontSize = 13.sp,
            )
            // Like the conversation list, the candidates take only the height left, so the buttons stay on screen.
            else -> LazyColumn(Modifier.weight(1f, fill = false), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Selection is compared by string equality, so if two candidates have the same
                // text, both show as selected.
                items(state.candidates) { reply ->
                    ReplyCard(reply, reply == state.selectedReply) {
                        model.selectReply(reply)
                    }
                }
            }
        }

        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { model.generate() }) { Text("生成") }
            TextButton(onClick = { model.loadMore() }) { Text("更多") }
            // OCR：从相册选截图
            TextButton(onClick = {
                pickImage.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                )
            }) { Text(if (state.ocrLoading) "识别中…" else "📷 截图") }
            // The weighted spacer pushes the copy button to the right end of the row.
            Spacer(Modifier.weight(1f))
            // The button stays disabled until a reply is selected. The click reads the state
            // captured at the last recomposition.
            Button(
                onClick = { sendSelected(clipboard, context, state) },
                colors = ButtonDefaults.buttonColors(containerColor = MiaoTheme.blush),
                enabled = state.selectedReply != null,
            ) { Text("复制") }
        }
    }
}

/**
 * Copies the selected reply as plain text to the system clipboard and confirms with a short toast.
 * It does nothing when no reply is selected.
 */
private fun sendSelected(
    clipboard: ClipboardManager,
    context: Context,
    state: SandboxState,
) {
    // Guards against a null selection. The button's enabled flag normally prevents this case, but
    // the function does not rely on it.
    val reply = state.selectedReply ?: return
    clipboard.setText(AnnotatedString(reply))
    Toast.makeText(
        context,
        "已复制 · 回微信长按粘贴即可",
        Toast.LENGTH_SHORT,
    ).show()
}

@Composable
private fun AccessStatusBar(on: Boolean, msgCount: Int) {
    // msgCount is the full size of the conversation, not the at most eight turns that the list
    // below shows.
    val text = if (on) "已连接微信 · 当前会话 $msgCount 条" else "无障碍未开启，去设置里启用"
    // When connected, the bar uses the theme colour at 30% alpha; otherwise a fixed colour marks
    // the disabled state.
    val bg = if (on) MiaoTheme.blush.copy(alpha = 0.30f) else Color(0xFFFFE0E0)
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(bg)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) { Text(text, color = MiaoTheme.ink.copy(alpha = 0.75f), fontSize = 12.sp) }
}

@Composable
private fun ConversationList(turns: List<ConversationTurn>, modifier: Modifier = Modifier) {
    LazyColumn(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFFF2F2F2))
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Only the last eight turns are shown. With 20 turns, turns 13 to 20 appear, oldest at the
        // top; with 3 turns, all 3 appear.
        val recent = turns.takeLast(8)
        // ConversationListItemContent is built once from the same sublist and then called for each
        // index, together with the item scope.
        val item = ConversationListItemContent(recent)
        items(recent.size) { item(this, it) }
    }
}

@Composable
private fun ScopeTabs(currentGroup: String, onPick: (String) -> Unit) {
    // The group names are fixed here. If the current scene's groupLabel is not one of them, no tab
    // is highlighted.
    val groups = listOf("暧昧", "回怼", "哄人", "道歉", "摆烂", "找话题")
    // Horizontal scrolling lets the six tabs run past the screen width instead of being squeezed.
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        groups.forEach { g ->
            val selected = g == currentGroup
            Box(
                Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(
                        if (selected) MiaoTheme.blush.copy(alpha = 0.85f)
                        else MiaoTheme.ink.copy(alpha = 0.05f),
                    )
                    .padding(horizontal = 14.dp, vertical = 7.dp),
            ) {
                // Only the label text is clickable, not the padding of the surrounding box.
                Text(
                    text = g,
                    color = if (selected) MiaoTheme.ink else MiaoTheme.ink.copy(alpha = 0.55f),
                    fontSize = MiaoTheme.fontTab,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                    modifier = Modifier.clickable { onPick(g) },
                )
            }
        }
    }
}

@Composable
private fun SubTabs(current: Scene, onPick: (Scene) -> Unit) {
    // Scene.values() keeps declaration order, so the sub tabs appear in the order the enum
    // declares them.
    val subs = Scene.values().filter { it.groupLabel == current.groupLabel }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceAround,
    ) {
        subs.forEach { s ->
            val selected = s == current
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = s.label,
                    color = if (selected) MiaoTheme.ink else MiaoTheme.ink.copy(alpha = 0.55f),
                    fontSize = MiaoTheme.fontTab,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    modifier = Modifier.clickable { onPick(s) },
                )
                Spacer(Modifier.height(4.dp))
                // The underline is always laid out and only coloured when its scene is selected,
                // so every tab keeps the same height whichever one is chosen.
                Box(
                    Modifier
                        .height(2.dp)
                        .width(20.dp)
                        .background(
                            if (selected) MiaoTheme.blush else Color.Transparent,
                            CircleShape,
                        ),
                )
            }
        }
    }
}

@Composable
private fun ReplyCard(text: String, selected: Boolean, onTap: () -> Unit) {
    // A selected card is tinted and gets the stronger stroke. Clip and border use the same shape,
    // so the outline follows the rounded corners.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(MiaoTheme.cardShape)
            .background(if (selected) MiaoTheme.blush.copy(alpha = 0.25f) else Color.White)
            .border(
                width = if (selected) MiaoTheme.strokeStrong else MiaoTheme.stroke,
                color = MiaoTheme.ink,
                shape = MiaoTheme.cardShape,
            )
            .clickable { onTap() }
            .padding(horizontal = 12.dp, vertical = 11.dp),
    ) {
        Text(text, color = MiaoTheme.ink, fontSize = MiaoTheme.fontCard)
    }
}

/**
 * Shows placeholders while loading: two empty 56dp cards with a faint border, in the same card
 * shape as real replies.
 */
@Composable
private fun SkeletonCards() {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        repeat(2) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .clip(MiaoTheme.cardShape)
                    .background(Color.White)
                    .border(MiaoTheme.stroke, MiaoTheme.ink.copy(alpha = 0.15f), MiaoTheme.cardShape),
            )
        }
    }
}
