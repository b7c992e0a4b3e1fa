package com.miririx.keyboard.ui.onboarding

import android.content.ComponentName
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.miririx.keyboard.MainActivity
import com.miririx.keyboard.service.WeChatAccessibilityService
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class OnboardingTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun doneOnlyLeadsToTheSandboxOnceTheServiceIsOn() {
        rule.onNodeWithText("我开好了").performClick()
        assertEquals("无障碍还没开启哦", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("生成").assertDoesNotExist()

        val component = ComponentName(rule.activity, WeChatAccessibilityService::class.java).flattenToString()
        Settings.Secure.putString(rule.activity.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, component)
        rule.onNodeWithText("我开好了").performClick()
        rule.onNodeWithText("生成").assertExists()
    }
}
