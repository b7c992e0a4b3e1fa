package com.miririx.keyboard.service

import android.app.Application
import android.content.ClipboardManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.WindowManager

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.miririx.keyboard.Backend
import com.miririx.keyboard.HeldBackend
import com.miririx.keyboard.await
import com.miririx.keyboard.awaitText
import com.miririx.keyboard.net.ConversationTurn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(AndroidJUnit4::class)
class FloatingServiceTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private val started = mutableListOf<ServiceController<FloatingService>>()

    @Before
    fun noConversation() = ChatContextRepo.clear()

    @After
    fun stop() = started.forEach { it.destroy() }

    private fun startService() = Robolectric.buildService(FloatingService::class.java).create().also { started += it }.get()

    @Test
    fun aNewPeerLineFillsThePanelAndTheChosenReplyIsCopied() {
        Backend.use()
        val service = startService()
        ChatContextRepo.publish(listOf(ConversationTurn("peer", "周末有空吗")))
        rule.await { service.candidates.isNotEmpty() }
        assertTrue(service.hasUnreadBadge)

        rule.onNodeWithContentDescription("小喵").performClick()
        rule.awaitText(service.candidates[0])
        rule.onNodeWithText("回怼").performClick()
        rule.awaitText("你可真是个人才")
        val batch = service.candidates
        rule.onNodeWithText("↻ 换一批").performClick()
        rule.await { service.candidates != batch && !service.loading }
        assertEquals(4, rule.onAllNodesWithText("“周末有空吗”", substring = true).fetchSemanticsNodes().size)

        val chosen = service.candidates[2]
        rule.onNodeWithText(chosen).performClick()
        rule.onNodeWithText("复制 · 粘到微信").performClick()
        assertEquals(chosen, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已复制"))
        rule.onNodeWithText("复制 · 粘到微信").assertDoesNotExist()
        rule.onNodeWithContentDescription("小喵").performClick()
        rule.onNodeWithText("×").performClick()
        rule.onNodeWithText("复制 · 粘到微信").assertDoesNotExist()

        // Dragged towards the left, the ball docks on the left edge with 16dp hidden.
        val ball = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views.single()
        val params = ball.layoutParams as WindowManager.LayoutParams
        val t = SystemClock.uptimeMillis()
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 300f, MotionEvent.ACTION_MOVE to 100f, MotionEvent.ACTION_UP to 100f)) {
            ball.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 220f, 0))
        }
        assertEquals(-(16 * app.resources.displayMetrics.density).toInt(), params.x)
    }

    @Test
    fun aSceneSwitchWhileLoadingEndsOnTheNewBatch() {
        val held = HeldBackend()
        val service = startService()
        ChatContextRepo.publish(listOf(ConversationTurn("peer", "你在干嘛")))
        rule.await { held.taken.get() == 1 }
        rule.onNodeWithContentDescription("小喵").performClick()

        Backend.use()
        rule.onNodeWithText("回怼").performClick()
        rule.awaitText("你可真是个人才")
        // The superseded request now gets its answer; it must leave the new batch alone.
        held.release()
        Thread.sleep(1000)
        rule.waitForIdle()
        assertNull(service.errorText)
        rule.onNodeWithText("你可真是个人才", substring = true).assertExists()
        held.close()
    }
}
