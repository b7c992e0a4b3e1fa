package com.miririx.keyboard.service

import android.app.Application
import android.content.Intent
import android.graphics.Rect
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.miririx.keyboard.Backend
import com.miririx.keyboard.MainActivity
import com.miririx.keyboard.awaitText
import com.miririx.keyboard.enableAccessibilityService
import com.miririx.keyboard.net.ConversationTurn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers

@RunWith(AndroidJUnit4::class)
class WeChatAccessibilityServiceTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun node(text: String, left: Int, right: Int, top: Int, editable: Boolean = false) =
        AccessibilityNodeInfo.obtain().apply {
            this.text = text
            setBoundsInScreen(Rect(left, top, right, top + 60))
            isEditable = editable
        }

    @Test
    fun readsTheChatIntoTurnsAndTheSandboxRepliesToTheLastPeerLine() {
        Backend.use()
        ChatContextRepo.clear()
        enableAccessibilityService(app)
        ShadowSettings.setCanDrawOverlays(true)
        val scenario = ActivityScenario.launch(MainActivity::class.java)

        val service = Robolectric.buildService(WeChatAccessibilityService::class.java).create().get()
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        assertEquals(FloatingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        val messages = AccessibilityNodeInfo.obtain().apply { setBoundsInScreen(Rect(0, 200, 1080, 1800)) }
        listOf(
            node("12:30", 480, 600, 220),
            node("今晚一起吃饭吗", 40, 500, 300),
            node("好呀", 860, 1040, 400),
            node("去吃火锅吧", 40, 400, 500),
        ).forEach { shadowOf(messages).addChild(it) }
        val root = AccessibilityNodeInfo.obtain().apply { setBoundsInScreen(Rect(0, 0, 1080, 2000)) }
        shadowOf(root).addChild(node("小美", 440, 640, 60))
        shadowOf(root).addChild(messages)
        shadowOf(root).addChild(node("说点什么", 40, 400, 1900, editable = true))
        shadowOf(service).setRootInActiveWindow(root)
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED))

        val turns = listOf(ConversationTurn("peer", "今晚一起吃饭吗"), ConversationTurn("me", "好呀"), ConversationTurn("peer", "去吃火锅吧"))
        assertEquals(turns, ChatContextRepo.conversation.value)
        rule.awaitText("已连接微信 · 当前会话 3 条")
        rule.awaitText("“去吃火锅吧”…你这么说我会多想的哦")

        service.onUnbind(Intent())
        assertFalse(ChatContextRepo.accessibilityEnabled.value)
        scenario.close()
    }
}
