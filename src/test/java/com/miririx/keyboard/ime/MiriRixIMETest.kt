package com.miririx.keyboard.ime

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.miririx.keyboard.Backend
import com.miririx.keyboard.await
import com.miririx.keyboard.awaitText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(AndroidJUnit4::class)
class MiriRixIMETest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val committed = mutableListOf<String>()
    private val editor = object : BaseInputConnection(View(app), false) {
        override fun commitText(text: CharSequence, newCursorPosition: Int): Boolean = committed.add(text.toString())
    }

    private lateinit var keyboard: ServiceController<MiriRixIME>
    private lateinit var view: View

    @After
    fun hideKeyboard() {
        app.getSystemService(WindowManager::class.java)!!.removeView(view)
        keyboard.destroy()
    }

    /** Shows the keyboard and starts input in [editor], as the system does when a text field gets focus. */
    private fun startInput(clipboard: String) {
        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("chat", clipboard))
        keyboard = Robolectric.buildService(MiriRixIME::class.java).create()
        view = keyboard.get().onCreateInputView()
        val params = WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
        app.getSystemService(WindowManager::class.java)!!.addView(view, params)
        ReflectionHelpers.callInstanceMethod<Unit>(
            keyboard.get(), "doStartInput",
            ClassParameter.from(InputConnection::class.java, editor),
            ClassParameter.from(EditorInfo::class.java, EditorInfo()),
            ClassParameter.from(Boolean::class.javaPrimitiveType, false),
        )
    }

    private fun cards() = rule.onAllNodesWithText("🐾")

    @Test
    fun clipboardTextGivesTwoCardsAndATapCommitsOne() {
        Backend.use()
        startInput("明天见面吗")
        rule.await { cards().fetchSemanticsNodes().size == 2 }
        rule.onNodeWithText("明天见面吗").assertExists()

        rule.onNodeWithText("阴阳").performClick()
        rule.awaitText("你可真是个人才")
        val first = cards()[0]
        val text = first.fetchSemanticsNode().config[SemanticsProperties.Text][0].text
        first.performClick()
        assertEquals(listOf(text), committed)
    }

    @Test
    fun aBackendFailureShowsTheFailedState() {
        Backend.useNone()
        startInput("明天见面吗")
        rule.awaitText("喵也不会，你自己编吧")
        rule.onNodeWithText("点下面的「换一批」再试试").assertExists()
    }

    @Test
    fun anOverlongClipboardIsNotTakenAsThePeerLine() {
        Backend.use()
        startInput("啊".repeat(501))
        rule.onNodeWithText("提示：在微信长按对方消息 → 复制，再回到这个键盘").assertExists()
    }
}
