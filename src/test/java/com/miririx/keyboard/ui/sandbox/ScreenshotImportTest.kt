/*
 * Robolectric UI tests of the screenshot import. Each test launches MainActivity, taps the 📷 截图
 * button and answers the picker activity it started with a file from src/test/resources, as if the
 * user had picked it. The first test checks the "识别中…" status, waits until ChatContextRepo holds
 * the recognised turns, compares them with the expected three, and waits for a reply quoting the
 * last peer line. The second test expects the message shown when no conversation is found.
 * ChatContextRepo is shared, so it is cleared before each test, and scenario is set only inside
 * pick, which must run before close in @After.
 */
package com.miririx.keyboard.ui.sandbox

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.miririx.keyboard.Backend
import com.miririx.keyboard.MainActivity
import com.miririx.keyboard.await
import com.miririx.keyboard.awaitText
import com.miririx.keyboard.enableAccessibilityService
import com.miririx.keyboard.net.ConversationTurn
import com.miririx.keyboard.service.ChatContextRepo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ScreenshotImportTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun openTheSandbox() {
        ChatContextRepo.clear()
        enableAccessibilityService(ApplicationProvider.getApplicationContext<Application>())
    }

    private lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun close() = scenario.close()

    /** 📷 截图, then the picker hands back the image. */
    private fun pick(image: String) {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("📷 截图").performClick()
        scenario.onActivity {
            // The picker request is read back from the shadow activity so that the result goes to
            // the very request the button started.
            val picker = shadowOf(it).nextStartedActivityForResult.intent
            val picked = Intent().setData(Uri.fromFile(File("src/test/resources/$image")))
            shadowOf(it).receiveResult(picker, Activity.RESULT_OK, picked)
        }
    }

    @Test
    fun aChatScreenshotBecomesTurnsThatAreRepliedTo() {
        Backend.use()
        pick("chat.png")
        rule.onNodeWithText("识别中…").assertExists()
        rule.await { ChatContextRepo.conversation.value.isNotEmpty() }
        val turns = listOf(ConversationTurn("peer", "今晚一起吃饭吗"), ConversationTurn("me", "好呀好呀"), ConversationTurn("peer", "去吃火锅吧"))
        assertEquals(turns, ChatContextRepo.conversation.value)
        rule.awaitText("“去吃火锅吧”…你这么说我会多想的哦")
    }

    @Test
    fun anImageWithoutTextSaysSo() {
        pick("blank.png")
        rule.awaitText("图里没识别出对话，换张试试？")
    }
}
