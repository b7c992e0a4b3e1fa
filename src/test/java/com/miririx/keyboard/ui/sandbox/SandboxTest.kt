package com.miririx.keyboard.ui.sandbox

import android.app.Application
import android.content.ClipboardManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.miririx.keyboard.Backend
import com.miririx.keyboard.HeldBackend
import com.miririx.keyboard.MainActivity
import com.miririx.keyboard.await
import com.miririx.keyboard.awaitText
import com.miririx.keyboard.enableAccessibilityService
import com.miririx.keyboard.net.ConversationTurn
import com.miririx.keyboard.net.Scene
import com.miririx.keyboard.service.ChatContextRepo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class SandboxTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val closing = mutableListOf<AutoCloseable>()

    @After
    fun close() = closing.forEach { it.close() }

    @Before
    fun accessibilityOn() {
        ChatContextRepo.clear()
        enableAccessibilityService(app)
    }

    @Test
    fun repliesFollowTheSceneAndTheChosenOneIsCopied() {
        Backend.use()
        ChatContextRepo.publish(listOf(ConversationTurn("me", "在吗"), ConversationTurn("peer", "今晚吃什么")))
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        closing += scenario
        lateinit var model: SandboxViewModel
        scenario.onActivity { model = ViewModelProvider(it)[SandboxViewModel::class.java] }
        rule.awaitText("你这么说我会多想的哦")

        rule.onNodeWithText("回怼").performClick()
        rule.awaitText("你可真是个人才")
        rule.onNodeWithText("直球").performClick()
        rule.await { model.state.value.scene == Scene.ROAST_DIRECT && !model.state.value.loading }
        val batch = model.state.value.candidates
        rule.onNodeWithText("生成").performClick()
        rule.await { !model.state.value.loading && model.state.value.candidates != batch }

        val shown = model.state.value.candidates
        rule.onNodeWithText("更多").performClick()
        rule.await { model.state.value.candidates.size == 8 }
        assertEquals(shown, model.state.value.candidates.take(4))

        rule.onNodeWithText(shown[1]).performClick()
        rule.onNodeWithText("复制").performClick()
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        assertEquals(shown[1], clip.toString())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已复制"))
    }

    @Test
    fun aBackendFailureShowsTheErrorLine() {
        Backend.useNone()
        ChatContextRepo.publish(listOf(ConversationTurn("peer", "在干嘛")))
        closing += ActivityScenario.launch(MainActivity::class.java)
        rule.awaitText("喵也不会，你自己编吧：")
    }

    @Test
    fun aSceneSwitchWhileLoadingEndsOnTheNewScenesReplies() {
        val held = HeldBackend().also { closing += it }
        ChatContextRepo.publish(listOf(ConversationTurn("peer", "今晚吃什么")))
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        closing += scenario
        lateinit var model: SandboxViewModel
        scenario.onActivity { model = ViewModelProvider(it)[SandboxViewModel::class.java] }
        rule.await { held.taken.get() == 1 }
        rule.onNodeWithText("更多").performClick()
        rule.await { held.taken.get() == 2 }

        Backend.use()
        rule.onNodeWithText("回怼").performClick()
        rule.awaitText("你可真是个人才")
        // The first scene's requests now get their answers; they must leave the new scene's replies alone.
        held.release()
        Thread.sleep(1000)
        rule.waitForIdle()
        rule.onNodeWithText("你可真是个人才", substring = true).assertExists()
        assertEquals(4, model.state.value.candidates.size)
    }
}
