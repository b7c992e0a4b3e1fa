package com.miririx.keyboard.ui.onboarding

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.miririx.keyboard.MainActivity
import com.miririx.keyboard.enableAccessibilityService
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

        enableAccessibilityService(rule.activity)
        rule.onNodeWithText("我开好了").performClick()
        rule.onNodeWithText("生成").assertExists()
    }
}
