package com.miririx.keyboard.service

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.graphics.Rect
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.miririx.keyboard.net.ConversationTurn

/**
 * Reads the open WeChat chat (res/xml/wechat_accessibility_config.xml limits it to WeChat's windows) into
 * [ChatContextRepo], and starts the floating ball once it is connected.
 */
class WeChatAccessibilityService : AccessibilityService() {

    override fun onServiceConnected() {
        super.onServiceConnected()
        ChatContextRepo.markAccessibilityEnabled(true)
        if (Settings.canDrawOverlays(this)) startService(Intent(this, FloatingService::class.java))
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        val root = rootInActiveWindow ?: return
        val width = Rect().also { root.getBoundsInScreen(it) }.width()
        val turns = mutableListOf<ConversationTurn>()
        collect(root, width, turns)
        if (turns.isNotEmpty()) ChatContextRepo.publish(turns)
    }

    /** Non-editable nodes with text, in tree order; the side of the screen tells who said it. */
    private fun collect(node: AccessibilityNodeInfo, width: Int, out: MutableList<ConversationTurn>) {
        val text = node.text?.toString()
        if (!node.isEditable && !text.isNullOrBlank()) {
            val box = Rect().also { node.getBoundsInScreen(it) }
            OcrService.speakerAt(box.exactCenterX(), width)?.let { out += ConversationTurn(it, text) }
        }
        for (i in 0 until node.childCount) node.getChild(i)?.let { collect(it, width, out) }
    }

    override fun onInterrupt() {}

    override fun onUnbind(intent: Intent?): Boolean {
        ChatContextRepo.markAccessibilityEnabled(false)
        return super.onUnbind(intent)
    }
}
